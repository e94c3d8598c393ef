/*
 * Wires OK, Cancel and Back to one helper that sets the host activity's result and finishes it.
 * Every path copies the fragment's arguments into the result Intent, so the caller gets its own
 * extras back along with the result code.
 */
package com.zalmetix.school.tutor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmetix.school.tutor.R;

/**
 * Asks "Are you sure?" inside TutorDialogActivity. OK returns RESULT_OK; Cancel and Back return
 * RESULT_CANCELED, and a tap outside closes the dialog with no result, which callers also treat as
 * cancelled. The arguments come back as the result extras, so a caller gets back what it sent (the
 * register guard reads its action from them).
 */
public class ConfirmationDialogFragment extends TutorFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.dialog_confirmation, container, false);

		v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finishWithResult(Activity.RESULT_OK);
			}
		});

		v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finishWithResult(Activity.RESULT_CANCELED);
			}
		});

		return v;
	}

	@Override
	public boolean onBackPressed()
	{
		finishWithResult(Activity.RESULT_CANCELED);
		// Returning true marks Back as consumed here, after the cancelled result has been set.
		return true;
	}

	private void finishWithResult(int resultCode)
	{
		// The extras are the arguments as sent, so the caller can tell which request this result
		// answers.
		getActivity().setResult(resultCode, new Intent().putExtras(getArguments()));
		getActivity().finish();
	}
}
