/*
 * Shows a web page under a country-code prefix in a dialog-style layout. Tapping the send button,
 * tapping the root view or pressing back all pop the fragment off the back stack, after first
 * refreshing the previously selected menu item. While an /Overview.htm page is shown in a
 * MainNavigationActivity, menu icon 8 is highlighted on start, and the item saved in
 * mPreviousMenuItem is re-selected on stop.
 */
package com.zalmetix.school.tutor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.activity.MainNavigationActivity;
import com.zalmetix.school.tutor.service.NativeService;

/**
 * Web view renderer with a send button footer; the send button and the background close it.
 */
public class WebContainerFragment extends BasicWebContainerFragment{


	/**
	 * -1 means no menu item was saved, so onStop leaves the menu selection untouched.
	 */
	private int mPreviousMenuItem = -1;

	@Override
	protected String getURLTransformed(String url){
		// The country code is prepended as a path segment, e.g. code "de" and url "Overview.htm"
		// give "de/Overview.htm".
		String countryCode = NativeService.getCountryCode();
		return countryCode+"/"+url;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		view.findViewById(R.id.send).setOnClickListener(new View.OnClickListener(){
			public void onClick(View clickedView) {
				onBack();
			}
		});
		
		view.setOnClickListener(new View.OnClickListener(){
			public void onClick(View clickedView) {
				onBack();
			}
		});
		
		return view;
		
	}
	
	/**
	 * Refreshes the earlier menu selection before popping, and returns true so the back event
	 * counts as handled.
	 */
	public boolean onBack(){
    	getTutorActivity().refreshPreviouslySelectedMenuItem();
    	getTutorActivity().popBackstack();
		return true;
	}
	
	@Override
	public boolean onBackPressed() {
		onBack();
		return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (mUrl.endsWith("/Overview.htm") && getActivity() instanceof MainNavigationActivity){
			int previousMenuItem = getTutorActivity().getPreviouslySelectedMenuItem();
			
			// Item 8 is not saved, so opening the overview while item 8 is already selected does
			// not make onStop restore 8.
			if (previousMenuItem != 8){
				mPreviousMenuItem = previousMenuItem;
			}
			getTutorActivity().setSelectedMenuIcon(8);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if (mPreviousMenuItem != -1){
			getTutorActivity().setSelectedMenuIcon(mPreviousMenuItem);
		}
	}

	@Override
	public int getLayout() {
		return R.layout.fragment_webview_dialog;
	}

}
