/*
 * Builds the action bar for the student info screen: a large info icon that pops the back stack,
 * and a help requests icon that opens the help request results screen with an empty bundle. The
 * info icon is checked once the view is created, marking it as current.
 */
package com.zalmetix.school.tutor.fragment.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.fragment.actionbar.ActionBarFragment;
import com.zalmetix.school.tutor.fragment.actionbar.ActionBarIconLarge;
import com.zalmetix.school.tutor.fragment.helprequest.HelpRequestResultsFragment;

/**
 * The {@link ActionBarFragment} for
 * {@link StudentInfoFragment}
 */
public class StudentInfoActionBarFragment extends ActionBarFragment {
	@Override
	protected void onCreateActionBarIcons() {
		// Base icons come first, so these assignments are the values kept in mInfoIcon and
		// mHelpRequests.
		super.onCreateActionBarIcons();

		mInfoIcon = new ActionBarIconLarge(
				R.drawable.ic_student_info,
				getResources().getString(R.string.info),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getTutorActivity().popBackstack();
					}
				});

		mHelpRequests = new ActionBarIconLarge(
				R.drawable.ic_helprequest,
				getResources().getString(R.string.helpRequests),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getTutorActivity().setContentFragment(
								HelpRequestResultsFragment.class
										.getCanonicalName(), new Bundle());
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view =  super.onCreateView(inflater, container, savedInstanceState);
		// Needs mInfoIcon to have been created by onCreateActionBarIcons before this line runs.
		mInfoIcon.getCheckable().setChecked(true);
                return view;
	}
}
