package ru.telrenor.exhibition.event.service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.telrenor.exhibition.event.TestApp;
import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.*;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;

@RunWith(RobolectricTestRunner.class)
public class ScratchDlTest {
    @Test
    public void look() throws Exception {
        TestApp.startServer();
        SlidingMenuActivity a = TestApp.login("ivan@example.ru", "ivan2017");
        TestApp.screenshot(a, "dl_program");
        System.out.println("=== PROGRAM ===\n" + TestApp.visibleText(a.getWindow().getDecorView()));
        ConferenceInfo e = EventApplication.getInstance().getEventInfo();
        for (ViewableScheduleItem i : e.programsCurrent.mViewableSchedule)
            System.out.println("ROW " + i.id + " s=" + i.isSession + " sub=" + i.isSubitem + " fav=" + i.isFavorite + " reg=" + i.isRegistered + " sel=" + i.isSelected() + " " + i.date + " " + i.start_time + " " + i.title + " rem=" + i.reminderAvailable(1));
        PollInfo p = e.polls.get(0);
        System.out.println("POLL " + p.toString());
        System.out.println("POLLCLONE " + new PollInfo(p.toString()).toString().equals(p.toString()));
        ContactInfo c = e.contacts.get(1);
        System.out.println("CONTACT " + c + " role=" + new ContactInfo(c.toString()).role);
        System.out.println("EVENT " + e.toString().substring(0, 400));
        System.out.println("ORG " + e.organizators.get(0).getName() + " / " + e.organizators.get(0).full_name);
        System.out.println("MAP " + e.maps.get(0).getTitle() + " " + e.maps.get(0).getUrl());
        System.out.println("CAT " + e.categories.get(0).name + " " + e.categories.get(0).color);
        System.out.println("PARTNER " + e.partners.get(0));
        System.out.println("USER " + EventApplication.getInstance().getUserInfo().me.role + " chats=" + EventApplication.getInstance().getUserInfo().chats.get(0).messages.get(0).message);
        ApiHttpClient.ApiResponse r = new ApiHttpClient("").getRequest("/userinfo");
        System.out.println("ANON " + r.statusCode + " " + r.isSuccess + " " + r.raw_content);
        TestApp.stopServer();
    }
}
