/*
 * Callers set the connection state, whether a thumbnail exists, and which session to show. The
 * setters do not redraw, so new state shows on the next draw. Each onDraw fetches the current
 * bitmap by session token instead of holding one, then draws either the scaled bitmap or a colour
 * chosen by the connection state.
 */
package com.zalmetix.school.tutor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Thumbnail;
import com.zalmetix.school.tutor.R;

/**
 * Draws the latest thumbnail of a student's session. Thumbnails are replaced on core threads, so it
 * never draws a missing or recycled bitmap and never lets drawing fail: a plain colour stands in
 * for a student who is not connected, or whose thumbnail has not come yet.
 */
public class CarefulImageView extends ImageView
{
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect mBounds = new Rect();
	private boolean mConnected = false;
	private boolean mThumbnailAvailable = false;
	private int mSessionToken = -1;
	private float mHeightToWidthRatio = 1;

	public CarefulImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setConnected(boolean connected)
	{
		mConnected = connected;
	}

	public void setThumbnailAvailable(boolean available)
	{
		mThumbnailAvailable = available;
	}

	/**
	 * The thumbnail is drawn as wide as the view and as high as the ratio makes it.
	 */
	public void setSession(int sessionToken, float heightToWidthRatio)
	{
		mSessionToken = sessionToken;
		mHeightToWidthRatio = heightToWidthRatio;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// No lookup happens unless both flags are set. Because the bitmap is looked up on each
		// draw, a thumbnail replaced since the last draw is picked up.
		Bitmap thumbnail = (mConnected && mThumbnailAvailable) ? Thumbnail.getBitmap(mSessionToken) : null;
		if ((thumbnail != null) && !thumbnail.isRecycled())
		{
			// Height is the width divided by the ratio: a 400-pixel-wide view with ratio 0.75
			// gives a rectangle 533 pixels high. The null source rectangle scales the whole bitmap
			// into it.
			mBounds.set(0, 0, getWidth(), (int) (getWidth() / mHeightToWidthRatio));
			try
			{
				canvas.drawBitmap(thumbnail, null, mBounds, mPaint);
				return;
			}
			catch (RuntimeException e)
			{
				// Recycled while being drawn: the stand-in colour is drawn instead.
				Log.e(e);
			}
		}
		// Reached when there is no usable bitmap or drawing it threw. A connected student gets the
		// waiting colour and a disconnected one the disconnected colour.
		canvas.drawColor(ContextCompat.getColor(getContext(), mConnected ? R.color.thumbnailWaiting : R.color.thumbnailDisconnected));
	}
}
