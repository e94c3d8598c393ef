/*
 * Extends the basic surface-view activity with three features that share one layout: the action
 * bar panel fragment, an on-screen cursor driven like a touchpad, and soft-keyboard input sent to
 * the core. onCreateView finds the cursor and the panel. onSurfaceCreated then limits the control
 * mode and passes the core view to the panel. Touches go to onTouch, which either moves the cursor
 * and sends mouse events or hands the event to the base. Keys go to dispatchKeyEvent, which
 * forwards them while the keyboard flag is set. Keyboard listeners receive the selected monitor on
 * show and the height change on hide.
 */
package com.zalmetix.library.clientviewer.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.exceptions.CoreViewMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreView;
import com.zalmetix.library.advancedclientviewer.R;
import com.zalmetix.library.clientviewer.fragment.ActionBarPanelFragment;
import com.zalmetix.library.clientviewer.view.CoreSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Viewer with the action bar panel, the on-screen cursor and the soft keyboard. The panel has its
 * own container, so android.R.id.content stays free for the tutorial.
 */
public abstract class AbstractSurfaceViewActivityWStateAndKeyboard extends BasicSurfaceViewActivity
{
	/**
	 * Set in onCreateView and used in onSurfaceCreated, so it is null until onCreateView has run.
	 */
	protected ActionBarPanelFragment mPanelFragment;

	/**
	 * The cursor image; its centre is where cursor mode points.
	 */
	protected View mCursorView;

	/**
	 * Height of the content when the soft keyboard was last shown.
	 */
	public int mPreviousHeight;

	private boolean mKeyboardShowing = false;
	private List<OnKeyboardListenable> mKeyboardListeners = new ArrayList<OnKeyboardListenable>();

	/**
	 * mCursorTap stays true only while the finger has not left the touch slop around mDownX,
	 * mDownY. mLastX and mLastY hold the previous event's position, because the cursor moves by
	 * relative steps.
	 */
	private boolean mCursorMode = false;
	private boolean mCursorTap;
	private float mDownX, mDownY, mLastX, mLastY;

	public AbstractSurfaceViewActivityWStateAndKeyboard()
	{
		mPageResource = R.layout.page_view_advanced;
	}

