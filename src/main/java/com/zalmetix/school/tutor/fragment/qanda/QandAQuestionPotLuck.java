/*
 * Reads the pot luck settings on Next and stores them with the question type and students in the
 * Q&A session. It then starts the question and opens the results screen with the same arguments.
 */
package com.zalmetix.school.tutor.fragment.qanda;

import android.widget.CheckBox;
import android.widget.EditText;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.school.tutor.R;

/**
 * Last step of a pot luck question: how many students the core picks at random, and whether a
 * student may be picked again. The picks then show on the results screen.
 */
public class QandAQuestionPotLuck extends QandAQuestion0Fragment
{
	@Override
	protected void onNext() throws CoreMissingException
	{
		// The count is read as typed. For example, 3 gives three picks, while an empty field, 0 or
		// a negative number all give 1 through Math.max.
		String count = ((EditText) getView().findViewById(R.id.randomSelectCount)).getText().toString();

		// The type is stored on every round here, unlike the answer and ready steps. The students
		// are stored only when isNextRoundOrTeam is false.
		mQandASession.setQuestionType(mQuestionType);
		if (!isNextRoundOrTeam())
			mQandASession.setEnrolledStudents(mSelectedClientTokens);
		// An empty or zero count picks one student.
		mQandASession.setRandomSelectCount(count.equals("") ? 1 : Math.max(1, Integer.parseInt(count)));
		mQandASession.setOnlySelectOnce(((CheckBox) getView().findViewById(R.id.onlySelectOnce)).isChecked());
		mQandASession.startQuestion();

		getTutorActivity().setContentFragment(QandAResultsFragment.class.getCanonicalName(), getArguments());
	}

	@Override
	protected int getViewResource()
	{
		return R.layout.fragment_qanda_question_pot_luck;
	}
}
