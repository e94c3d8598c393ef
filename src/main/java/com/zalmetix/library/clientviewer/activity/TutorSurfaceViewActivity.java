/*
 * Tutor-mode viewer. The CoreView is created with isShow false, the panel shows tutor options, the
 * cursor is hidden, no tutorial appears and view-interacting setup is skipped.
 */
package com.zalmetix.library.clientviewer.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.exceptions.CoreViewMissingException;
import com.zalmetix.library.clientviewer.view.CoreSurfaceView;

public class TutorSurfaceViewActivity extends SurfaceViewActivity
{
	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		
		mPanelFragment.setTutorOptions(true);
		mCursorView.setVisibility(View.GONE);		
	}

	@Override
	protected boolean isShow()
	{
		return false;
	}

	@Override
	public void showTutorial()
	{
	}

	@Override
	public void onBackPressed()
	{
		this.finish();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Every key event is consumed. Back calls onBackPressed for each event with that key code,
		// press and release alike.
		if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			onBackPressed();
		}
		
		return true;
	}
	
	@Override
	protected void performViewInteractingSetup() throws CoreViewMissingException, CoreMissingException
	{
		// do nothing.
	}
	
	@Override
	protected void onSurfaceCreated(CoreSurfaceView surfaceView)
	{
		super.onSurfaceCreated(surfaceView);

		surfaceView.setOnTouchListener(this);
	}	
}
