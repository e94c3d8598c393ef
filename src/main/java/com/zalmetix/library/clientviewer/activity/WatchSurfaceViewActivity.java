/*
 * Watch-only viewer: the CoreView is created with isShow false, and back finishes the activity.
 */
package com.zalmetix.library.clientviewer.activity;

public class WatchSurfaceViewActivity extends BasicSurfaceViewActivity
{
	@Override
	protected boolean isShow()
	{
		return false;
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
	}
}
