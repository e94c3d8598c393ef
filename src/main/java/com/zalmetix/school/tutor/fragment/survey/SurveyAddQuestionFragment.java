/*
 * Screen for writing a survey question and choosing how it is answered. There are three modes: a
 * custom response typed into a text field, a response picked from the predefined list in a
 * spinner, or a jump to the screen that manages custom responses. onCreateView binds the views,
 * fills the spinner from SurveyAnswerList through setAdapter, and wires the three radio buttons to
 * one listener that unchecks the other two whenever one is checked. onResume resets to custom mode
 * and, when the arguments carry a question token, loads that question. onGo validates the input,
 * then adds or modifies the question in SurveyQuestionList, writes its token into the arguments
 * and goes back.
 */
package com.zalmetix.school.tutor.fragment.survey;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreAnswer;
import com.zalmetix.decatur.object.CoreQuestion;
import com.zalmetix.decatur.object.SurveyAnswerList;
import com.zalmetix.decatur.object.SurveyQuestionList;
import com.zalmetix.library.common.util.ToastUtils;
import com.zalmetix.library.view.FieldLabel;
import com.zalmetix.library.view.LabeledEditText;
import com.zalmetix.library.view.LabeledSpinner;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.adapter.clients.SurveyAnswersAdapter;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.utils.BundleUtils;

public class SurveyAddQuestionFragment extends SurveyManageQuestionsFragment
{
	/**
	 * The input filter set in onCreateView caps the question field at this many characters, so
	 * typing past 256 is dropped rather than flagged.
	 */
	public static final int MAX_QUESTION_CHARACTERS = 256;
	public static final int MAX_RESPONSE_CHARACTERS = 40;
	
	private TextInputLayout mQuestionText;
	private LabeledSpinner mAnswers;

	/**
	 * Read from the arguments in each onResume. A value above 0 means an existing question is
	 * being edited; otherwise onGo adds a new one.
	 */
	private int mSelectedQuestionToken;
	private TextView mHeader;
	private Spinner mAnswersVal;
	private FieldLabel mValidateQuestion;
	private FieldLabel mValidateAnswer;
	private SurveyAnswersAdapter mAnswersAdapter;
	
	private RadioButton mAddCustomResponse;
	private RadioButton mSelectPredifinedResponse;
	private RadioButton mManageCustomResponses;
	
