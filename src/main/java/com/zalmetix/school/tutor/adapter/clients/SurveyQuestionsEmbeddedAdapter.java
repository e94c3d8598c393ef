/*
 * Makes the survey question rows checkable. getItemAsToken maps an item to its question token for
 * the base selection, and getView inflates a CheckedTextView row whose check mark follows whether
 * the token at that position is in getSelectedTokens().
 */
package com.zalmetix.school.tutor.adapter.clients;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.fragment.app.FragmentActivity;

import com.zalmetix.decatur.object.CoreQuestion;
import com.zalmetix.decatur.object.SurveyQuestionList;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.adapter.SimpleSpinnerAdapter;

/**
 * The saved survey questions as a list whose rows are selected by question token, so the
 * selection can be deleted from the list.
 */
public class SurveyQuestionsEmbeddedAdapter extends SurveyQuestionsAdapter
{
	public SurveyQuestionsEmbeddedAdapter(Handler handler, FragmentActivity activity, SurveyQuestionList list)
	{
		super(handler, activity, list);
	}

	@Override
	public Integer getItemAsToken(Object item)
	{
		return ((CoreQuestion) item).getToken();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CheckedTextView row = (CheckedTextView) SimpleSpinnerAdapter.getTextRow(R.layout.listitem_selectable, getQuestionText(position), convertView, parent);
		// Set on every bind, both ways, because a recycled row may still carry the check state of
		// the position it showed before.
		row.setChecked(getSelectedTokens().contains(mBackingList.getTokenAtIndex(position)));
		return row;
	}
}
