/*
 * Keeps gesture state between events. mGesture moves from none to undecided to zoom or pan, and
 * mFocusX, mFocusY and mSpan carry the previous two-finger position. onTouch handles two-pointer
 * events and onSinglePointerEvent the rest. Each first clears the other's state: a single-pointer
 * event ends any gesture, and a two-pointer event cancels any count-up. The core view is fetched
 * again for every event, and a null result stops processing. The activity's zoom or move image is
 * shown once a gesture is decided and hidden in endGesture.
 */
package com.zalmetix.library.clientviewer.gesture;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreView;
import com.zalmetix.library.R;
import com.zalmetix.library.clientviewer.activity.BasicSurfaceViewActivity;
import com.zalmetix.library.ontouchfeedback.view.CountUpIndicator;

/**
 * Turns touches on the remote screen into viewer actions. Two fingers zoom (pinch) or pan (drag),
 * on the tutor's side only. One finger held at the left or right edge counts up to the previous
 * or next monitor; any other single finger is pointer input, which the core ignores for view-only
 * sessions. Events are ignored until the core view exists and while the activity is paused.
 */
public class ComplexGestureListener implements View.OnTouchListener
{
	/**
	 * The zoom factor is always kept between 1 and this value.
	 */
	private static final float MAXIMUM_SCALE = 4f;

	private static final int GESTURE_NONE = 0;
	private static final int GESTURE_UNDECIDED = 1;
	private static final int GESTURE_ZOOM = 2;
	private static final int GESTURE_PAN = 3;

	private BasicSurfaceViewActivity mActivity;
	private final int mTouchSlop;
	private final int mEdgeWidth;

	private int mGesture = GESTURE_NONE;
	/**
	 * Not reset when a gesture ends, so each new pinch continues from the last zoom level.
	 */
	private float mScale = 1f;
	private float mFocusX, mFocusY, mSpan;

	private CountUpIndicator mCountingIndicator;
	private boolean mEdgePress;
	private float mDownX, mDownY;

	public ComplexGestureListener(BasicSurfaceViewActivity activity)
	{
		mActivity = activity;
		mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
		mEdgeWidth = activity.getResources().getDimensionPixelSize(R.dimen.countUpEdgeWidth);
	}

