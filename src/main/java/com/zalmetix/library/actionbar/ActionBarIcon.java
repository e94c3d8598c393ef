/*
 * Keeps one icon's settings and, once it is drawn, its view. The constructors fix the drawable and
 * either a click or a touch listener. getView inflates the layout from getViewResource, then
 * copies the stored text, visibility and checked state onto it. The setters and the Checkable
 * always update the stored field and change the view only when it exists, so calls made before and
 * after drawing end in the same state. A subclass may supply its own layout and text rule, as long
 * as the layout has the ids icon and text.
 */
package com.zalmetix.library.actionbar;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmetix.library.R;

/**
 * One action bar icon: an image, an optional label and a checked state. The view is built when
 * the bar is drawn; until then the text, visibility and checked state are kept and applied to it
 * when it is built, so an icon that a narrow bar leaves out can still be used.
 */
public class ActionBarIcon
{
    /**
     * Null until getView runs; isDrawn and every setter test it before touching the view.
     */
    protected View mView;
    protected TextView mText;

    private ImageView mImage;
    /**
     * Kept so that setText can pass it to setTextVisibility after the icon is drawn.
     */
    private Activity mActivity;
    private final int mDrawableRes;
    private String mTextValue;
    private View.OnClickListener mOnClickListener;
    private View.OnTouchListener mOnTouchListener;
    private int mVisibility = View.VISIBLE;
    private boolean mChecked;
    private Object mTag;

    /**
     * Shown as the view's activated state, which the icon background marks.
     */
    private final Checkable mCheckable = new Checkable()
    {
        // The value is stored before the view check, so a state set before drawing is applied
        // later by getView through setActivated.
        @Override
        public void setChecked(boolean checked)
        {
            mChecked = checked;
            if (mView != null)
                mView.setActivated(checked);
        }

        @Override
        public boolean isChecked()
        {
            return mChecked;
        }

        @Override
        public void toggle()
        {
            setChecked(!mChecked);
        }
    };

    public ActionBarIcon(int drawableRes, View.OnClickListener onClick)
    {
        this(drawableRes, null, onClick);
    }

    public ActionBarIcon(int drawableRes, String text, View.OnClickListener onClick)
    {
        mDrawableRes = drawableRes;
        mTextValue = text;
        mOnClickListener = onClick;
    }

    /**
     * The listener sees the touches; the icon does not take them as clicks, so a gesture the
     * listener leaves unconsumed goes on to the views behind.
     */
    public ActionBarIcon(int drawableRes, View.OnTouchListener onTouch)
    {
        // mTextValue and mOnClickListener stay null here, so the label is hidden and getView takes
        // the touch branch.
        mDrawableRes = drawableRes;
        mOnTouchListener = onTouch;
    }

    /**
     * Builds the view from getViewResource(), not attached to root.
     */
    public View getView(Activity context, ViewGroup root)
    {
        mActivity = context;
        View view = LayoutInflater.from(context).inflate(getViewResource(), root, false);
        mImage = view.findViewById(R.id.icon);
        mText = view.findViewById(R.id.text);

        mImage.setImageResource(mDrawableRes);
        mText.setText(mTextValue);
        setTextVisibility(context, mTextValue);

        // A click listener takes precedence. When it is null, which is the case after the touch
        // constructor or a null onClick, the view is made unclickable and gets mOnTouchListener,
        // which may itself be null.
        if (mOnClickListener != null)
            view.setOnClickListener(mOnClickListener);
        else
        {
            view.setClickable(false);
            view.setOnTouchListener(mOnTouchListener);
        }
        // The stored state is applied last, so setVisibility or getCheckable().setChecked called
        // before drawing takes effect here.
        view.setVisibility(mVisibility);
        view.setActivated(mChecked);

        // Only the newest view is kept; a view from an earlier getView call no longer follows the
        // setters.
        mView = view;
        return view;
    }

    /**
     * The view is returned by the last getView call; null before the icon is drawn.
     */
    public View getView()
    {
        return mView;
    }

    protected int getViewResource()
    {
        return R.layout.component_actionbar_icon;
    }

    /**
     * The label shows only when there is text.
     */
    protected void setTextVisibility(Activity context, String text)
    {
        // TextUtils.isEmpty treats null and an empty string alike, so both hide the label.
        mText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public boolean isDrawn()
    {
        return mView != null;
    }

    public ImageView getImageView()
    {
        return mImage;
    }

    public Checkable getCheckable()
    {
        return mCheckable;
    }

    public Object getTag()
    {
        return mTag;
    }

    public void setTag(Object tag)
    {
        mTag = tag;
    }

    public void setVisibility(int visibility)
    {
        mVisibility = visibility;
        if (mView != null)
            mView.setVisibility(visibility);
    }

    public void setText(String text)
    {
        // Stored before the view check, so text set early appears once the icon is drawn.
        mTextValue = text;
        if (mView != null)
        {
            mText.setText(text);
            setTextVisibility(mActivity, text);
        }
    }
}