	/**
	 * The panel is created even when the base finished early, because subclasses set it up right
	 * after onCreate. It is added, not committed at once, so tutor options set after onCreate are in
	 * place when its view is built. After a restart the restored panel is kept.
	 */
	@Override
	protected void onCreateView(Bundle bundle)
	{
		super.onCreateView(bundle);

		mCursorView = findViewById(R.id.cursor);

		// findFragmentById returns a panel the fragment manager has restored, so a second panel is
		// not added on top of it.
		mPanelFragment = (ActionBarPanelFragment) getSupportFragmentManager().findFragmentById(R.id.panelContainer);
		if (mPanelFragment == null)
		{
			mPanelFragment = new ActionBarPanelFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.panelContainer, mPanelFragment).commit();
		}
	}

	/**
	 * The core view has started: apply the first settings and let the panel read monitors, colours
	 * and control mode.
	 */
	@Override
	protected void onSurfaceCreated(CoreSurfaceView surfaceView)
	{
		super.onSurfaceCreated(surfaceView);

		try
		{
			performViewInteractingSetup();
		}
		catch (Exception e)
		{
			Log.e(e);
		}

		try
		{
			mPanelFragment.onSurfaceCreated(getCoreView());
		}
		catch (CoreViewMissingException e)
		{
			Log.e(e);
		}
	}

	/**
	 * Keeps the core's control mode within what the student allows, as the panel shows it: control
	 * falls back to share, and without share the student is only watched.
	 */
	protected void performViewInteractingSetup() throws CoreViewMissingException, CoreMissingException
	{
		CoreView coreView = getCoreView();

		// With control allowed, nothing changes. Without control but with share, only mode 2 is
		// changed, to 0. With neither, every mode becomes 1.
		if (!isControlAvailable() && (coreView.getControlMode() == 2 || !isShareAvailable()))
			coreView.setControlMode(isShareAvailable() ? 0 : 1);
	}

	public boolean isWatchAvailable() throws CoreMissingException
	{
		return mSession.isWatchAvailable();
	}

	public boolean isShareAvailable() throws CoreMissingException
	{
		return mSession.isShareAvailable();
	}

	public boolean isControlAvailable() throws CoreMissingException
	{
		return mSession.isControlAvailable();
	}

	public int getSessionId()
	{
		return mSession.getToken();
	}

	public void setCursorMode(boolean cursorMode)
	{
		mCursorMode = cursorMode;
		// Only shows or hides the cursor; its position is kept, so cursor mode resumes where it
		// was left.
		mCursorView.setVisibility(cursorMode ? View.VISIBLE : View.GONE);
	}

	/**
	 * In cursor mode one finger moves the cursor like a touchpad and a tap clicks where the cursor
	 * points. Everything else goes to the gesture handling.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		// Events with several fingers always go to the base, even in cursor mode, so two-finger
		// gestures keep working.
		if (!mCursorMode || event.getPointerCount() != 1)
			return super.onTouch(view, event);

		// A down only records the start point; the cursor does not move and nothing is sent.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			mCursorTap = true;
			mDownX = event.getX();
			mDownY = event.getY();
		}
		else
		{
			// The cursor moves by the finger's change since the previous event, not to the finger,
			// and is clamped so that its centre stays inside the touched view. Example: cursor 40
			// wide, so half is 20, view 1000 wide, cursor at x 970, finger moves +50: 1020 is
			// clamped to 980, which puts the centre at 1000.
			float half = mCursorView.getWidth() / 2f;
			mCursorView.setX(Math.max(-half, Math.min(view.getWidth() - half, mCursorView.getX() + event.getX() - mLastX)));
			mCursorView.setY(Math.max(-half, Math.min(view.getHeight() - half, mCursorView.getY() + event.getY() - mLastY)));

			// Once the finger has gone further than the slop from its down point, the gesture is
			// no longer a tap, even if the finger returns.
			if (Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > ViewConfiguration.get(this).getScaledTouchSlop())
				mCursorTap = false;

			// Every move sends the cursor centre with buttons 0. An up that is still a tap sends 1
			// and then 0 at the same point.
			boolean click = mCursorTap && event.getActionMasked() == MotionEvent.ACTION_UP;
			sendCursor(click ? 1 : 0);
			if (click)
				sendCursor(0);
		}

		// Updated after every handled event, including the down, so the first move is measured
		// from the down position.
		mLastX = event.getX();
		mLastY = event.getY();
		return true;
	}

	private void sendCursor(int buttons)
	{
		try
		{
			// Converts the cursor's top-left corner to its centre, truncated to int, which is the
			// point the core receives.
			float half = mCursorView.getWidth() / 2f;
			getCoreView().sendMouse((int) (mCursorView.getX() + half), (int) (mCursorView.getY() + half), buttons);
		}
		catch (Exception e)
		{
			Log.e(e);
		}
	}

	public boolean isKeyboardShowing()
	{
		return mKeyboardShowing;
	}

	/**
	 * The surface takes the focus so that the keyboard types into it; the keys reach the core
	 * through dispatchKeyEvent.
	 */
	public void showKeyboard() throws CoreMissingException
	{
		// Stored before the keyboard shrinks the content, so that hideKeyboard can compute the
		// shift.
		mPreviousHeight = findViewById(android.R.id.content).getHeight();

		mSurfaceView.setFocusableInTouchMode(true);
		mSurfaceView.requestFocus();
		getInputMethodManager().showSoftInput(mSurfaceView, 0);
		mKeyboardShowing = true;

		// Listeners get 0 when there is no core view yet.
		int selectedMonitor = mCoreView != null ? mCoreView.getSelectedMonitor() : 0;
		for (OnKeyboardListenable listener : mKeyboardListeners)
			listener.onShowKeyboard(selectedMonitor);
	}

	/**
	 * Listeners hear how far the keyboard moved the content up.
	 */
	public void hideKeyboard()
	{
		getInputMethodManager().hideSoftInputFromWindow(mSurfaceView.getWindowToken(), 0);
		mSurfaceView.setFocusableInTouchMode(false);
		mKeyboardShowing = false;

		// Uses the height at the moment hideKeyboard runs. Example: 1800 stored at show and 1000
		// now gives 800.
		int verticalMovement = mPreviousHeight - findViewById(android.R.id.content).getHeight();
		for (OnKeyboardListenable listener : mKeyboardListeners)
			listener.onHideKeyboard(verticalMovement);
	}

	private InputMethodManager getInputMethodManager()
	{
		return (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}

	public void addKeyboardListener(OnKeyboardListenable listener)
	{
		// Duplicates are allowed: a listener added twice is called twice, and each remove call
		// takes away one copy.
		mKeyboardListeners.add(listener);
	}

	public void removeKeyboardListener(OnKeyboardListenable listener)
	{
		mKeyboardListeners.remove(listener);
	}

	/**
	 * While the keyboard shows, keys other than back go to the student.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Both down and up events are forwarded, and the event counts as consumed even when
		// sendKey throws. Back always goes to the base handling.
		if (mKeyboardShowing && event.getKeyCode() != KeyEvent.KEYCODE_BACK && mCoreView != null)
		{
			try
			{
				mCoreView.sendKey(event);
			}
			catch (Exception e)
			{
				Log.e(e);
			}
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	public interface OnKeyboardListenable
	{
		void onShowKeyboard(int selectedMonitor);

		void onHideKeyboard(int previousVerticalMovement);
	}
}
