/*
 * Shows a summary of a first-to-answer question before it is asked, and asks it on Next.
 * onCreateView builds the summary from the session: the question type's name, then the round
 * number and the thinking and answer time limits when they apply. onNext stores the type and
 * students only when they are new, starts the question, and opens the results screen with this
 * screen's own arguments.
 */
package com.zalmetix.school.tutor.fragment.qanda;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.school.tutor.R;

/**
 * Last step of the first-to-answer types, and the start of each of their further rounds: a summary
 * of the question, then the question is asked.
 */
public class QandAQuestion6ReadyFragment extends QandAQuestion0Fragment
{
	/**
	 * The name of each question type, indexed by the type (0 to 4).
	 */
	private static final int[] TYPE_NAMES = { R.string.firstToAnswer, R.string.enterAnAnswer, R.string.potLuck, R.string.teamFirstToAnswer, R.string.teamEnterAnAnswer };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);

		try
		{
			// A round started from the results screen may carry no type; the session knows it.
			int type = (mQuestionType >= 0) ? mQuestionType : mQandASession.getQuestionType();
			// Each extra line is added only when it applies, and a limit of 0 or less leaves its
			// line out. For example, a further round with a thinking limit of 10 and an answer
			// limit of 0 gives three lines: the type name, the round, and the thinking time.
			String summary = getResources().getString(TYPE_NAMES[type]);
			if (mIsNextRound)
				summary += "\n" + String.format(getResources().getString(R.string.roundS), String.valueOf(mQandASession.getRoundNumber()));
			if (mQandASession.getThinkingTimeLimit() > 0)
				summary += "\n" + String.format(getResources().getString(R.string.thinkingTimeDSeconds), mQandASession.getThinkingTimeLimit());
			if (mQandASession.getAnswerTimeLimit() > 0)
				summary += "\n" + String.format(getResources().getString(R.string.answerTimeDSeconds), mQandASession.getAnswerTimeLimit());
			((TextView) v.findViewById(R.id.summary)).setText(summary);
		}
		catch (CoreMissingException e)
		{
			// Without the core the summary keeps the layout's own text, and the error is only
			// logged.
			Log.e(e);
		}

		return v;
	}

	@Override
	protected void onNext() throws CoreMissingException
	{
		// A further round keeps the question's set-up.
		if (!mIsNextRound)
			mQandASession.setQuestionType(mQuestionType);
		// Team questions enrolled their students when the teams were made.
		if (!isNextRoundOrTeam())
			mQandASession.setEnrolledStudents(mSelectedClientTokens);
		mQandASession.startQuestion();

		getTutorActivity().setContentFragment(QandAResultsFragment.class.getCanonicalName(), getArguments());
	}

	@Override
	protected int getViewResource()
	{
		return R.layout.fragment_qanda_question_ready;
	}
}
