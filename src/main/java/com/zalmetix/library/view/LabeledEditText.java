/*
 * Forwards text reads and text watchers to an EditText found anywhere inside the container, and
 * passes enabled state down to every descendant. The EditText is looked up once after inflation
 * and kept in mEditText, so getText and addTextChangedListener work only after onFinishInflate and
 * only when such a child exists.
 */
package com.zalmetix.library.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A labelled field: a container whose text calls go to the first EditText among its children
 * (also one inside a TextInputLayout). Enabling or disabling it reaches every child.
 */
public class LabeledEditText extends LinearLayout
{
    private EditText mEditText;

    public LabeledEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Children exist only once inflation has finished, so the lookup happens here and its
        // result is kept; an EditText added later is not found.
        mEditText = findEditText(this);
    }

    /**
     * Searches depth first in child order: for children [TextView, TextInputLayout holding
     * EditText A, EditText B] it returns A, because a group is searched before its later siblings.
     * Returns null when there is none.
     */
    private static EditText findEditText(ViewGroup group)
    {
        for (int i = 0; i < group.getChildCount(); i++)
        {
            View child = group.getChildAt(i);
            if (child instanceof EditText)
                return (EditText) child;
            if (child instanceof ViewGroup)
            {
                EditText found = findEditText((ViewGroup) child);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    public Editable getText()
    {
        return mEditText.getText();
    }

    public void addTextChangedListener(TextWatcher watcher)
    {
        mEditText.addTextChangedListener(watcher);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        setChildrenEnabled(this, enabled);
    }

    /**
     * Also used by the other labelled containers.
     */
    static void setChildrenEnabled(ViewGroup group, boolean enabled)
    {
        // Recurses into nested groups, so an EditText inside a TextInputLayout is reached too; the
        // group passed in is left to the caller's own super.setEnabled.
        for (int i = 0; i < group.getChildCount(); i++)
        {
            View child = group.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup)
                setChildrenEnabled((ViewGroup) child, enabled);
        }
    }
}
