/*
 * Fills the info layout with the device IP address, room name and tutor name from NativeService,
 * and keeps the activity's menu highlight in step. While the screen is shown the info item is
 * selected, and on stop the item selected before it is restored. Tapping the background or
 * pressing back refreshes the previously selected item before leaving.
 */
package com.zalmetix.school.tutor.fragment.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.fragment.TutorFragment;
import com.zalmetix.school.tutor.service.NativeService;

/**
 * 
 * Dialog giving extra information about the Room and Tutor.
 * 
 */
public class InfoFragment extends TutorFragment {
	/**
	 * Static, so the saved item outlives each fragment instance; -1 means nothing has been saved
	 * and makes onStop skip the restore.
	 */
	private static int mPreviousMenuItem = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_info, container, false);

		// Set up the views.
		TextView ip = view.findViewById(R.id.ip);
		TextView room = view.findViewById(R.id.room);
		TextView tutor = view.findViewById(R.id.tutor);

		// The values are set in order, so an exception from the room or tutor lookup leaves the
		// later fields unset.
		try {
			ip.setText(NativeService.getIPAddress(true));
			room.setText(NativeService.getRoom().getName());
			tutor.setText(NativeService.getTutor().getTutorName());
		} catch (NativeService.ServiceMissingException e) {
			Log.e(e);
		} catch (CoreMissingException e) {
			Log.e(e);
		}

		view.findViewById(R.id.background).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getTutorActivity().refreshPreviouslySelectedMenuItem();
						getTutorActivity().popBackstack();
					}
				});

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		int previousMenuItem = getTutorActivity()
				.getPreviouslySelectedMenuItem();

		// 7 is the info menu item
		if (previousMenuItem != 7) {
			// Skipping 7 stops a reopened info screen from saving itself as the item to return to.
			mPreviousMenuItem = previousMenuItem;
		}

		getTutorActivity().setSelectedMenuIcon(7);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mPreviousMenuItem != -1) {
			getTutorActivity().setSelectedMenuIcon(mPreviousMenuItem);
		}
	}

	@Override
	public boolean onBackPressed() {
		getTutorActivity().refreshPreviouslySelectedMenuItem();
		return super.onBackPressed();
	}

	@Override
	public boolean isFragmentInBackStack() {
		return false;
	}
}
