/*
 * Passes enabling and disabling on to the label, the Spinner and any deeper child through
 * LabeledEditText's shared walk.
 */
package com.zalmetix.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A container for a label and its Spinner. Enabling or disabling it reaches every child.
 */
public class LabeledSpinner extends LinearLayout
{
    public LabeledSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // super sets the container's own state; the helper only reaches its descendants.
        super.setEnabled(enabled);
        LabeledEditText.setChildrenEnabled(this, enabled);
    }
}
