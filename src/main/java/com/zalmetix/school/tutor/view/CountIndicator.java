/*
 * Draws a circular progress ring around the text of a TextView. setPrimaryAndSecondaryColours sets
 * the colours and direction, and setDuration stores the elapsed time and limit. startAnimation
 * reads those values, so setDuration must come first. It moves mPassed from the share already
 * passed to 1 over the remaining time, redrawing on each update, and onDraw turns mPassed into the
 * arc's sweep.
 */
package com.zalmetix.school.tutor.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Round timer of the Q&A screen. A ring in the secondary colour carries an arc in the primary
 * colour that fills as the time counts up, or empties as it counts down, until the limit. The text
 * in the middle is set from outside on every tick.
 */
public class CountIndicator extends TextView
{
	private static final float RING_WIDTH_DP = 6;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRing = new RectF();
	private int mPrimaryColour;
	private int mSecondaryColour;
	/**
	 * -1 counts up (the arc fills), 1 counts down (the arc empties).
	 */
	private int mDirection = -1;
	private int mElapsed;
	private int mLimit;
	/**
	 * Share of the limit that has passed, 0 to 1.
	 */
	private float mPassed;
	private ValueAnimator mAnimator;

	public CountIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		// The width is given in dp and turned into pixels by the screen density: 6 dp on a
		// density-2 screen is a 12-pixel stroke.
		mPaint.setStrokeWidth(RING_WIDTH_DP * getResources().getDisplayMetrics().density);
	}

	/**
	 * The colours are resource ids.
	 */
	public void setPrimaryAndSecondaryColours(int primaryColour, int secondaryColour, int direction)
	{
		mPrimaryColour = ContextCompat.getColor(getContext(), primaryColour);
		mSecondaryColour = ContextCompat.getColor(getContext(), secondaryColour);
		mDirection = direction;
		invalidate();
	}

	public void setDuration(int elapsedMs, int limitMs)
	{
		mElapsed = elapsedMs;
		mLimit = limitMs;
	}

	/**
	 * Runs the arc from the elapsed time to the limit, in real time.
	 */
	public void startAnimation()
	{
		// A running animation is cancelled first, so two animators never update mPassed at the
		// same time.
		if (mAnimator != null)
			mAnimator.cancel();

		// The animation starts part way, at the share already passed. For example, 30000 ms
		// elapsed of a 60000 ms limit starts at 0.5 and runs to 1 over the remaining 30000 ms.
		mAnimator = ValueAnimator.ofFloat((float) mElapsed / mLimit, 1f);
		// Math.max keeps the duration at 0 instead of negative once the elapsed time has passed
		// the limit, since ValueAnimator rejects a negative duration.
		mAnimator.setDuration(Math.max(0, mLimit - mElapsed));
		mAnimator.setInterpolator(new LinearInterpolator());
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				mPassed = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		mAnimator.start();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// A stroke is centred on its path, so the oval is inset by half the stroke width. Without
		// the inset, the outer half of the ring would be clipped at the view's edges.
		float inset = mPaint.getStrokeWidth() / 2;
		mRing.set(inset, inset, getWidth() - inset, getHeight() - inset);

		mPaint.setColor(mSecondaryColour);
		canvas.drawOval(mRing, mPaint);
		mPaint.setColor(mPrimaryColour);
		// The arc starts at -90 degrees, the top, and sweeps clockwise. With mPassed at 0.25,
		// counting up sweeps 90 degrees and counting down sweeps 270.
		canvas.drawArc(mRing, -90, 360 * ((mDirection < 0) ? mPassed : 1 - mPassed), false, mPaint);

		// The text is drawn last, so it sits over the ring.
		super.onDraw(canvas);
	}
}
