package ru.telrenor.exhibition.event.utils;

import android.content.Context;
import android.util.Log;

/**
 * Common sink for caught exceptions. It is called from background threads and while the
 * application starts, so it only logs and never throws.
 */
public class ExeptionsHandler {

    private static ExeptionsHandler mInstance = null;

    public static synchronized ExeptionsHandler getInstance() {
        if (mInstance == null) {
            mInstance = new ExeptionsHandler();
        }
        return mInstance;
    }

    public void handleException(Context ctx, Throwable e) {
        try {
            Log.e("SBE/Exception", String.valueOf(e), e);
        } catch (Throwable ignored) {
        }
    }
}
