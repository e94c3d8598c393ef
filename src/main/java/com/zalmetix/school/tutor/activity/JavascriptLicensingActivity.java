/*
 * Shows a local licensing page in a WebView and exposes a CoreModInterface bridge to its script
 * under that same name. The bridge gets the service's core, this activity, the WebView and a
 * Handler on the main looper; when no core can be had, the activity logs the error and finishes.
 */
package com.zalmetix.school.tutor.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreModInterface;
import com.zalmetix.school.tutor.service.NativeService;

/**
 * The licensing page: a WebView whose script reaches the running service's core through
 * CoreModInterface. The page closes the activity through the bridge's finish().
 */
public class JavascriptLicensingActivity extends FragmentActivity
{
	private static final String PAGE = "file:///android_asset/licensing.html";

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		setContentView(webView);

		try
		{
			// Shares the service's core, so the page sees the licence the app holds.
			CoreModInterface bridge = new CoreModInterface(NativeService.getInstance().getCoreMod(), this, webView, new Handler(Looper.getMainLooper()));
			webView.getSettings().setJavaScriptEnabled(true);
			// Added before loadUrl, because a WebView exposes added objects only to pages loaded
			// afterwards.
			webView.addJavascriptInterface(bridge, "CoreModInterface");
			webView.loadUrl(PAGE);
		}
		catch (CoreMissingException e)
		{
			Log.e(e);
			finish();
		}
	}
}
