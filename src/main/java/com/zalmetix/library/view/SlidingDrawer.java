/*
 * Keeps the content at the top of the view group and the handle below it, and shows or hides the
 * content by translating the whole group vertically. open and close settle at once, while
 * animateOpen and animateClose run an ObjectAnimator on translationY that ends by calling settle,
 * which fixes the final offset and visibility and calls the listener. mOpened switches as soon as
 * a move begins, so a tap on the handle mid-slide reverses it.
 */
package com.zalmetix.library.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A drawer that slides down from the top edge, with the API of android.widget.SlidingDrawer
 * (which only opens upward or leftward). The layout names its children with android:content and
 * the optional android:handle; the handle hangs under the content and a tap on it opens or closes
 * the drawer. Closed, the drawer is moved up by the content's height and the content is hidden,
 * so only the handle shows. It starts closed.
 */
public class SlidingDrawer extends ViewGroup
{
    public interface OnDrawerOpenListener
    {
        void onDrawerOpened();
    }

    public interface OnDrawerCloseListener
    {
        void onDrawerClosed();
    }

    private static final int ANIMATION_DURATION = 250;

    private final int mHandleId;
    private final int mContentId;
    private View mHandle;
    private View mContent;

    /**
     * Read from other threads, and set as soon as a move starts.
     */
    private volatile boolean mOpened = false;
    private ObjectAnimator mAnimator;

    private OnDrawerOpenListener mOnDrawerOpenListener;
    private OnDrawerCloseListener mOnDrawerCloseListener;

    public SlidingDrawer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.handle, android.R.attr.content});
        // A missing attribute gives View.NO_ID. The handle may be absent, but onFinishInflate
        // needs the content id to match a child.
        mHandleId = a.getResourceId(0, View.NO_ID);
        mContentId = a.getResourceId(1, View.NO_ID);
        a.recycle();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        mContent = findViewById(mContentId);
        // Hidden from the start to match mOpened being false.
        mContent.setVisibility(INVISIBLE);
        if (mHandleId != View.NO_ID)
        {
            mHandle = findViewById(mHandleId);
            mHandle.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mOpened)
                        animateClose();
                    else
                        animateOpen();
                }
            });
        }
    }

    /**
     * As wide as the content; a handle that matches its parent takes the content's width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        measureChild(mContent, widthMeasureSpec, heightMeasureSpec);
        int width = mContent.getMeasuredWidth();
        int height = mContent.getMeasuredHeight();
        if (mHandle != null)
        {
            // Example: with content 300 wide, a match_parent handle gets exactly 300, a
            // wrap_content handle at most 300, and a fixed 120 exactly 120.
            int handleWidthSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0, mHandle.getLayoutParams().width);
            int handleHeightSpec = getChildMeasureSpec(heightMeasureSpec, 0, mHandle.getLayoutParams().height);
            mHandle.measure(handleWidthSpec, handleHeightSpec);
            // Example: content 200 high and a handle 40 high ask for 240 before resolveSize
            // applies the parent's limit.
            height += mHandle.getMeasuredHeight();
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        mContent.layout(0, 0, mContent.getMeasuredWidth(), mContent.getMeasuredHeight());
        if (mHandle != null)
        {
            // Example: a drawer 300 wide and a handle 100 wide put the handle's left edge at 100,
            // centred under the content.
            int left = (getMeasuredWidth() - mHandle.getMeasuredWidth()) / 2;
            mHandle.layout(left, mContent.getMeasuredHeight(), left + mHandle.getMeasuredWidth(), mContent.getMeasuredHeight() + mHandle.getMeasuredHeight());
        }
        // Skipped while a move runs, so a layout pass mid-slide does not snap the drawer to its
        // end. Closed, the offset moves exactly the content's height out of view and leaves the
        // handle showing.
        if (mAnimator == null)
            setTranslationY(mOpened ? 0 : -mContent.getMeasuredHeight());
    }

    public void setOnDrawerOpenListener(OnDrawerOpenListener listener)
    {
        mOnDrawerOpenListener = listener;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener listener)
    {
        mOnDrawerCloseListener = listener;
    }

    public boolean isOpened()
    {
        return mOpened;
    }

    public void open()
    {
        // During an opening slide mOpened is already true, so this returns and the slide finishes
        // on its own; during a closing slide it jumps straight to open.
        if (!mOpened)
            settle(true);
    }

    public void close()
    {
        if (mOpened)
            settle(false);
    }

    public void animateOpen()
    {
        if (!mOpened)
            slide(true);
    }

    public void animateClose()
    {
        if (mOpened)
            slide(false);
    }

    /**
     * A move in progress is stopped without its end, so only the last move reports.
     */
    private void stopAnimation()
    {
        if (mAnimator != null)
        {
            // Listeners are removed before cancel, because cancel would run onAnimationEnd and
            // settle the drawer in the old direction.
            mAnimator.removeAllListeners();
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private void slide(final boolean open)
    {
        stopAnimation();
        mOpened = open;
        // Made visible first so the content can be seen while it slides in or out.
        mContent.setVisibility(VISIBLE);
        // Only the end value is given, so a reversed slide starts from the current offset instead
        // of jumping.
        mAnimator = ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, open ? 0 : -mContent.getHeight());
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Cleared before settle, so settle's stopAnimation finds nothing to cancel and
                // onLayout may set the offset again.
                mAnimator = null;
                settle(open);
            }
        });
        mAnimator.start();
    }

    /**
     * Puts the drawer in its final place and tells the listener.
     */
    private void settle(boolean open)
    {
        stopAnimation();
        mOpened = open;
        setTranslationY(open ? 0 : -mContent.getHeight());
        // Invisible content neither draws nor receives touches while only the handle is meant to
        // show.
        mContent.setVisibility(open ? VISIBLE : INVISIBLE);
        if (open && mOnDrawerOpenListener != null)
            mOnDrawerOpenListener.onDrawerOpened();
        else if (!open && mOnDrawerCloseListener != null)
            mOnDrawerCloseListener.onDrawerClosed();
    }
}
