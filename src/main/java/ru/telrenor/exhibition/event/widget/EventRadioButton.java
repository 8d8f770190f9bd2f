/*
 * RadioButton with the same XML typeface handling as EventButton. The typeface index from the
 * EventTextView styleable, 0 by default, goes to TypefaceGetter.getTypeface, and a result that is
 * not null replaces the current typeface. init runs after every superclass constructor.
 */
package ru.telrenor.exhibition.event.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import ru.telrenor.mea.gpr2017.R;

public class EventRadioButton extends RadioButton {

    public EventRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public EventRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EventRadioButton(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {

        // Nothing is read or changed when there are no attributes, as with the Context-only
        // constructor, or in the layout editor.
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
