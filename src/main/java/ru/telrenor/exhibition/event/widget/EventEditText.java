/*
 * EditText that sets its typeface from XML. init reads the typeface attribute of the EventTextView
 * styleable, resolves it with TypefaceGetter.getTypeface, and applies the result if it is not
 * null. Each constructor calls init after super, and the Context-only constructor passes null, so
 * fields created in code keep their default typeface.
 */
package ru.telrenor.exhibition.event.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import ru.telrenor.mea.gpr2017.R;

public class EventEditText extends EditText {

    public EventEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public EventEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EventEditText(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {

        // isInEditMode keeps the layout editor preview from running the typeface lookup.
        if (!isInEditMode() && attrs != null) {
            final TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                    R.styleable.EventTextView);
            // A missing typeface attribute yields 0.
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
