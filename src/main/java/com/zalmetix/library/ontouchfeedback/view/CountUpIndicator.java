/*
 * A circular view that, once started, fills a pie from the top over one second and then hides
 * itself and calls onFinished. start, cancel and the animator's end callback all go through
 * mAnimator: only the animator still stored there may report, so a cancelled or replaced count
 * ends silently. onDraw paints the background oval, the filled sweep for mProgress, and
 * mDisplayNumber centred in the circle.
 */
package com.zalmetix.library.ontouchfeedback.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zalmetix.library.R;

/**
 * Round touch feedback that fills up while a gesture is held and reports onFinished once full.
 * It shows only while counting; the display number sits in the middle.
 */
public class CountUpIndicator extends View
{
	/**
	 * Time in ms to fill the circle from empty.
	 */
	private static final long COUNT_DURATION = 1000;

	private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();

	private ValueAnimator mAnimator;
	private float mProgress;
	/**
	 * Shown until setDisplayNumber sets another value.
	 */
	private int mDisplayNumber = 1;
	private OnFinishable mOnFinishListener;

	public CountUpIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mBackgroundPaint.setColor(getResources().getColor(R.color.countUpBackground));
		mProgressPaint.setColor(getResources().getColor(R.color.countUpProgress));
		mTextPaint.setColor(getResources().getColor(R.color.countUpText));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(getResources().getDimension(R.dimen.countUpTextSize));
		// Hidden until start is called.
		setVisibility(GONE);
	}

	public void setOnFinishListener(OnFinishable listener)
	{
		mOnFinishListener = listener;
	}

	public void setDisplayNumber(int number)
	{
		mDisplayNumber = number;
		invalidate();
	}

	/**
	 * Shows the indicator and starts filling it from empty.
	 */
	public void start()
	{
		// Ends any running count first; its end callback then sees that it is no longer mAnimator
		// and does not report.
		cancel();

		final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(COUNT_DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				// Runs on every frame: progress goes from 0 to 1 and the redraw widens the sweep.
				mProgress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// A cancelled count has already been replaced or cleared.
				if (mAnimator != animator)
					return;

				// Cleared before the listener is called, so a start from inside onFinished is not
				// undone.
				mAnimator = null;
				setVisibility(GONE);

				if (mOnFinishListener != null)
					mOnFinishListener.onFinished();
			}
		});

		// Stored before start, because the end callback compares against this field.
		mAnimator = animator;
		mProgress = 0f;
		setVisibility(VISIBLE);
		animator.start();
	}

	/**
	 * Stops a running count without reporting it, and hides the indicator.
	 */
	public void cancel()
	{
		// The field is cleared before cancel because cancel calls onAnimationEnd at once, which
		// then finds a different animator and returns without reporting.
		ValueAnimator animator = mAnimator;

		mAnimator = null;
		if (animator != null)
			animator.cancel();

		setVisibility(GONE);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		mBounds.set(0, 0, getWidth(), getHeight());
		canvas.drawOval(mBounds, mBackgroundPaint);
		// -90 degrees starts the sweep at the top and it runs clockwise; progress 0.25 gives a 90
		// degree quarter.
		canvas.drawArc(mBounds, -90f, 360f * mProgress, true, mProgressPaint);

		// Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
		// to centre the text vertically.
		float baseline = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
		canvas.drawText(String.valueOf(mDisplayNumber), getWidth() / 2f, baseline, mTextPaint);
	}

	public interface OnFinishable
	{
		void onFinished();
	}
}
