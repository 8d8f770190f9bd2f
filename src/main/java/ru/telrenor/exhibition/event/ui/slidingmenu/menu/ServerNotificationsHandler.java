package ru.telrenor.exhibition.event.ui.slidingmenu.menu;

import android.os.Bundle;

/**
 * A screen that takes server pushes of its kind itself, instead of the popup or menu update.
 */
public interface ServerNotificationsHandler {
    boolean canHandleServerNotification(Bundle data);

    void handleServerNotification(Bundle data, long pushId);
}