	/**
	 * Two-pointer events. The first event of a gesture only records where the fingers are; the
	 * gesture becomes a zoom or a pan once the span or the mid point has moved past the touch slop.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		CoreView coreView = getCoreView();
		if (coreView == null)
			return false;

		cancelCountUp();

		// Reads pointer index 1, so every event passed here must have at least two pointers.
		float focusX = (event.getX(0) + event.getX(1)) / 2;
		float focusY = (event.getY(0) + event.getY(1)) / 2;
		float span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));

		// Lifting either finger, or a cancel, ends the gesture; the next two-finger event starts
		// again from none.
		if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
		{
			endGesture();
			return true;
		}

		if (mGesture == GESTURE_NONE)
		{
			// The first event only stores the baseline focus and span at the end of the method.
			mGesture = GESTURE_UNDECIDED;
		}
		else
		{
			if (mGesture == GESTURE_UNDECIDED)
			{
				// Span is tested before focus, so a pinch that also drifts becomes a zoom. With a
				// slop of 16, a span change from 300 to 320 is a zoom even if the focus moved 30.
				if (Math.abs(span - mSpan) > mTouchSlop)
				{
					mGesture = GESTURE_ZOOM;
					mActivity.setZoomImageVisibile(true);
				}
				else if (Math.hypot(focusX - mFocusX, focusY - mFocusY) > mTouchSlop)
				{
					mGesture = GESTURE_PAN;
					mActivity.setMoveImageVisibile(true);
				}
				else
				{
					// Returns before the stored values are updated, so the baseline stays at the
					// first event and small movements add up until one of them passes the slop.
					return true;
				}
			}

			try
			{
				if (mGesture == GESTURE_ZOOM)
				{
					// The new scale is the old scale times the span ratio, then clamped. Example:
					// scale 2 with span 200 to 300 gives 3; a further 300 to 450 gives 4.5, which
					// is clamped to 4.
					mScale = Math.max(1f, Math.min(MAXIMUM_SCALE, mScale * span / mSpan));
					coreView.setViewScale(mScale, focusX, focusY);
				}
				else
				{
					// A pan moves the view by the focus change since the previous event.
					coreView.moveViewPosition(focusX - mFocusX, focusY - mFocusY);
				}
			}
			catch (Exception e)
			{
				Log.e(e);
			}
		}

		mFocusX = focusX;
		mFocusY = focusY;
		mSpan = span;
		return true;
	}

	/**
	 * Events with one pointer (or more than two). A press at an edge starts the count-up when there
	 * is another monitor to go to, and the rest of that press only keeps or cancels the count.
	 */
	public void onSinglePointerEvent(MotionEvent event)
	{
		endGesture();

		CoreView coreView = getCoreView();
		if (coreView == null || event.getPointerCount() != 1)
			return;

		int action = event.getActionMasked();

		if (action == MotionEvent.ACTION_DOWN)
		{
			mDownX = event.getX();
			mDownY = event.getY();
			// Only a down can start an edge press; the flag then holds for the rest of that press.
			mEdgePress = startCountUp(coreView, event.getX());
		}

		if (mEdgePress)
		{
			// During an edge press, a down or a move within the slop keeps the count. A move past
			// the slop, an up or any other action cancels it. Nothing is sent to the core during
			// such a press.
			if (action != MotionEvent.ACTION_DOWN && (action != MotionEvent.ACTION_MOVE
					|| Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mTouchSlop))
				cancelCountUp();
			return;
		}

		try
		{
			// Down and move send buttons 1 at the finger position; up and any other action send 0.
			boolean pressed = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
			coreView.sendMouse((int) event.getX(), (int) event.getY(), pressed ? 1 : 0);
		}
		catch (Exception e)
		{
			Log.e(e);
		}
	}

	private boolean startCountUp(CoreView coreView, float x)
	{
		try
		{
			// With one monitor or none there is nothing to switch to, so no count starts.
			if (coreView.getMonitorCount() <= 1)
				return false;

			// The left edge is tested first. The indicator shows the target monitor index plus
			// one.
			if (x < mEdgeWidth)
			{
				mCountingIndicator = mActivity.getCountUpIndicatorLeft();
				mCountingIndicator.setDisplayNumber(mActivity.getPreviousMonitorIndex() + 1);
			}
			else if (x > mActivity.findViewById(android.R.id.content).getWidth() - mEdgeWidth)
			{
				mCountingIndicator = mActivity.getCountUpIndicatorRight();
				mCountingIndicator.setDisplayNumber(mActivity.getNextMonitorIndex() + 1);
			}
			else
			{
				return false;
			}

			mCountingIndicator.start();
			return true;
		}
		catch (Exception e)
		{
			Log.e(e);
			return false;
		}
	}

	/**
	 * Lifting the finger before the indicator is full cancels the switch; once full, the indicator
	 * has already hidden itself and cancel does nothing more.
	 */
	private void cancelCountUp()
	{
		if (mCountingIndicator != null)
		{
			mCountingIndicator.cancel();
			mCountingIndicator = null;
		}
	}

	private void endGesture()
	{
		if (mGesture == GESTURE_ZOOM)
			mActivity.setZoomImageVisibile(false);
		else if (mGesture == GESTURE_PAN)
			mActivity.setMoveImageVisibile(false);

		mGesture = GESTURE_NONE;
	}

	private CoreView getCoreView()
	{
		// Both callers treat null as "ignore this event", whether the activity is paused or
		// getCoreView threw.
		if (mActivity.isPaused())
			return null;

		try
		{
			return mActivity.getCoreView();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
