/*
 * Spinner adapter over a SurveyAnswerList passed in from outside. Each row is a CoreAnswer's text,
 * built through SimpleSpinnerAdapter.getTextRow. Tracking changes to the list is inherited from
 * CoreListAdapter.
 */
package com.zalmetix.school.tutor.adapter.clients;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreAnswer;
import com.zalmetix.decatur.object.SurveyAnswerList;
import com.zalmetix.school.tutor.adapter.CoreListAdapter;
import com.zalmetix.school.tutor.adapter.SimpleSpinnerAdapter;

/**
 * The saved answer sets, each shown by its answers; a spinner's adapter.
 */
public class SurveyAnswersAdapter extends CoreListAdapter
{
	public SurveyAnswersAdapter(Handler handler, FragmentActivity activity, SurveyAnswerList list)
	{
		super(handler, activity, list);
	}

	@Override
	public Object getItem(int position)
	{
		// Position maps to a token through the list. Each call wraps that token in a new
		// CoreAnswer.
		return new CoreAnswer(mBackingList, mBackingList.getTokenAtIndex(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A row whose answers cannot be read shows empty text instead of failing.
		String text = "";
		try
		{
			text = ((CoreAnswer) getItem(position)).getText();
		}
		catch (CoreMissingException e)
		{
			Log.e(e);
		}
		// The drop-down row layout is used for both the closed spinner and its list.
		return SimpleSpinnerAdapter.getTextRow(android.R.layout.simple_spinner_dropdown_item, text, convertView, parent);
	}
}
