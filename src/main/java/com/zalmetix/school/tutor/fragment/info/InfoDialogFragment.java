/*
 * Shows a list of student entries for the tokens passed in the fragment arguments, using
 * InfoStudentAdapter over a group whose client list is built from those tokens alone. The token
 * array is read once per view creation and captured by the anonymous group, so each call to
 * getClientList wraps the same array in a new FauxCoreList. Tapping the background pops the back
 * stack, closing the screen.
 */
package com.zalmetix.school.tutor.fragment.info;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreGroup;
import com.zalmetix.decatur.object.CoreList;
import com.zalmetix.library.clientviewer.util.BundleUtils;
import com.zalmetix.library.view.LinearListView;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.adapter.clients.InfoStudentAdapter;
import com.zalmetix.school.tutor.fragment.TutorFragment;
import com.zalmetix.school.tutor.service.NativeService;

/**
 *
 * Dialog giving extra information about a device.
 *
 */
public class InfoDialogFragment extends TutorFragment {

	@Override
	public boolean isFragmentInBackStack() {
		return false;
	}

	@Override
	public String getActionBar() {
		// The action bar is named by class name rather than passed as an instance.
		return InfoActionBarFragment.class.getCanonicalName();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_info, container, false);

		LinearListView listView = (LinearListView) view
				.findViewById(R.id.listView);

		listView.setScrollContainer(false);

		final int[] tokens = BundleUtils.getIntArrayFromBundle(getArguments());

		try {
			// If NativeService.getInstance() throws while the group is being built, setAdapter is
			// never reached and the list is left without an adapter.
			listView.setAdapter(new InfoStudentAdapter(new Handler(),
					getActivity(), new CoreGroup(NativeService.getInstance(), -2) {
						@Override
						public CoreList getClientList() {
							try {
								return new FauxCoreList(NativeService.getInstance(), tokens);
							} catch (CoreMissingException e) {
								Log.e(e);
								return null;
							}
						}
			}));
		} catch (NativeService.ServiceMissingException e) {
			Log.e(e);
		}

		view.findViewById(R.id.background).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getTutorActivity().popBackstack();
					}
				});

		listView.invalidate();
		return view;
	}

	/**
	 * Presents the fixed token array as a CoreList: the count is the array length, and lookups
	 * scan it in order. For tokens {4, 9, 4}, getIndexOfToken(4) gives 0, the first match, while
	 * getIndexOfToken(7) and getTokenAtIndex(3) both give -1.
	 */
	private class FauxCoreList extends CoreList {

		private int[] tokens;

		public FauxCoreList(CoreInterfaceable coreInterfaceable, int[] tokens) throws CoreMissingException {
			super(coreInterfaceable);
			this.tokens = tokens;
		}

		@Override
		public int getCount() {
			return tokens.length;
		}

		@Override
		public int getIndexOfToken(int token) {
			for( int i = 0; i < tokens.length; i++ ) {
				if( tokens[i] == token ) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public int getTokenAtIndex(int index) {
			if (index >= 0 && index < tokens.length) {
				return tokens[index];
			}
			return -1;
		}

	}

}
