/*
 * Inflates the tutorial layout and sets its checkbox from the stored preference. On close it saves
 * the checkbox state and asks the hosting SurfaceViewActivity to hide the tutorial.
 */
package com.zalmetix.library.clientviewer.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.zalmetix.library.advancedclientviewer.R;
import com.zalmetix.library.clientviewer.activity.SurfaceViewActivity;
import com.zalmetix.library.common.fragment.LoggingFragment;

/**
 * Full-screen viewer tutorial over the remote screen. Closing it stores whether it shows again
 * on the next start, in the preference SurfaceViewActivity reads.
 */
public class TutorialFragment extends LoggingFragment
{
	private static final String PREFERENCE = "tutorialOnStartup";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_tutorial, container, false);

		// The same string names both the preferences file and the key inside it. A missing value
		// reads as true, so the tutorial shows until it is closed with the box cleared.
		final SharedPreferences prefs = getActivity().getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		final CheckBox onStartup = view.findViewById(R.id.tutorialOnStartup);
		onStartup.setChecked(prefs.getBoolean(PREFERENCE, true));

		view.findViewById(R.id.closeTutorial).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// apply updates the preferences in memory at once and writes to disk in the
				// background. The cast requires the host to be a SurfaceViewActivity.
				prefs.edit().putBoolean(PREFERENCE, onStartup.isChecked()).apply();
				((SurfaceViewActivity) getActivity()).hideTutorial();
			}
		});

		return view;
	}
}
