/*
 * Multi-select list of the answer sets the tutor added, for deletion. Each call to getCount,
 * getItem or getView rescans the whole SurveyAnswerList for user-defined sets, so positions always
 * match the list as it is now. removeItems deletes the selected tokens in one call, then clears
 * the selection and redraws. Rows are CheckedTextViews, checked when their token is selected.
 */
package com.zalmetix.school.tutor.adapter.clients;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreAnswer;
import com.zalmetix.decatur.object.SurveyAnswerList;
import com.zalmetix.library.common.adapter.MultiSelectAdapter;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.adapter.SimpleSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer sets the tutor added, selected by answer token so they can be deleted. The built-in
 * sets are left out.
 */
public class SurveyAnswersUserDefinedAdapter extends MultiSelectAdapter
{
	private final SurveyAnswerList mAnswers;

	public SurveyAnswersUserDefinedAdapter(Handler handler) throws CoreMissingException
	{
		super(handler);
		// Throws from the constructor when the core is missing, so no adapter exists without a
		// list.
		mAnswers = SurveyAnswerList.getInstance();
	}

	/**
	 * Read afresh each time, so additions and deletions show at once.
	 */
	private List<Integer> getUserDefinedTokens()
	{
		// Filters the whole list: if only the answers at indexes 1 and 3 are user-defined, the
		// result holds those two tokens, at positions 0 and 1.
		List<Integer> tokens = new ArrayList<Integer>();
		try
		{
			for (int i = 0; i < mAnswers.getCount(); i++)
			{
				if (new CoreAnswer(mAnswers, mAnswers.getTokenAtIndex(i)).isUserDefined())
					tokens.add(mAnswers.getTokenAtIndex(i));
			}
		}
		catch (CoreMissingException e)
		{
			// A failure partway through returns the tokens found so far.
			Log.e(e);
		}
		return tokens;
	}

	@Override
	public int getCount()
	{
		// Rescans on every call.
		return getUserDefinedTokens().size();
	}

	@Override
	public Object getItem(int position)
	{
		// The position counts user-defined sets only, not the whole list.
		return new CoreAnswer(mAnswers, getUserDefinedTokens().get(position));
	}

	@Override
	public Integer getItemAsToken(Object item)
	{
		return ((CoreAnswer) item).getToken();
	}

	/**
	 * Deletes the selected answer sets.
	 */
	public void removeItems()
	{
		try
		{
			// All selected tokens are passed in one call.
			mAnswers.deleteAnswer(getSelectedTokens());
		}
		catch (CoreMissingException e)
		{
			Log.e(e);
		}
		// The selection is cleared even if deletion failed, so no token of a deleted set stays
		// selected.
		clearSelections();
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CoreAnswer answer = (CoreAnswer) getItem(position);
		String text = "";
		try
		{
			text = answer.getText();
		}
		catch (CoreMissingException e)
		{
			Log.e(e);
		}
		// listitem_selectable must be a CheckedTextView, because the row is cast without a check.
		CheckedTextView row = (CheckedTextView) SimpleSpinnerAdapter.getTextRow(R.layout.listitem_selectable, text, convertView, parent);
		// The check mark comes from the selection, so a reused row takes the state of the set it
		// now shows.
		row.setChecked(getSelectedTokens().contains(answer.getToken()));
		return row;
	}
}
