/*
 * Loads a bundled asset page into the layout's WebView. onCreateView inflates the subclass layout,
 * reads the string argument, passes it through getURLTransformed, keeps the result in mUrl and
 * loads it below the assets root.
 */
package com.zalmetix.school.tutor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.utils.BundleUtils;

/**
 * Shows one of the help pages bundled in the assets. The page name comes as the string argument;
 * subclasses choose the layout and may turn the name into an asset path.
 */
public abstract class BasicWebContainerFragment extends TutorFragment
{
	/**
	 * The page as loaded, after getURLTransformed (for example "en/Overview.htm").
	 */
	protected String mUrl;

	/**
	 * Returns the page name unchanged.
	 */
	protected String getURLTransformed(String url)
	{
		return url;
	}

	/**
	 * The layout must hold R.id.webView.
	 */
	public abstract int getLayout();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(getLayout(), container, false);

		// The transform runs before loading, so an override can add a folder such as a language
		// prefix; mUrl stays null until the view is created.
		mUrl = getURLTransformed(BundleUtils.getStringFromBundle(getArguments()));

		WebView webView = view.findViewById(R.id.webView);
		// Links between the help pages open in this view rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		// mUrl is appended as a path below the assets folder.
		webView.loadUrl("file:///android_asset/" + mUrl);

		return view;
	}
}
