/*
 * Shows the session's team list and keeps it current. While the screen is resumed, a session
 * listener reposts each team change to the main-thread handler, which redraws the list. Colour
 * changes are written through the adapter, and onNext goes to the ready step for team
 * first-to-answer (type 3) or to the answer input for any other type.
 */
package com.zalmetix.school.tutor.fragment.qanda;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.QandASession;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.adapter.TeamAdapter;

/**
 * Step 4 of the team questions: the teams the core made, with their member counts. A team's colour
 * can still be changed here.
 */
public class QandAQuestion4TeamSummary extends QandAQuestion0Fragment
{
	private TeamAdapter mTeamAdapter;

	/**
	 * Members are shared out by the core after step 3, so the counts follow its team events.
	 */
	private QandASession.QandASessionListener mListener = new QandASession.QandASessionListener()
	{
		@Override
		public void onTeamChanged()
		{
			// The event may arrive off the main thread, so the redraw is posted through mHandler.
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					mTeamAdapter.notifyDataSetChanged();
				}
			});
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);

		try
		{
			// The adapter is built on the session's own team list, so its rows show the teams the
			// core made.
			mTeamAdapter = new TeamAdapter(mHandler, getActivity(), mQandASession.getTeamList());
			((ListView) v.findViewById(R.id.teamList)).setAdapter(mTeamAdapter);
		}
		catch (CoreMissingException e)
		{
			Log.e(e);
		}

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Added in onResume and removed in onPause, so no redraw is posted while the screen is
		// hidden or after it has gone.
		mQandASession.addListener(mListener);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mQandASession.removeListener(mListener);
	}

	@Override
	public void onTeamColourChange(int position, int color)
	{
		mTeamAdapter.setColour(position, color);
		mTeamAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onNext()
	{
		if (mQuestionType == 3)
			getTutorActivity().setContentFragment(QandAQuestion6ReadyFragment.class.getCanonicalName(), getArguments());
		else
			getTutorActivity().setContentFragment(QandAQuestion5InputAnswerFragment.class.getCanonicalName(), getArguments());
	}

	@Override
	protected int getViewResource()
	{
		return R.layout.fragment_qanda_question_team_summary;
	}
}
