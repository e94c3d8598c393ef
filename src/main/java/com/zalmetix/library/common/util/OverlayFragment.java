/*
 * Overlay that hosts a fragment's inflated view inside a PostionableView and shows it as a
 * full-screen, touch-catching window layer through BasicOverlay. The constructor inflates the
 * fragment view, measures the screen and sets the large and small sizes. Only then does it wrap
 * the contents and register the layer, so the inherited show() and hide() add and remove it. Size
 * toggles between large and small, each capped by the stored screen size, and refreshPosition
 * pulls the contents back when they pass the right or bottom edge.
 */
package com.zalmetix.library.common.util;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.R;
import com.zalmetix.library.common.fragment.ContentFragment;
import com.zalmetix.library.view.PostionableView;

/**
 * Class that creates a draggable, resizeable overlay based on the view from a Fragment passed into it
 */
public abstract class OverlayFragment extends BasicOverlay
{
    private static final String LOG_TAG = "OverlayFragment";

    protected int mLargeWidth;
    protected int mLargeHeight;
    protected int mSmallWidth;
    protected int mSmallHeight;

    private ViewGroup mContents;
    private View mDragSurface;
    private View mHighlightable;

    private PostionableView mPostionableView;

    private int mBackground = R.drawable.floating_dialog_background;
    private boolean large = true;

    private int mScreenWidth;
    private int mScreenHeight;
    private EditText mEditText;

    protected FragmentActivity mActivity;

    /**
     * Class that stores a view and make positionable
     *
     * @param activity - the fragment activity context
     * @param fragLayout - passed on to the PostionableView
     * @param screenHeight - overrides the measured screen height when greater than 0
     */
    public OverlayFragment(FragmentActivity activity, int fragLayout, int screenHeight)
    {
        super(activity);
        mActivity = activity;

        // Must run before setMinAndMaxDimens, because refreshSize sets layout params on mContents.
        // It calls the abstract getFragment from this constructor, so a subclass override runs
        // before that subclass's own field initializers and constructor body.
        getFragmentView();

        Point p = ActivityUtils.getScreenSize(mActivity);
        mScreenWidth = p.x;
        mScreenHeight = p.y;

        if (screenHeight > 0)
        {
            mScreenHeight = screenHeight;
        }

        setMinAndMaxDimens();
        
        mPostionableView = new PostionableView(mActivity, fragLayout);
        mPostionableView.setContents(mContents, mHighlightable, mDragSurface);
        mPostionableView.setUnhighlightedBackground(mBackground);

        // A MATCH_PARENT layer, so the PostionableView covers the screen and the sized contents
        // sit inside it.
        addLayer(mPostionableView, getTouchCatchingLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Small sizes are 80% of the large ones, and large height is 80% of large width. If 500 dp
     * converts to 1000 px, large is 1000x800 and small is 800x640 before refreshSize caps them.
     */
    public void setMinAndMaxDimens()
    {
        mLargeWidth = ActivityUtils.getPixelsFromDp(mActivity, 500);
        mSmallWidth = (int) (mLargeWidth * 0.8);

        mLargeHeight = (int) (mLargeWidth * 0.8);
        mSmallHeight = (int) (mLargeHeight * 0.8);

        refreshSize();
    }

    /**
     * Override if you don't want to allow this overlay to be resized
     *
     * @return whether it should or not (for device type)
     */
    protected boolean shouldShowResize()
    {
        return ActivityUtils.isLargeScreen(mActivity);
    }

    protected abstract ContentFragment getFragment();

    private void getFragmentView()
    {
        ContentFragment frag = getFragment();

        //create a ViewGroup to contain the Views contained inside the Fragment
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        // The fragment's onCreateView is called directly with no container or saved state, outside
        // any fragment transaction; its root view must be a ViewGroup.
        mContents = (ViewGroup) frag.onCreateView(inflater, null, null);
        mContents.setBackgroundResource(mBackground);

        //make the entire contents 'highlightable' when we touch over them
        mHighlightable = mContents;

        // The drag surface is the fragment's action bar view, handed to PostionableView along with
        // the contents.
        mDragSurface = frag.getActionBarView();
    }

    /**
     * Toggles the overlay between its large and small size on the UI thread
     */
    protected void toggleSize()
    {
        Runnable toggleSizeRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                large = !large;

                refreshSize();
            }
        };
        // Posted to the UI thread because it changes a view's layout params; the large flag also
        // flips only inside the runnable.
        mActivity.runOnUiThread(toggleSizeRunnable);
    }