	private LabeledEditText mAnswer;
	private TextInputLayout mAnswerText;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_survey_add_question, container, false);		

		mHeader = root.findViewById(R.id.header);
		mQuestionText = root.findViewById(R.id.questionVal);
		mAnswers = root.findViewById(R.id.answers);
		mAnswersVal = root.findViewById(R.id.answersVal);
		mValidateQuestion = root.findViewById(R.id.validateQuestion);
		mValidateAnswer = root.findViewById(R.id.validateAnswer);
		
		mAddCustomResponse = root.findViewById(R.id.addACustomResponse);
		mSelectPredifinedResponse = root.findViewById(R.id.selectPredifinedResponse);
		mManageCustomResponses = root.findViewById(R.id.manageCustomResponses);
		mAnswer = root.findViewById(R.id.answer);
		mAnswerText = root.findViewById(R.id.answerVal);
		
		ImageView back = root.findViewById(R.id.back);
		ImageView go = root.findViewById(R.id.go);

		// Must run after mAnswersVal is bound, since it installs the spinner adapter. onResume
		// later walks mAnswersAdapter to find a matching predefined answer.
		setAdapter();

		InputFilter[] filters = {new InputFilter.LengthFilter(MAX_QUESTION_CHARACTERS)};
		mQuestionText.getEditText().setFilters(filters);
		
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
		
		// One listener instance serves all three buttons, so it can tell them apart by comparing
		// the changed button against the fields.
		ResponseSelectionChangeListener selection = new ResponseSelectionChangeListener();
		mAddCustomResponse.setOnCheckedChangeListener(selection);
		mSelectPredifinedResponse.setOnCheckedChangeListener(selection);
		mManageCustomResponses.setOnCheckedChangeListener(selection);
		
		// Hides the keyboard when the question field loses focus; the answer field below does the
		// same.
		mQuestionText.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus) hideKeyboard(v);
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
		
		// Resets to custom mode on every resume. The listener then unchecks the other two buttons
		// and enables only the answer field, and a loaded question with a matching predefined
		// answer switches the mode again below.
		mAddCustomResponse.setChecked(true);
		
		mSelectedQuestionToken = BundleUtils.getQuestionTokenFromBundle(getArguments());
		if (mSelectedQuestionToken > 0)
		{
			mHeader.setText(getResources().getString(R.string.modifySurvey));
			
			try
			{
				CoreQuestion question = new CoreQuestion(NativeService.getInstance(), mSelectedQuestionToken);
				
				mQuestionText.getEditText().setText(question.getQuestionText());
				
				boolean found = false;
			
				// Linear search by exact text equality, and the first match wins. For example, if
				// the question's answer equals the item at index 2, the spinner selects index 2
				// and predefined mode is checked.
				for (int i = 0; i < mAnswersAdapter.getCount(); i++)
				{
					CoreAnswer answer = (CoreAnswer)mAnswersAdapter.getItem(i);
					if (answer.getText().equals(question.getAnswerText())) 
					{
						mAnswersVal.setSelection(i);
						mSelectPredifinedResponse.setChecked(true);
						
						found = true;
						break;
					}
				}
				
				// No predefined item matched, so the stored answer goes into the custom field and
				// custom mode stays checked.
				if (!found) mAnswerText.getEditText().setText(question.getAnswerText());
			}
			catch (CoreMissingException e)
			{
				Log.e(e);
			}
		}
	}
	
	@Override
	protected void setAdapter()
	{
		try
		{
			SurveyAnswerList answers = SurveyAnswerList.getInstance();
			if (answers != null)
			{
				mAnswersAdapter = new SurveyAnswersAdapter(mHandler, getTutorActivity(), answers);
				mAnswersVal.setAdapter(mAnswersAdapter);
				// Clears any item-selected listener, so choosing a spinner entry only changes the
				// selection and triggers nothing else.
				mAnswersVal.setOnItemSelectedListener(null);	
			}
		}
		catch (CoreMissingException e)
		{
			Log.e(e);
		}
	}
	
	
	private void onGo()
	{
		// Manage mode skips all validation and hands the same arguments to the responses screen.
		if (mManageCustomResponses.isChecked())
		{
			getTutorActivity().setContentFragment(SurveyManageResponsesFragment.class.getCanonicalName(), getArguments());
		}
		else
		{
			boolean validQuestion = false;
			boolean validAnswer = false;
			
			String questionText = mQuestionText.getEditText().getText().toString();
			// Only emptiness is checked here; the length is already bounded by the input filter.
			if (questionText.isEmpty()) mValidateQuestion.setVisibility(View.VISIBLE);
			else
			{
				mValidateQuestion.setVisibility(View.GONE);
				validQuestion = true;
			}
			
			String answerText = mAnswerText.getEditText().getText().toString();
			// A predefined answer comes from the list, so only a typed custom answer goes through
			// isValidAnswer.
			if (mAddCustomResponse.isChecked()) validAnswer = isValidAnswer(answerText);
			else validAnswer = true;
			
			// Both error labels are set on every press, so an error shown earlier disappears once
			// the input is corrected.
			if (validAnswer) mValidateAnswer.setVisibility(View.GONE);
			else
			{ 
				mValidateAnswer.setVisibility(View.VISIBLE);  				
				mValidateAnswer.setText(getResources().getString(R.string.pleaseEnterBetweenTwoAndSixAnswersSeperatedByAComma));
			}
			
			if (validQuestion && validAnswer)
			{
				try
				{
					// In predefined mode the text in the custom field is ignored and replaced by
					// the selected spinner item's text.
					if (!mAddCustomResponse.isChecked()) answerText = ((CoreAnswer)mAnswersVal.getSelectedItem()).getText();
	
					// 1 for a predefined response, 0 for a custom one
					int predefined = mAddCustomResponse.isChecked() ? 0 : 1;
					
					SurveyQuestionList questions = SurveyQuestionList.getInstance();
					if (questions != null)
					{
						CoreQuestion coreQuestion;
						// With a token above 0 the existing question is modified; otherwise a new
						// one is added.
						if (mSelectedQuestionToken > 0) coreQuestion = questions.modifyQuestion(mSelectedQuestionToken, questionText, answerText, predefined);
						else coreQuestion = questions.addQuestion(questionText, answerText, predefined);
						
						// The token of the saved question is written back into this fragment's
						// argument bundle.
						BundleUtils.addQuestionTokenToBundle(getArguments(), coreQuestion.getToken());
					}
				}
				catch (CoreMissingException e)
				{
					// The question was not saved: the screen stays, with the text, and says so.
					Log.e(e);
					ToastUtils.showToast(getActivity(), R.string.anErrorOccuredIfThisErrorHappensAgainPleaseSendFeedbackOnWhatCausedTheErrorAndWeWillFixItAsSoonAsWeCanThankYou, 8000);
					return;
				}
				
				onBackPressed();
			}
		}
	}
	
	/**
	 * Keeps the three buttons mutually exclusive by hand and enables the input that matches the
	 * chosen mode. Unchecking a button fires this listener with selected false, which is ignored,
	 * so the nested setChecked calls do not recurse.
	 */
	private class ResponseSelectionChangeListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton choice, boolean selected)
		{
			if (selected)
			{
				if (choice == mAddCustomResponse)
				{
					enableView(mAnswer);
					disableView(mAnswers);
					
					mSelectPredifinedResponse.setChecked(false);
					mManageCustomResponses.setChecked(false);
				}
				
				if (choice == mSelectPredifinedResponse)
				{
					disableView(mAnswer);
					enableView(mAnswers);
					
					mAddCustomResponse.setChecked(false);
					mManageCustomResponses.setChecked(false);
				}
				
				// Both inputs are disabled because in this mode onGo navigates instead of saving.
				if (choice == mManageCustomResponses)
				{
					disableView(mAnswer);
					disableView(mAnswers);
					
					mAddCustomResponse.setChecked(false);
					mSelectPredifinedResponse.setChecked(false);
				}
			}
		}
	}
}
