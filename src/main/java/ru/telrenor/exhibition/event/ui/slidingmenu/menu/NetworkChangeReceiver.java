package ru.telrenor.exhibition.event.ui.slidingmenu.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for connectivity changes of the sliding menu activity; nothing registers it yet.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
