/*
 * CheckBox whose typeface can be picked in XML through the typeface attribute of the shared
 * EventTextView styleable. That attribute is read as an integer index, with 0 when it is absent.
 * init resolves the index with TypefaceGetter.getTypeface after the superclass constructor has
 * run.
 */
package ru.telrenor.exhibition.event.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import ru.telrenor.mea.gpr2017.R;

public class EventCheckBox extends CheckBox {

    public EventCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public EventCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EventCheckBox(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {

        if (!isInEditMode() && attrs != null) {
            final TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                    R.styleable.EventTextView);
            int typefaceIndex = typedArray.getInt(R.styleable.EventTextView_typeface, 0);

            Typeface typeface = TypefaceGetter.getTypeface(getContext(),
                    typefaceIndex);
            // A null result leaves the inherited typeface in place.
            if (typeface != null) {
                setTypeface(typeface);
            }
            // The TypedArray is recycled only after the index has been read, since it must not be
            // used afterwards.
            typedArray.recycle();
        }
    }

}
