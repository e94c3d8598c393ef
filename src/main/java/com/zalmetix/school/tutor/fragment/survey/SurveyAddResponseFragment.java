/*
 * Screen for typing a user-defined survey response. onResume prefills the field from an existing
 * response when the arguments carry a response token. onGo checks the text with isValidAnswer and
 * answerExists, then shows a single error label. On success it adds the response to
 * SurveyAnswerList, stores the new token in the arguments and goes back.
 */
package com.zalmetix.school.tutor.fragment.survey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.material.textfield.TextInputLayout;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreAnswer;
import com.zalmetix.decatur.object.SurveyAnswerList;
import com.zalmetix.library.common.util.ToastUtils;
import com.zalmetix.library.view.FieldLabel;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.utils.BundleUtils;

public class SurveyAddResponseFragment extends SurveyManageQuestionsFragment
{
	private TextInputLayout mAnswerText;
	private int mSelectedResponseToken;
	private FieldLabel mValidateAnswer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_survey_add_response, container, false);		

		mAnswerText = root.findViewById(R.id.responseVal);
		mValidateAnswer = root.findViewById(R.id.validateResponse);
		
		ImageView back = root.findViewById(R.id.back);
		ImageView go = root.findViewById(R.id.go);
		
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		
		go.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onGo();
			}
		});
		
		mAnswerText.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus) hideKeyboard(v);
			}
		});
		
		mAnswerText.getEditText().addTextChangedListener(new AnswerTextWatcher(mAnswerText.getEditText()));
		
		return root;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// A token above 0 means a stored response is loaded into the field; otherwise the field
		// keeps whatever it holds.
		mSelectedResponseToken = BundleUtils.getResponseTokenFromBundle(getArguments());
		
		if (mSelectedResponseToken > 0)
		{
			try
			{
				CoreAnswer answer = new CoreAnswer(NativeService.getInstance(), mSelectedResponseToken);
				mAnswerText.getEditText().setText(answer.getText());
			}
			catch (CoreMissingException e)
			{
				Log.e(e);
			}
		}
	}
	
	private void onGo()
	{
		String answerText = mAnswerText.getEditText().getText().toString();
		boolean validAnswer = isValidAnswer(answerText);
		// Both checks always run so the error label can choose its message below.
		boolean answerExists = answerExists(answerText);
		
		if (!validAnswer || answerExists)
		{
			mValidateAnswer.setVisibility(View.VISIBLE);  
			
			if (!validAnswer) mValidateAnswer.setText(getResources().getString(R.string.pleaseEnterBetweenTwoAndSixAnswersSeperatedByAComma));				
			
			// Set after the invalid-input message, so when text fails both checks, the duplicate
			// message is the one shown.
			if (answerExists) mValidateAnswer.setText(getResources().getString(R.string.theResponseAlreadyExistsInTheList));				
		}
		else
		{ 
			mValidateAnswer.setVisibility(View.GONE);
		}
		
		// The inverse of the error condition above, so saving happens exactly when no error label
		// is visible.
		if (validAnswer && !answerExists)
		{
			try
			{
				SurveyAnswerList answers = SurveyAnswerList.getInstance();
				if (answers != null)
				{
					CoreAnswer coreAnswer = answers.addUserDefinedAnswer(answerText);				
					// The new response's token is written into this fragment's argument bundle.
					BundleUtils.addResponseTokenToBundle(getArguments(), coreAnswer.getToken());
				}
			}
			catch (CoreMissingException e)
			{
				// The response was not saved: the screen stays, with the text, and says so.
				Log.e(e);
				ToastUtils.showToast(getActivity(), R.string.anErrorOccuredIfThisErrorHappensAgainPleaseSendFeedbackOnWhatCausedTheErrorAndWeWillFixItAsSoonAsWeCanThankYou, 8000);
				return;
			}
			
			// Leaves only after a valid, non-duplicate entry has been added.
			onBackPressed();
		}
	}
}
