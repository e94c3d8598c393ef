/*
 * Adapts a SurveyQuestionList to spinner rows. getItem wraps the token at a position in a
 * CoreQuestion over the backing list, and getView draws that question's text in the platform
 * dropdown row through SimpleSpinnerAdapter.getTextRow. Subclasses share getQuestionText, so a
 * question that cannot be read still gives a row, with empty text, rather than an exception.
 */
package com.zalmetix.school.tutor.adapter.clients;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreQuestion;
import com.zalmetix.decatur.object.SurveyQuestionList;
import com.zalmetix.school.tutor.adapter.CoreListAdapter;
import com.zalmetix.school.tutor.adapter.SimpleSpinnerAdapter;

/**
 * The saved survey questions, each shown by its text; a spinner's adapter.
 */
public class SurveyQuestionsAdapter extends CoreListAdapter
{
	public SurveyQuestionsAdapter(Handler handler, FragmentActivity activity, SurveyQuestionList list)
	{
		super(handler, activity, list);
	}

	@Override
	public Object getItem(int position)
	{
		// A new wrapper is made on every call from the token at that position.
		return new CoreQuestion(mBackingList, mBackingList.getTokenAtIndex(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return SimpleSpinnerAdapter.getTextRow(android.R.layout.simple_spinner_dropdown_item, getQuestionText(position), convertView, parent);
	}

	/**
	 * "" when the question cannot be read.
	 */
	protected String getQuestionText(int position)
	{
		try
		{
			return ((CoreQuestion) getItem(position)).getQuestionText();
		}
		catch (CoreMissingException e)
		{
			// The failure is logged and the row shows blank, so one unreadable question does not
			// break the whole spinner.
			Log.e(e);
			return "";
		}
	}
}
