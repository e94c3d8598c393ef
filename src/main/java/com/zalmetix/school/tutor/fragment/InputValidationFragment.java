/*
 * Builds the double-entry key dialog. onCreateView sets the title from the int argument and finds
 * the two fields and the validation label; OK checks that the first entry is non-empty and equal
 * to the second, and otherwise shows the reason and stays open. Every exit goes through
 * finishWithResult, which hides the keyboard before setting the result and finishing.
 */
package com.zalmetix.school.tutor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalmetix.library.common.util.ActivityUtils;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.utils.BundleUtils;

/**
 * Asks for a key twice, masked, inside TutorDialogActivity. The int argument picks the title: 0 for
 * the security key, 1 for the gateway key. OK returns the key as the result's string extra once it
 * is non-empty and both entries match.
 */
public class InputValidationFragment extends TutorFragment
{
	private EditText mInput;
	private EditText mConfirmInput;
	private TextView mValidation;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.dialog_input_validation, container, false);

		((TextView) v.findViewById(R.id.title)).setText(BundleUtils.getIntFromBundle(getArguments()) == 1 ? R.string.enterTheGatewayKey : R.string.enterTheSecurityKey);
		mInput = v.findViewById(R.id.input);
		mConfirmInput = v.findViewById(R.id.confirmInput);
		mValidation = v.findViewById(R.id.validation);

		v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				String text = mInput.getText().toString();

				// Only the first field is tested for blank; an empty confirmation then fails as a
				// mismatch, for example "abc" and "" show the mismatch message.
				if (text.equals(""))
				{
					mValidation.setText(R.string.fieldCannotBeBlank);
					mValidation.setVisibility(View.VISIBLE);
				}
				else if (!text.equals(mConfirmInput.getText().toString()))
				{
					mValidation.setText(R.string.theKeysDoNotMatch);
					mValidation.setVisibility(View.VISIBLE);
				}
				else
				{
					// The key is wrapped by BundleUtils.getBundleFromString, so the caller reads
					// it as the result's string extra.
					finishWithResult(Activity.RESULT_OK, new Intent().putExtras(BundleUtils.getBundleFromString(text)));
				}
			}
		});

		v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Cancel returns no data, so a cancelled result never carries a key.
				finishWithResult(Activity.RESULT_CANCELED, null);
			}
		});

		return v;
	}

	@Override
	public boolean onBackPressed()
	{
		finishWithResult(Activity.RESULT_CANCELED, null);
		return true;
	}

	private void finishWithResult(int resultCode, Intent data)
	{
		// Hidden before finishing, since one of the masked fields may still hold focus with the
		// keyboard open.
		ActivityUtils.hideKeyboard(getActivity());
		getActivity().setResult(resultCode, data);
		getActivity().finish();
	}
}
