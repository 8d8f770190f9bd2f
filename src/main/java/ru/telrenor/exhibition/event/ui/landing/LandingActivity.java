/*
 * Lists the visible sliding-menu sections plus exit. A chosen entry starts SlidingMenuActivity
 * with that section's ordinal, and this screen then finishes. The activity registers itself with
 * the application as the current activity and tracks whether it is in the foreground. This lets
 * NotificationsService refresh the list, or pass on a push, while the screen is shown. A push that
 * carries a URL is handed to SlidingMenuActivity through the ByUrl start fragment.
 */
package ru.telrenor.exhibition.event.ui.landing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.service.Notifications.MessageBroadcastReceiver;
import ru.telrenor.exhibition.event.ui.base.ForegroundCheckInterface;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SampleAdapter;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingmenuMenuFragment;
import ru.telrenor.mea.gpr2017.R;
import ru.telrenor.mea.gpr2017.ui.SlidingMenuActivity;

/**
 * Start screen: the main menu of the event. A chosen section opens in SlidingMenuActivity.
 */
public class LandingActivity extends Activity implements ForegroundCheckInterface {

    /**
     * Kept as a field so refreshMenuItems can refill the same adapter later.
     */
    private SampleAdapter mMenuAdapter;
    private boolean mIsForeground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        EventApplication.getInstance().setCurrentActivity(this);

        ConferenceInfo eventInfo = EventApplication.getInstance().getEventInfo();
        // If the event info is not loaded yet, the title from the layout stays.
        if (eventInfo != null) {
            ((TextView) findViewById(R.id.landing_title)).setText(eventInfo.title);
        }

        ListView listViewMenu = (ListView) findViewById(R.id.listViewLanding);
        mMenuAdapter = new SampleAdapter(this);
        mMenuAdapter.addAll(getMenuItems());
        listViewMenu.setAdapter(mMenuAdapter);
        listViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(LandingActivity.this, SlidingMenuActivity.class);
                // Sends the item's ordinal, an int that identifies the item only under the current
                // order of the Items constants.
                intent.putExtra("start_fragment", mMenuAdapter.getItem(position).ordinal());
                startActivity(intent);
                // Finished, so Back from the section does not return to this screen.
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsForeground = true;
        EventApplication.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsForeground = false;
    }

    @Override
    protected void onDestroy() {
        EventApplication.getInstance().clearActivityIfCurrent(this);
        super.onDestroy();
    }

    @Override
    public boolean isForeground() {
        return mIsForeground;
    }

    /**
     * The sections of the sliding menu that the user sees, and the exit.
     */
    private ArrayList<Items> getMenuItems() {
        ArrayList<Items> menuItems = SlidingmenuMenuFragment.getMenuItems();
        // Exit is always added last, after the sections.
        menuItems.add(Items.item_exit);
        return menuItems;
    }

    /**
     * Called by NotificationsService from its own thread when a push arrives.
     */
    public void refreshMenuItems() {
        // The adapter may only be changed on the UI thread, and this method is called from another
        // thread, so the refill is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared before refilling, so changed sections or counters replace the old
                // entries instead of adding to them.
                mMenuAdapter.clear();
                mMenuAdapter.addAll(getMenuItems());
            }
        });
    }

    /**
     * A URL "section/id" opens in the sliding menu over its start section.
     */
    public void handleNotificationUrl(String url) {
        Intent intent = new Intent(this, SlidingMenuActivity.class);
        intent.putExtra("start_specific_fragment", "ByUrl");
        intent.putExtra("url", url);
        startActivity(intent);
        // Finished, so the landing screen is not left under the opened item.
        finish();
    }

    /**
     * A silent push for the landing screen: the counters are refreshed, and a tapped notification
     * with a URL opens it.
     */
    public void notificationIntent(Intent intent) {
        // Runs for every intent, including one without extras.
        refreshMenuItems();
        Bundle args = intent.getExtras();
        // Opens something only for a notification-type broadcast that has a URL. Any other intent
        // just refreshes the list.
        if (args != null
                && MessageBroadcastReceiver.BROADCAST_TYPE_NOTIFICATION.equals(args.getString(MessageBroadcastReceiver.BROADCAST_TYPE))
                && args.getString("url") != null) {
            handleNotificationUrl(args.getString("url"));
        }
    }
}
