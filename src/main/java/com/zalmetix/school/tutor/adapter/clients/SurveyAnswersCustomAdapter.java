/*
 * Spinner adapter of answer choices for a new survey. It copies every saved set from
 * SurveyAnswerList into a list when it is built, then appends an entry for typed answers. Because
 * of that copy, sets saved later do not appear until a new adapter is made. Rows show each set's
 * text, and the typed-answers entry shows a label from resources.
 */
package com.zalmetix.school.tutor.adapter.clients;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.object.CoreAnswer;
import com.zalmetix.decatur.object.SurveyAnswerList;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.adapter.SimpleSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer choices of a new survey: every saved answer set, then an entry (token -100) for
 * answers the tutor types in.
 */
public class SurveyAnswersCustomAdapter extends BaseAdapter
{
	/**
	 * Marks the typed-answers entry. It is compared in getView to pick the label.
	 */
	private static final int CUSTOM_TOKEN = -100;

	private final List<CustomAnswer> mAnswers = new ArrayList<CustomAnswer>();

	/**
	 * Throws if the core is missing, so no half-built adapter is returned.
	 */
	public SurveyAnswersCustomAdapter() throws CoreMissingException
	{
		SurveyAnswerList answers = SurveyAnswerList.getInstance();
		for (int i = 0; i < answers.getCount(); i++)
		{
			CoreAnswer answer = new CoreAnswer(answers, answers.getTokenAtIndex(i));
			// Token and text are read now and copied, so later edits to the set do not reach this
			// adapter.
			mAnswers.add(new CustomAnswer(answer.getToken(), answer.getText(), 1));
		}
		// Always last: with three saved sets, the typed-answers entry is at position 3.
		mAnswers.add(new CustomAnswer(CUSTOM_TOKEN, "", 0));
	}

	@Override
	public int getCount()
	{
		return mAnswers.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mAnswers.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CustomAnswer answer = mAnswers.get(position);
		// The stored text of the typed-answers entry is empty, so its label comes from resources.
		String text = (answer.getToken() == CUSTOM_TOKEN) ? parent.getContext().getString(R.string.customAnswers) : answer.getText();
		return SimpleSpinnerAdapter.getTextRow(android.R.layout.simple_spinner_dropdown_item, text, convertView, parent);
	}

	/**
	 * An answer choice. Type 1 is a saved answer set, type 0 the answers typed in.
	 */
	public static class CustomAnswer
	{
		private final int mToken;
		private final String mText;
		private final int mType;

		CustomAnswer(int token, String text, int type)
		{
			mToken = token;
			mText = text;
			mType = type;
		}

		public int getToken()
		{
			return mToken;
		}

		public String getText()
		{
			return mText;
		}

		public int getType()
		{
			return mType;
		}
	}
}
