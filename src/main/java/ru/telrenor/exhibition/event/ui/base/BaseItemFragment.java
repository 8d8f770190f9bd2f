package ru.telrenor.exhibition.event.ui.base;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.UserInfo;
import ru.telrenor.exhibition.event.service.ApiService;

/**
 * Base of every content screen of the sliding menu activity. The top bar of the activity reads
 * the header hooks below each time the screen comes on top.
 */
public class BaseItemFragment extends Fragment {

    /**
     * An entry of the top context menu: its title (also passed to handleContextMenuClick) and icon.
     */
    public static class MenuRecord {
        public final int titleResId;
        public final int iconResId;

        public MenuRecord(int titleResId, int iconResId) {
            this.titleResId = titleResId;
            this.iconResId = iconResId;
        }
    }

    public static ConferenceInfo getEventInfo() {
        return EventApplication.getInstance().getEventInfo();
    }

    public static UserInfo getUserInfo() {
        return EventApplication.getInstance().getUserInfo();
    }

    public static ApiService getApiService() {
        return EventApplication.getInstance().getApiService();
    }

    /**
     * The title of the top bar; null keeps the title named by the class's static mItemName.
     */
    public String getHeaderTitle(Activity activity) {
        return null;
    }

    /**
     * The view shown at the right of the top bar, or null for none.
     */
    public View getTopRightView(Activity activity) {
        return null;
    }

    public boolean hasContextMenu() {
        return false;
    }

    public MenuRecord[] getContextItems() {
        return new MenuRecord[0];
    }

    public void handleContextMenuClick(int titleResId) {
    }
}
