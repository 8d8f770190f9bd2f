/*
 * Button whose typeface is chosen in XML. init reads the integer typeface attribute from the
 * EventTextView styleable, passes it to TypefaceGetter.getTypeface, and sets the returned
 * Typeface. Every constructor runs the superclass constructor first and then init, so this
 * typeface replaces whatever the style set.
 */
package ru.telrenor.exhibition.event.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import ru.telrenor.mea.gpr2017.R;

public class EventButton extends Button {

    public EventButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public EventButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EventButton(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {

        // Layout editor previews skip the lookup, and so does the Context-only constructor, which
        // passes null; both keep the default typeface.
        if (!isInEditMode() && attrs != null) {
            final TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                    R.styleable.EventTextView);
            int typefaceIndex = typedArray.getInt(R.styleable.EventTextView_typeface, 0);

            Typeface typeface = TypefaceGetter.getTypeface(getContext(),
                    typefaceIndex);
            if (typeface != null) {
                setTypeface(typeface);
            }
            typedArray.recycle();
        }
    }

}
