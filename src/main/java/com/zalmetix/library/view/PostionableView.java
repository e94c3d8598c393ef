/*
 * Lets the user drag one contents view around inside this FrameLayout. setContents puts a touch
 * listener on the drag surface: touch down stores the finger's offset from the contents' corner
 * and highlights, each move places the contents at finger minus offset, clamped to the layer, and
 * release restores the unhighlighted background. mUnhighlightedBackground is shared by
 * setUnhighlightedBackground and that listener, so the two setters may be called in either order.
 */
package com.zalmetix.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zalmetix.library.R;

/**
 * A layer holding one contents view that the user can drag about by its drag surface, kept inside
 * this view's bounds. While dragged, the highlightable view shows the highlight background.
 * Touches outside the contents are left to the views underneath.
 */
public class PostionableView extends FrameLayout
{
    private View mContents;
    private View mHighlightable;
    private int mUnhighlightedBackground;

    /**
     * Distance from the contents' left edge to the finger at touch down, kept so the contents do
     * not jump under the finger.
     */
    private float mTouchOffsetX;
    private float mTouchOffsetY;

    public PostionableView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * @param fragLayout - a layout inflated into this view before the contents, or 0 for none
     */
    public PostionableView(Context context, int fragLayout)
    {
        super(context);
        if (fragLayout != 0)
            LayoutInflater.from(context).inflate(fragLayout, this, true);
    }

    /**
     * @param contents      - the view to move; added here when it has no parent yet
     * @param highlightable - the view that is highlighted while dragged
     * @param dragSurface   - the view that starts a drag, or null for the whole contents
     */
    public void setContents(View contents, View highlightable, View dragSurface)
    {
        mContents = contents;
        mHighlightable = highlightable;
        // A contents view that already has a parent is only moved, not added again.
        if (contents.getParent() == null)
            addView(contents);
        if (mUnhighlightedBackground != 0)
            mHighlightable.setBackgroundResource(mUnhighlightedBackground);

        (dragSurface != null ? dragSurface : contents).setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getActionMasked())
                {
                    case MotionEvent.ACTION_DOWN:
                        // Example: contents at x 50 and a finger at raw x 120 give an offset of
                        // 70. Raw screen coordinates are used, so the offset stays valid while the
                        // dragged view itself moves.
                        mTouchOffsetX = event.getRawX() - mContents.getX();
                        mTouchOffsetY = event.getRawY() - mContents.getY();
                        mHighlightable.setBackgroundResource(R.color.positionableHighlight);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Example: in a 300 wide layer with 100 wide contents, a finger at raw x
                        // 400 and offset 70 give 330, clamped to 200.
                        mContents.setX(clamp(event.getRawX() - mTouchOffsetX, getWidth() - mContents.getWidth()));
                        mContents.setY(clamp(event.getRawY() - mTouchOffsetY, getHeight() - mContents.getHeight()));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A resource of 0 clears the background.
                        mHighlightable.setBackgroundResource(mUnhighlightedBackground);
                        break;
                }
                // Returning true for every action, including ACTION_DOWN, keeps the following
                // moves and the release coming to this listener; the surface's own click handling
                // never runs.
                return true;
            }
        });
    }

    private static float clamp(float value, float max)
    {
        // When the contents are larger than the layer, max is negative and the result is always 0,
        // which pins the contents to the top or left edge.
        return Math.max(0, Math.min(value, max));
    }

    public void setUnhighlightedBackground(int drawableRes)
    {
        mUnhighlightedBackground = drawableRes;
        if (mHighlightable != null)
            mHighlightable.setBackgroundResource(drawableRes);
    }
}
