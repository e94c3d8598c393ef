package com.zalmetix.library.common.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.zalmetix.decatur.log.Log;

import java.util.Vector;

/**
 * Holds a set of views with their window params and adds or removes them all from the
 * WindowManager together.
 */
public class BasicOverlay
{
    private static final String LOG_TAG = "BasicOverlay";

    private WindowManager mWindowManager;

    private Vector<View> mAddedViews = new Vector<View>();

    private boolean mShowing;

    public BasicOverlay(final Context activity)
    {
        mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Add a layer to the view we are going to display
     *
     * @param view   - the view to add
     * @param params - the params to apply to this view
     */
    public void addLayer(View view, LayoutParams params)
    {
        // The view's tag carries its params, and show() casts the tag back, so nothing else may
        // overwrite it.
        view.setTag(params);
        // A layer added while the overlay is showing does not appear until the next hide() and
        // show().
        mAddedViews.add(view);
    }

    public void removeLayer(View view)
    {
        if(mAddedViews.contains(view))
        {
            // Removal is tried even when the overlay is hidden. removeView logs and swallows the
            // error for a view that is not attached.
            removeView(view);
            mAddedViews.remove(view);
        }
    }

    /**
     * Return whether this is visible or not
     */
    public boolean isShowing()
    {
        return mShowing;
    }

    /**
     * Make this visible by adding the view we want to be rendered to the WindowManager
     */
    public void show()
    {
        synchronized (this)
        {
            if (!mShowing)
            {
                for (View v : mAddedViews)
                {
                    addView(v, (LayoutParams) v.getTag());
                }

                mShowing = true;
            }
        }
    }

    /**
     * Hide the overlay
     */
    public void hide()
    {
        synchronized (this)
        {
            if (mShowing)
            {
                for (View v : mAddedViews)
                {
                    removeView(v);
                }

                mShowing = false;
            }
        }
    }

    /**
     * Return the default layout params to give us full screen touch grab
     *
     * @param width  - the width of the intercepting view
     * @param height - the height of the intercepting view
     * @return - a WindowManager LayoutParams
     */
    protected LayoutParams getTouchCatchingLayoutParams(int width, int height)
    {
        // Touches outside the window go to the windows behind it. FLAG_WATCH_OUTSIDE_TOUCH still
        // delivers ACTION_OUTSIDE to this window.
        return new LayoutParams(width, height, LayoutParams.TYPE_APPLICATION, LayoutParams.FLAG_NOT_TOUCH_MODAL
                | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_DISMISS_KEYGUARD, PixelFormat.TRANSPARENT);
    }

    private void addView(View view, LayoutParams params)
    {
        mWindowManager.addView(view, params);
    }

    private void removeView(View view)
    {
        try
        {
            mWindowManager.removeView(view);
        } catch (IllegalArgumentException e)
        {
            Log.e(LOG_TAG, "View already removed");
        }
    }
}
