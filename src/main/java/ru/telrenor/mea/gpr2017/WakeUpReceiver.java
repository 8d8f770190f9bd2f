/*
 * Broadcast receiver that accepts intents and ignores them; onReceive reads neither its context
 * nor its intent.
 */
package ru.telrenor.mea.gpr2017;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WakeUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intentionally does nothing.
    }
}
