/*
 * Inflates a TextView with the FieldLabel style as its defaults.
 */
package com.zalmetix.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalmetix.library.R;

/**
 * A validation message under a field: small red text unless the layout says otherwise.
 */
public class FieldLabel extends TextView
{
    public FieldLabel(Context context, AttributeSet attrs)
    {
        // With defStyleAttr 0 no theme attribute is read, so attributes in the layout still
        // override the style.
        super(context, attrs, 0, R.style.FieldLabel);
    }
}
