/*
 * Behaves like BasicSurfaceViewActivity, but once the base setup finishes the window is switched
 * to fullscreen.
 */
package com.zalmetix.library.clientviewer.activity;

import android.os.Bundle;
import android.view.WindowManager;

public class ShowSurfaceViewActivity extends BasicSurfaceViewActivity
{
	@Override
	protected void onCreateView(Bundle bundle)
	{
		super.onCreateView(bundle);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
