/*
 * Adds to MultiSelectAdapter a double-tap check in front of the tap handling, a multi-select mode
 * the owner can set, a helper that colours a row by its token's selection, and a zoom level that
 * picks the item width from STATIC_ZOOM_VALUES. Zoom changes go through setZoomLevelWithoutNotify,
 * which clamps the level and updates mZoomedWidth; setZoomLevel then redraws the list. The
 * increase and decrease calls check the limits first.
 */
package com.zalmetix.library.common.adapter;

import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;

import com.zalmetix.library.R;

/**
 * A MultiSelectAdapter for an activity's grids: double taps, the multi-select mode set from
 * outside, a selection mark on the rows, and zoom levels that set the width of the items.
 */
public abstract class MultiSelectAdvancedAdapter extends MultiSelectAdapter
{
    /**
     * Item widths in px, one per zoom level, smallest first.
     */
    public static final int[] STATIC_ZOOM_VALUES = {160, 200, 240, 320, 400, 480, 560};
    /**
     * Level 3 starts items at 320 px.
     */
    private static final int DEFAULT_ZOOM_LEVEL = 3;

    private int mZoomLevel = DEFAULT_ZOOM_LEVEL;
    /**
     * Kept in step with mZoomLevel by setZoomLevelWithoutNotify; subclasses read it when sizing
     * items.
     */
    protected float mZoomedWidth = STATIC_ZOOM_VALUES[DEFAULT_ZOOM_LEVEL];
    /**
     * The widest an item may be, in px; 0 or less while unknown. Caps zooming in.
     */
    protected int mMaximumWidth;

    /**
     * -1 means no first tap is waiting for a second one.
     */
    private int mLastClickPosition = -1;
    private long mLastClickTime;

    /**
     * @param multiSelectActive - whether multi-select is on from the start
     */
    public MultiSelectAdvancedAdapter(Handler handler, FragmentActivity activity, boolean multiSelectActive)
    {
        super(handler);
        // Overrides the default of off set by MultiSelectAdapter.
        mMultiSelectActive = multiSelectActive;
    }

    public void setMultiSelectActive(boolean active)
    {
        mMultiSelectActive = active;
    }

    public boolean isMultiSelectActive()
    {
        return mMultiSelectActive;
    }

    /**
     * A second tap on the same item within the double-tap time is a double tap, and leaves the
     * selection as the first tap made it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        long now = SystemClock.uptimeMillis();
        // Example: a tap on 4 at 1000 ms and again at 1200 ms is a double tap when the timeout is
        // at least 200 ms; a tap on 5 in between breaks the pair.
        if (position == mLastClickPosition && now - mLastClickTime <= ViewConfiguration.getDoubleTapTimeout())
        {
            // Cleared so that a third quick tap starts a new pair instead of making a second
            // double tap.
            mLastClickPosition = -1;
            onItemDoubleClick(parent, view, position, id);
            return;
        }
        mLastClickPosition = position;
        mLastClickTime = now;
        // Only a single tap reaches the selection handling, so a double tap changes the selection
        // once, by its first tap.
        super.onItemClick(parent, view, position, id);
    }

    public void onItemDoubleClick(AdapterView<?> parent, View view, int position, long id)
    {
    }

    /**
     * Marks the view with the selection colour when the token is selected. A null view is
     * ignored, since not every row layout has one.
     */
    public void performMultiSelectEffect(int token, View view)
    {
        if (view == null)
            return;
        // The row's token is checked directly against the stored tokens, so the caller passes a
        // token, not a position.
        boolean selected = getModifiableSelectedTokens().contains(token);
        view.setBackgroundResource(selected ? R.color.multiSelectHighlight : android.R.color.transparent);
    }

    public int getZoomLevel()
    {
        return mZoomLevel;
    }

    public void setZoomLevel(int level)
    {
        setZoomLevelWithoutNotify(level);
        notifyDataSetChanged();
    }

    /**
     * Kept within the levels there are.
     */
    public void setZoomLevelWithoutNotify(int level)
    {
        // Example: 9 becomes 6 (560 px) and -2 becomes 0 (160 px).
        mZoomLevel = Math.max(0, Math.min(level, STATIC_ZOOM_VALUES.length - 1));
        mZoomedWidth = STATIC_ZOOM_VALUES[mZoomLevel];
    }

    public void increaseZoomLevel()
    {
        if (canIncreaseZoom())
            setZoomLevel(mZoomLevel + 1);
    }

    public void decreaseZoomLevel()
    {
        if (canDecreaseZoom())
            setZoomLevel(mZoomLevel - 1);
    }

    public boolean canIncreaseZoom()
    {
        // Example: at level 3 with mMaximumWidth 400, the next width 400 fits and zooming is
        // allowed; with 350 it is not.
        return mZoomLevel < STATIC_ZOOM_VALUES.length - 1 && (mMaximumWidth <= 0 || STATIC_ZOOM_VALUES[mZoomLevel + 1] <= mMaximumWidth);
    }

    public boolean canDecreaseZoom()
    {
        return mZoomLevel > 0;
    }
}
