/*
 * Second wizard step. onCreateView finds the three checkbox and number pairs, hides the bounce
 * pair unless the type is 0 or 3, and on a fresh view fills them from the session through show.
 * onNext reads each pair through read, writes the three values to the session and routes by type:
 * 0 goes to the ready step, 1 to the answer input, and any other type to team creation.
 */
package com.zalmetix.school.tutor.fragment.qanda;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.school.tutor.R;

/**
 * Step 2 of the question wizard: thinking time, answer time limit and, for the first-to-answer
 * types, automatic bouncing. An unticked box, or an empty or zero number, turns the option off.
 */
public class QandAQuestion2OptionsFragment extends QandAQuestion0Fragment
{
	private CheckBox mThinkingTime;
	private EditText mThinkingTimeValue;
	private CheckBox mAnswerTime;
	private EditText mAnswerTimeValue;
	private CheckBox mAutoBounce;
	private EditText mBounceCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);

		mThinkingTime = v.findViewById(R.id.thinkingTime);
		mThinkingTimeValue = v.findViewById(R.id.thinkingTimeValue);
		mAnswerTime = v.findViewById(R.id.answerTime);
		mAnswerTimeValue = v.findViewById(R.id.answerTimeValue);
		mAutoBounce = v.findViewById(R.id.autoBounce);
		mBounceCount = v.findViewById(R.id.bounceCount);

		// Only a first-to-answer question can be bounced to the next student.
		if ((mQuestionType != 0) && (mQuestionType != 3))
			v.findViewById(R.id.bounceContainer).setVisibility(View.GONE);

		// The session keeps the last question's options; they are offered again. The layout's
		// numbers stay for an option that was off.
		if ((savedInstanceState == null) && (mQandASession != null))
		{
			// Only on first creation, because after a restore the widgets bring back their own
			// state, which the session values would overwrite.
			try
			{
				show(mThinkingTime, mThinkingTimeValue, mQandASession.getThinkingTimeLimit());
				show(mAnswerTime, mAnswerTimeValue, mQandASession.getAnswerTimeLimit());
				show(mAutoBounce, mBounceCount, mQandASession.getMaximumBounceCount());
			}
			catch (CoreMissingException e)
			{
				Log.e(e);
			}
		}

		return v;
	}

	private static void show(CheckBox option, EditText value, int number)
	{
		// For example, a limit of 30 ticks the box and writes "30"; 0 or less unticks it and
		// leaves the layout's number in place.
		option.setChecked(number > 0);
		if (number > 0)
			value.setText(String.valueOf(number));
	}

	/**
	 * 0 when the option is off or its number is empty.
	 */
	private static int read(CheckBox option, EditText value)
	{
		// An empty field counts as off even when ticked, and a ticked box holding "0" yields 0,
		// which is also off.
		if ((!option.isChecked()) || (value.getText().length() == 0))
			return 0;
		return Integer.parseInt(value.getText().toString());
	}

	@Override
	protected void onNext() throws CoreMissingException
	{
		mQandASession.setThinkingTime(read(mThinkingTime, mThinkingTimeValue));
		mQandASession.setAnswerTimeLimit(read(mAnswerTime, mAnswerTimeValue));
		// Types that cannot bounce always store 0, so a hidden bounce box ticked earlier has no
		// effect.
		mQandASession.setMaximumBounceCount(((mQuestionType == 0) || (mQuestionType == 3)) ? read(mAutoBounce, mBounceCount) : 0);

		String next;
		if (mQuestionType == 0)
			next = QandAQuestion6ReadyFragment.class.getCanonicalName();
		else if (mQuestionType == 1)
			next = QandAQuestion5InputAnswerFragment.class.getCanonicalName();
		else
			next = QandAQuestion3CreateTeamFragment.class.getCanonicalName();

		getTutorActivity().setContentFragment(next, getArguments());
	}

	@Override
	protected int getViewResource()
	{
		return R.layout.fragment_qanda_question_options;
	}
}
