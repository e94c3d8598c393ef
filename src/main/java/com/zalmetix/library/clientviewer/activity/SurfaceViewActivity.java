/*
 * Adds a first-run tutorial overlay, records how the viewer was launched, and keeps the panel
 * fragment's monitor selection in step with monitor switches. For launches from a URL or widget,
 * cleanUp also disconnects the session. AdvancedSurfaceViewInterface extends the static interface
 * with chat, feedback, message, action bar, keyboard, overlay and screen-size callbacks.
 */
package com.zalmetix.library.clientviewer.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.library.clientviewer.fragment.TutorialFragment;
import com.zalmetix.library.clientviewer.util.BundleUtils;
import com.zalmetix.library.common.util.OverlayFragment;

public class SurfaceViewActivity extends AbstractSurfaceViewActivityWStateAndKeyboard
{
	/**
	 * Launch-origin codes. cleanUp compares them against mFromMode.
	 */
	public static final int FROM_APP = 0;
	public static final int FROM_URL = 1;
	public static final int FROM_WIDGET = 2;

	private int mFromMode = FROM_APP;
	private boolean isTutorialShowing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = getSharedPrefs();
		boolean tutorialOnStartup = prefs.getBoolean("tutorialOnStartup", true);

		// Runs only on a fresh start, so a recreated activity does not add a second tutorial. The
		// preference defaults to true when unset.
		if (savedInstanceState == null && tutorialOnStartup)
			showTutorial();

		// Read from the intent extras through BundleUtils after the base setup has run.
		mFromMode = BundleUtils.getIntFromBundle(getIntent().getExtras());
	}

	@Override
	protected void cleanUp()
	{
		super.cleanUp();

		// Disconnect the session when launched from a URL or widget.
		if (mFromMode == FROM_URL || mFromMode == FROM_WIDGET)
			mSession.disconnect();
	}

	public void showTutorial()
	{
		// isTutorialShowing stops a second TutorialFragment from being added while one is shown.
		if (!isTutorialShowing)
		{
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction;

			transaction = fragmentManager.beginTransaction();
			transaction.add(android.R.id.content, new TutorialFragment());

			transaction.commit();

			isTutorialShowing = true;
		}
	}

	public void hideTutorial()
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction;

		transaction = fragmentManager.beginTransaction();
		// Removes whatever fragment is found in the content container, without checking
		// isTutorialShowing.
		transaction.remove(fragmentManager.findFragmentById(android.R.id.content));

		transaction.commit();

		isTutorialShowing = false;
	}

	private SharedPreferences getSharedPrefs()
	{
		// The preference file and the key read in onCreate share the same name.
		return getSharedPreferences("tutorialOnStartup", Context.MODE_PRIVATE);
	}

	public AdvancedSurfaceViewInterface getInterface()
	{
		// Casts the static interface, so a host that attached only a BasicSurfaceViewInterface
		// gets a ClassCastException here.
		return (AdvancedSurfaceViewInterface) mInterface;
	}

	public interface AdvancedSurfaceViewInterface extends BasicSurfaceViewInterface
	{
		public void onUserExit();

		public void onShowChat(SurfaceViewActivity surfaceViewActivity, int sessionId, View.OnTouchListener onTouchListener, int actionBarHeight, int previousHeight);

		public void onSendFeedback(SurfaceViewActivity surfaceViewActivity, View.OnTouchListener onTouchListener, int actionBarHeight, int previousHeight);

		public void onSendMessage(SurfaceViewActivity surfaceViewActivity, int sessionId, View.OnTouchListener onTouchListener, int actionBarHeight, int previousHeight);

		public void styleActionBarPanel(View actionBar);

		public AbstractSurfaceViewActivityWStateAndKeyboard.OnKeyboardListenable getKeyboardListenable();

		public OverlayFragment getOverlay();

		public void onScreensizeChange(int width, int height);
	}

	public int getFromMode()
	{
		return mFromMode;
	}

	@Override
	public void switchToMonitor(int index) throws CoreMissingException
	{
		super.switchToMonitor(index);

		// The base switch runs first, then the panel is updated so its selection matches the new
		// index.
		mPanelFragment.setSelectedMonitor(index);
	}
}
