/*
 * Reuses the results screen as a one-column list backed by HelpRequestList instead of a group.
 * onCreateView hides the tab bar and the manage button once the base has built the view.
 * setAdapter swaps in a StudentAdapter with a private selection, an ignored setGroup and rows in
 * the help request layout with the request text filled in. The zoom controls are hidden, since the
 * rows have a fixed one-column form.
 */
package com.zalmetix.school.tutor.fragment.helprequest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.CoreGroup;
import com.zalmetix.decatur.object.HelpRequestList;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.adapter.clients.StudentAdapter;
import com.zalmetix.school.tutor.fragment.results.ResultsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per student with an open help request, showing the request's text. The list follows
 * HelpRequestList, which the session events keep current; group tabs do not apply here.
 */
public class HelpRequestResultsFragment extends ResultsFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = super.onCreateView(inflater, container, savedInstanceState);

		// Hidden after super.onCreateView, because the base view is what holds these controls.
		root.findViewById(R.id.tabContainer).setVisibility(View.GONE);
		mManageButton.setVisibility(View.GONE);

		return root;
	}

	/**
	 * Opened over the grid, so Back returns to it.
	 */
	@Override
	public boolean isRootFragment()
	{
		return false;
	}

	@Override
	protected void setAdapter(int type)
	{
		try
		{
			setAdapter(new StudentAdapter(mHandler, getActivity(), HelpRequestList.getInstance())
			{
				private List<Integer> mSelectedTokens = new ArrayList<Integer>();

				@Override
				protected List<Integer> getModifiableSelectedTokens()
				{
					return mSelectedTokens;
				}

				// The rows stay on the help requests, whichever group the grid restores.
				@Override
				public void setGroup(CoreGroup coreGroup)
				{
				}

				@Override
				public View getView(int position, View view, ViewGroup parent)
				{
					// Inflating the help request row first makes the base adapter bind into it; a
					// recycled view already has that layout.
					if (view == null)
						view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_help_request, parent, false);
					view = super.getView(position, view, parent);

					Client client = (Client) getItem(position);
					// The message is filled in only when the position yields a client.
					if (client != null)
						((TextView) view.findViewById(R.id.helpRequestMessage)).setText(client.getHelpRequest());
					return view;
				}
			});
		}
		catch (CoreMissingException e)
		{
			// If the help request list cannot be read, no adapter is attached and the layout
			// changes below are skipped.
			Log.e(e);
			return;
		}

		// One column turns the grid into a list, so the zoom buttons have nothing to change and
		// are hidden.
		mGridView.setNumColumns(1);
		mZoomIn.setVisibility(View.GONE);
		mZoomOut.setVisibility(View.GONE);
		mZoomAuto.setVisibility(View.GONE);
		attachAdapter();
	}
}
