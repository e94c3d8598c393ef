/*
 * Collects the correct answer for a typed-answer question and, once one is given, hands the
 * question's set-up to the Q&A session and moves to the results screen. The round flag, question
 * type and selected tokens used here are fields of the base fragment, and getViewResource names
 * this screen's layout for it. onNext stores the type and students only when they are new, then
 * stores the answer, and calls startQuestion before the screen changes.
 */
package com.zalmetix.school.tutor.fragment.qanda;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.common.util.ActivityUtils;
import com.zalmetix.school.tutor.R;

/**
 * Last step of the enter-answer types, and the start of each of their further rounds: the correct
 * answer, then the question is asked.
 */
public class QandAQuestion5InputAnswerFragment extends QandAQuestion0Fragment
{
	private EditText mAnswer;
	private View mAnswerValidation;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);

		mAnswer = v.findViewById(R.id.answer);
		mAnswerValidation = v.findViewById(R.id.answerValidation);

		// On a further round the heading shows the round number instead of its layout text. If the
		// core is missing, only that heading is lost, and the error is logged.
		if (mIsNextRound)
		{
			try
			{
				((TextView) v.findViewById(R.id.heading)).setText(String.format(getResources().getString(R.string.roundS), String.valueOf(mQandASession.getRoundNumber())));
			}
			catch (CoreMissingException e)
			{
				Log.e(e);
			}
		}

		return v;
	}

	@Override
	protected void onNext() throws CoreMissingException
	{
		String answer = mAnswer.getText().toString().trim();
		// The text is trimmed first, so input made only of spaces counts as empty. The validation
		// message then shows and nothing reaches the session.
		if (answer.equals(""))
		{
			mAnswerValidation.setVisibility(View.VISIBLE);
			return;
		}

		// A further round keeps the question's set-up; only the answer is new.
		if (!mIsNextRound)
			mQandASession.setQuestionType(mQuestionType);
		// Team questions enrolled their students when the teams were made.
		if (!isNextRoundOrTeam())
			mQandASession.setEnrolledStudents(mSelectedClientTokens);
		// startQuestion runs only after the type, students and answer are stored, so the question
		// starts with all of them in place.
		mQandASession.setAnswer(answer);
		mQandASession.startQuestion();

		ActivityUtils.hideKeyboard(getActivity());
		getTutorActivity().setContentFragment(QandAResultsFragment.class.getCanonicalName(), getArguments());
	}

	@Override
	protected int getViewResource()
	{
		return R.layout.fragment_qanda_question_input_answer;
	}
}
