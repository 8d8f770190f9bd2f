package ru.telrenor.exhibition.event.widget;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Typeface by the index of the Event widgets' typeface attribute: 2 regular, 3 emphasized
 * (bold). 0, the value when the attribute is absent, and unknown indices give null, which keeps
 * the inherited typeface.
 */
public class TypefaceGetter {

    public static Typeface getTypeface(Context ctx, int index) {
        switch (index) {
            case 2:
                return Typeface.DEFAULT;
            case 3:
                return Typeface.DEFAULT_BOLD;
            default:
                return null;
        }
    }
}
