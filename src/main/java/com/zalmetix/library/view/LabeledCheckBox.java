/*
 * A CheckBox that hands out its own text view when asked for its label.
 */
package com.zalmetix.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * A check box whose label is its own text (android:text).
 */
public class LabeledCheckBox extends CheckBox
{
    public LabeledCheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * The box is its own label, so setting the label's text or colour changes the box's own text.
     */
    public TextView getLabel()
    {
        return this;
    }
}
