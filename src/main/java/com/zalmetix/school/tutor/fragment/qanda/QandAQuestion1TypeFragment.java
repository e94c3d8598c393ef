/*
 * First wizard step. onCreateView restores the radio check from mQuestionType, and onNext maps the
 * checked button back to a type index through TYPE_BUTTONS, stores it in the arguments bundle and
 * routes to the next step. The same bundle is passed on, carrying the type forward.
 */
package com.zalmetix.school.tutor.fragment.qanda;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.utils.BundleUtils;

/**
 * Step 1 of the question wizard: the question type. Pot luck goes straight to its own settings;
 * every other type goes on to the timing options.
 */
public class QandAQuestion1TypeFragment extends QandAQuestion0Fragment
{
	/**
	 * The radio button of each question type, indexed by the type (0 to 4).
	 */
	private static final int[] TYPE_BUTTONS = { R.id.firstToAnswer, R.id.enterAnswer, R.id.potLuck, R.id.teamFirstToAnswer, R.id.teamEnterAnswer };

	private RadioGroup mTypes;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);

		mTypes = v.findViewById(R.id.questionType);
		// Coming back to this step keeps the type chosen before.
		if (mQuestionType >= 0)
			mTypes.check(TYPE_BUTTONS[mQuestionType]);

		return v;
	}

	@Override
	protected void onNext()
	{
		// With no button checked, getCheckedRadioButtonId returns -1 and matches nothing, so the
		// type stays 0, the first-to-answer button's index.
		int type = 0;
		// For example, a checked pot luck button matches index 2, so type 2 is stored.
		for (int i = 0; i < TYPE_BUTTONS.length; i++)
		{
			if (TYPE_BUTTONS[i] == mTypes.getCheckedRadioButtonId())
				type = i;
		}

		BundleUtils.addQuestionTypeToBundle(getArguments(), type);

		// Type 2 is pot luck by the order of TYPE_BUTTONS, and it skips the options step.
		if (type == 2)
			getTutorActivity().setContentFragment(QandAQuestionPotLuck.class.getCanonicalName(), getArguments());
		else
			getTutorActivity().setContentFragment(QandAQuestion2OptionsFragment.class.getCanonicalName(), getArguments());
	}

	/**
	 * The first step always leaves the wizard, also before a type is stored (the base does not
	 * consume Back while the type is -1).
	 */
	@Override
	public boolean onBackPressed()
	{
		getTutorActivity().popBackstack();
		return true;
	}

	@Override
	protected int getViewResource()
	{
		return R.layout.fragment_qanda_question_type;
	}
}
