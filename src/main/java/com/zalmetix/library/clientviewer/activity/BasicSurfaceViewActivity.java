/*
 * Hosts a remote-view session on a CoreSurfaceView. onCreateView checks that a static
 * BasicSurfaceViewInterface is attached, builds the Session from the intent extras, then waits for
 * the surface before initialiseCore creates the shared static CoreView. The attached interface
 * supplies the core module and hears about the view, pauses, resumes, disconnects and finishing.
 * Touches go through ComplexGestureListener, and the two count-up indicators step the selected
 * monitor backwards or forwards with wraparound. Subclasses change the isShow flag passed to
 * CoreView and the back-key behaviour.
 */
package com.zalmetix.library.clientviewer.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.exceptions.CoreViewMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreView;
import com.zalmetix.decatur.object.Session;
import com.zalmetix.library.clientviewer.R;
import com.zalmetix.library.clientviewer.gesture.ComplexGestureListener;
import com.zalmetix.library.clientviewer.util.BundleUtils;
import com.zalmetix.library.clientviewer.view.CoreSurfaceView;
import com.zalmetix.library.common.activity.CurrentVisibleActivity;
import com.zalmetix.library.ontouchfeedback.view.CountUpIndicator;

public class BasicSurfaceViewActivity extends CurrentVisibleActivity implements View.OnTouchListener
{
	private static final String TAG = "BasicSurfaceViewAct";

	/**
	 * Inflated in onCreateView, so a subclass that wants another layout must assign it before
	 * onCreateView runs.
	 */
	protected int mPageResource = R.layout.page_view_basic;

	protected CoreSurfaceView mSurfaceView;

	protected ProgressBar mProgressBar;

	protected ImageView mZoomImage;
	protected ImageView mMoveImage;
	protected CountUpIndicator mCountUpIndicatorLeft;
	protected CountUpIndicator mCountUpIndicatorRight;

	protected Session mSession;

	/**
	 * Static, so every instance shares one CoreView. cleanUp nulls it, and getCoreView throws
	 * while it is null.
	 */
	protected static CoreView mCoreView;

	protected Handler mHandler;
	
	/**
	 * Must be assigned before the activity starts. Without it, onCreateView logs an error and
	 * finishes at once.
	 */
	public static BasicSurfaceViewInterface mInterface;
	/**
	 * Set in onCreateView and cleared in finish.
	 */
	public static BasicSurfaceViewActivity mInstance;

	private ComplexGestureListener mGestureListener;

	/**
	 * Registered only between onResume and onPause. On disconnect the interface is told first,
	 * then the activity finishes.
	 */
	private Session.ConnectStatusListenable mConnectedListener = new Session.ConnectStatusListenable()
	{

		@Override
		public void onDisconnected(Session session, int errCode)
		{
			if (mInterface != null)
				mInterface.onClientDisconnected();
			finish();

		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		onCreateView(savedInstanceState);

	}

	protected void onCreateView(Bundle bundle)
	{
		setContentView(mPageResource);

		if (mInterface == null)
		{
			Log.e(TAG, "No interface has been attached to this view session");
			finish();
			return;
		}

		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		mInstance = this;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			View contentView = findViewById(android.R.id.content);
			contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}

		mHandler = new Handler();

		mProgressBar = findViewById(R.id.progressBar);

		mZoomImage = findViewById(R.id.zoomImage);
		mMoveImage = findViewById(R.id.moveImage);

		mSurfaceView = findViewById(R.id.surfaceView);

		mCountUpIndicatorLeft = findViewById(R.id.countUpLeft);
		// When the left count-up completes, the view steps to the previous monitor. The label is
		// computed after the switch from whatever getSelectedMonitor then reports, and is shown
		// 1-based.
		mCountUpIndicatorLeft.setOnFinishListener(new CountUpIndicator.OnFinishable()
		{
			@Override
			public void onFinished()
			{
				try
				{
					switchToMonitor(getPreviousMonitorIndex());
					mCountUpIndicatorLeft.setDisplayNumber(getPreviousMonitorIndex() + 1);
				}
				catch (CoreMissingException e)
				{
					Log.e(e);
				}
			}
		});

		mCountUpIndicatorRight = findViewById(R.id.countUpRight);
		// Mirror of the left indicator, stepping forward through getNextMonitorIndex.
		mCountUpIndicatorRight.setOnFinishListener(new CountUpIndicator.OnFinishable()
		{
			@Override
			public void onFinished()
			{				
				try
				{
					switchToMonitor(getNextMonitorIndex());
					mCountUpIndicatorRight.setDisplayNumber(getNextMonitorIndex() + 1);
				}
				catch (CoreMissingException e)
				{
					Log.e(e);
				}
			}
		});

		mGestureListener = new ComplexGestureListener(this);

		try
		{
			// Any failure building the session is logged and the activity finishes.
			mSession = new Session(mInterface.getCoreMod(), BundleUtils.getSessionFromBundle(getIntent().getExtras()));
		}
		catch (Exception e)
		{
			Log.e(e);
			finish();
		}
		
		// initialiseCore needs a live surface, so it waits for this callback. Clearing the
		// listener afterwards keeps a recreated surface from building a second CoreView.
		mSurfaceView.setOnSurfaceCreatedListener(new CoreSurfaceView.OnSurfaceCreatedListenable()
		{

			@Override
			public void onSurfaceCreated()
			{
				initialiseCore();
				mSurfaceView.setOnSurfaceCreatedListener(null);
			}
		});
	}