    protected void refreshSize()
    {
        // Each dimension is the preset size capped by the screen size: large 1000x800 on a
        // 720x1280 screen gives 720x800.
        int w = mScreenWidth;
        int h = mScreenHeight;
        if (large)
        {
            w = (mLargeWidth < w) ? mLargeWidth : w;
            h = (mLargeHeight < h) ? mLargeHeight : h;
            mContents.setLayoutParams(new FrameLayout.LayoutParams(w, h));

        } else
        {
            w = (mSmallWidth < w) ? mSmallWidth : w;
            h = (mSmallHeight < h) ? mSmallHeight : h;
            mContents.setLayoutParams(new FrameLayout.LayoutParams(w, h));
        }
    }

    public void refreshPosition()
    {
        int[] location = {0,0};
        mContents.getLocationOnScreen(location);
        boolean xOverflow = false;
        boolean yOverflow = false;

        // Overflow means the right or bottom edge, in screen coordinates, passes the stored screen
        // size; nothing here corrects the left or top edges.
        if(location[0] + mContents.getWidth() > mScreenWidth)
        {
            Log.d(LOG_TAG, "X - OVERFLOW");
            xOverflow = true;
        }

        if(location[1] +  mContents.getHeight() > mScreenHeight)
        {
            Log.d(LOG_TAG, "Y - OVERFLOW");
            yOverflow = true;
        }

        if(xOverflow)
        {
            // Pins the right edge to the screen edge: screen 1080, width 800 and x 500 give 1300 >
            // 1080, so x becomes 280.
            float diff = mScreenWidth - mContents.getWidth();
            mContents.setX(diff);
        }

        if(yOverflow)
        {
            float diff = mScreenHeight - mContents.getHeight();
            mContents.setY(diff);
        }
    }

    public PostionableView getPositionableView()
    {
        return mPostionableView;
    }

    public void setOnTouchListener(final View.OnTouchListener listener)
    {
        getPositionableView().setOnTouchListener(new View.OnTouchListener()
        {
            // The offset is read once, when the listener is set, not on each touch.
            private int yOffset = getStatusBarHeight();
            
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // The event's y is shifted down by the stored offset before it is passed on. True
                // is returned, so the touch is consumed whatever the wrapped listener returns.
                event.setLocation(event.getX(), event.getY() + yOffset);
                listener.onTouch(v, event);
                return true;
            }
        });
    }

    public int getStatusBarHeight()
    {
        Rect rectangle = new Rect();
        Window window = mActivity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        // The offset of the window's visible display frame from the top of the screen; 0 when that
        // frame starts at the top.
        return rectangle.top;
    }

    public void setScreenSize(int width, int height)
    {
        mScreenWidth = width;
        mScreenHeight = height;

        // Re-applies the size but does not call refreshPosition.
        refreshSize();
    }

    /**
     * Casts the focused view to EditText, so attach it only to EditText fields. It keeps the last
     * field that gained focus even after that field loses focus.
     */
    public View.OnFocusChangeListener mFocusListener = new View.OnFocusChangeListener()
    {

        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            if (hasFocus)
            {
                mEditText = (EditText) v;
            }
        }
    };

    public EditText getFocus()
    {
        // Null until a view using mFocusListener has gained focus.
        return mEditText;
    }
}
