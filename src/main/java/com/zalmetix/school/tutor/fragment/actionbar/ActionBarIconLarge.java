/*
 * A large action bar icon with its own layout; once its view is built, it keeps the progress bar
 * and the badge text view found in that view, and ActionBarFragment uses the badge for the help
 * request count.
 */
package com.zalmetix.school.tutor.fragment.actionbar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmetix.library.actionbar.ActionBarIcon;
import com.zalmetix.school.tutor.R;

public class ActionBarIconLarge extends ActionBarIcon{

	protected ProgressBar mProgressBar;
	protected TextView mBadge;

	public ActionBarIconLarge(int drawable, String text, View.OnClickListener onClick) {
		super(drawable, text, onClick);
	}
	
	public View getView(Activity context, ViewGroup rootViewGroup) {
		// Returns mView when it is already set, so the child lookups are skipped on later calls.
		if (mView !=  null) return mView;
		View view = super.getView(context, rootViewGroup);
		mProgressBar = view.findViewById(R.id.progressBar);
		mBadge = view.findViewById(R.id.badgeIcon);
		return view;
	}
	
	public ProgressBar getProgressBar(){
		return mProgressBar;
	}
	
	public TextView getBadge(){
		return mBadge;
	}
	
	/**
	 * Keeps the label visible whatever text is passed in.
	 */
	protected void setTextVisibility(Activity context, String text) {
		mText.setVisibility(View.VISIBLE);
	}
	
	protected int getViewResource() {
		return R.layout.component_actionbar_icon_large;
	}

}