	/**
	 * Passed into the CoreView constructor. The watch and tutor subclasses return false.
	 */
	protected boolean isShow()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// We don't let the back button do anything.
	}

	/**
	 * Reached from the CoreView startView callback, so touch input is wired only once the view has
	 * started.
	 */
	protected void onSurfaceCreated(CoreSurfaceView surfaceView)
	{
		surfaceView.setOnTouchListener(this);
	}

	/**
	 * The CoreView is torn down before super.finish, and the interface hears onFinished last.
	 */
	@Override
	public void finish()
	{
		cleanUp();

		mInstance = null;

		super.finish();

		if (mInterface != null)
			mInterface.onFinished();
	}

	@Override
	protected void onDestroy()
	{
		// Also covers destruction without finish. When finish already ran, mCoreView is null and
		// cleanUp only logs.
		super.onDestroy();

		cleanUp();
	}

	/**
	 * Starts true, so isPaused reports paused until the first onResume.
	 */
	private boolean mPaused = true;

	@Override
	protected void onPause()
	{
		super.onPause();

		mPaused = true;

		if (mSession != null)
			mSession.removeListener(mConnectedListener);

		if (mInterface != null && mCoreView != null)
		{
			mInterface.onPause(mCoreView.getToken());
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		mPaused = false;

		// A session that is missing or no longer connected on resume ends the activity instead of
		// re-registering the disconnect listener.
		if (mSession != null && mSession.isSessionConnected())
		{
			mSession.addListener(mConnectedListener);
		}
		else
		{
			if (!isFinishing())
			{
				finish();
			}
		}
		
		if (mInterface != null)
			mInterface.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The CoreView token goes into the outgoing bundle through BundleUtils.
		if (mCoreView != null)
			BundleUtils.addIntToBundle(outState, mCoreView.getToken());
	}

	public boolean isPaused()
	{
		return mPaused;
	}

	public void onSurfaceSizeChanged(int width, int height)
	{
	}

	private void initialiseCore()
	{
		Log.d(TAG, "initialiseCore()");

		// Uses the core module, the surface's GL handler and the session token, so mSession must
		// already be set.
		mCoreView = new CoreView(mInterface.getCoreMod(), mSurfaceView.getGlHandler(), mSession.getToken(), isShow());
		mCoreView.addViewListener(mSurfaceView.getViewListener());
		// startView attaches touch handling, pushes the current surface size into the CoreView and
		// asks for a frame.
		mCoreView.setLifecycleListener(new CoreView.CoreViewLifecycleListener()
		{
			@Override
			public void startView()
			{
				onSurfaceCreated(mSurfaceView);

				mCoreView.setWidthHeigh(mSurfaceView.getWidth(), mSurfaceView.getHeight());
				mSurfaceView.requestRender();
			}
		});

		// The surface view receives the CoreView before the state change and before the interface
		// is given it.
		mSurfaceView.setCoreView(mCoreView);

		mCoreView.moveToState(3);

		if (mInterface != null)
			mInterface.setCoreView(mCoreView);

	}

	/**
	 * Wraps to the last monitor. With monitor 0 selected of 3, 0 - 1 = -1 becomes 2. Needs
	 * mCoreView to be set.
	 */
	public int getPreviousMonitorIndex() throws CoreMissingException
	{
		int newMonitorIndex = mCoreView.getSelectedMonitor() - 1;

		if (newMonitorIndex < 0)
			newMonitorIndex = mCoreView.getMonitorCount() - 1;

		return newMonitorIndex;
	}

	/**
	 * Wraps to the first monitor. With monitor 2 selected of 3, 2 + 1 = 3 is not below 3, so it
	 * becomes 0.
	 */
	public int getNextMonitorIndex() throws CoreMissingException
	{
		int newMonitorIndex = mCoreView.getSelectedMonitor() + 1;

		if (newMonitorIndex >= mCoreView.getMonitorCount())
			newMonitorIndex = 0;

		return newMonitorIndex;
	}

	/**
	 * The spinner is shown through mHandler and hidden by a background thread after 1500 ms, on a
	 * timer only. setSelectedMonitor runs immediately and does not wait for it.
	 */
	public void switchToMonitor(int index) throws CoreMissingException
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				mProgressBar.setVisibility(View.VISIBLE);
			}
		});

		// Hide the progress bar after 1.5 seconds
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(1500);
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							mProgressBar.setVisibility(View.GONE);
						}
					});
				}
				catch (Exception e)
				{

				}
			}
		}.start();

		mCoreView.setSelectedMonitor(index);
	}

	public CoreView getCoreView() throws CoreViewMissingException
	{
		if (mCoreView == null)
			throw new CoreViewMissingException();

		return mCoreView;
	}

	/**
	 * Touch input is detached before the CoreView changes state. The calling thread is then
	 * blocked for 500 ms before the shared reference is dropped.
	 */
	protected void cleanUp()
	{
		if (mCoreView != null)
		{
			Log.d(TAG, "Cleaning Up...");

			mSurfaceView.setOnTouchListener(null);

			mCoreView.moveToState(6);

			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException ignore)
			{
			}

			mCoreView = null;
		}
		else
		{
			Log.d(TAG, "CoreView is null - Can't clean up!");
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// A back key press calls onBackPressed, which is empty here but overridden in subclasses.
		// The event is still passed on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				onBackPressed();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Posting through mHandler lets these setters be called from any thread. The visibility change
	 * runs on the thread that created mHandler.
	 */
	public void setZoomImageVisibile(final boolean isVisible)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				mZoomImage.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			}
		});
	}

	public void setMoveImageVisibile(final boolean isVisible)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				mMoveImage.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			}
		});
	}

	public CountUpIndicator getCountUpIndicatorLeft()
	{
		return mCountUpIndicatorLeft;
	}

	public CountUpIndicator getCountUpIndicatorRight()
	{
		return mCountUpIndicatorRight;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Exactly two pointers go to the gesture listener's touch handler. One pointer, or three
		// or more, take the single-pointer path. Every event is consumed.
		if (event.getPointerCount() == 2)
		{	
			mGestureListener.onTouch(v, event);
		}
		else
		{
			mGestureListener.onSinglePointerEvent(event);
		}

		return true;
	}

	/**
	 * Callback contract the host provides through mInterface. getCoreMod supplies the core module
	 * for both the Session and the CoreView.
	 */
	public interface BasicSurfaceViewInterface
	{
		CoreInterfaceable getCoreMod();

		void setCoreView(CoreView coreView);

		void onFinished();
		
		void onResume();
		
		void onPause(int token);
		
		void onClientDisconnected();

		void onError();
	}
}
