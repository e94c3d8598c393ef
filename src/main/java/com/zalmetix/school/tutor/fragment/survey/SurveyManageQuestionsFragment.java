/*
 * Lists the survey questions held by the SurveyQuestionList singleton in a one-column grid whose
 * adapter handles taps, long presses and multi-selection. Selection callbacks enable or disable
 * the modify, delete and go buttons and record the selected question's token. Each button writes
 * the token, survey type or trail code into this fragment's arguments Bundle and passes that same
 * Bundle to the next fragment through setContentFragment. Back navigation reads a trail code from
 * the Bundle, picks an ordered list of fragment class names and opens the entry just before this
 * class. Answer validation, a length-limiting text watcher and view enable helpers are kept here
 * for subclasses to reuse.
 */
package com.zalmetix.school.tutor.fragment.survey;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreQuestion;
import com.zalmetix.decatur.object.SurveyAnswerList;
import com.zalmetix.decatur.object.SurveyQuestionList;
import com.zalmetix.library.common.adapter.MultiSelectAdapter;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.adapter.clients.SurveyQuestionsEmbeddedAdapter;
import com.zalmetix.school.tutor.fragment.TutorFragment;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.utils.BundleUtils;

public class SurveyManageQuestionsFragment extends TutorFragment {

	/**
	 * This is a colour resource id, resolved through getResources().getColor in manageButton,
	 * whereas COLOR_BLACK is already an ARGB value that goes straight to setTextColor.
	 */
	protected int COLOR_GREY = R.color.grey500;
	protected int COLOR_BLACK = 0xFF000000;
	/**
	 * Marks both "nothing selected" for mSelectedToken and "no trail stored" for mTrailType; token
	 * checks elsewhere test for a value above zero rather than comparing with this constant.
	 */
	protected static final int INVALID_VALUE = -1;
	/**
	 * Token of the selected row, set by onQuestionSelected and reset by onNoQuestionSelected; the
	 * responses subclass stores answer tokens in this same field.
	 */
	protected int mSelectedToken = INVALID_VALUE;
	protected int mTrailType = INVALID_VALUE;

	/**
	 * Each trail is ordered from earlier to later screen. onBackPressed finds the running class in
	 * it and opens the entry before it, e.g. SurveyAddResponseFragment at index 3 goes back to
	 * SurveyManageResponsesFragment at index 2.
	 */
	private static final String[] MANAGE_QUESTION_TRAIL = {
		    SurveyManageQuestionsFragment.class.getCanonicalName(),
		    SurveyAddQuestionFragment.class.getCanonicalName(),
			SurveyManageResponsesFragment.class.getCanonicalName(),
			SurveyAddResponseFragment.class.getCanonicalName()
	};

	/**
	 * In this trail, back from this screen (index 1) opens SurveyStartFragment (index 0), and back
	 * from SurveyStartFragment pops the back stack.
	 */
	private static final String[] START_SURVEY_TRAIL = {
			SurveyStartFragment.class.getCanonicalName(),
			SurveyManageQuestionsFragment.class.getCanonicalName(),
			SurveyAddQuestionFragment.class.getCanonicalName(),
			SurveyManageResponsesFragment.class.getCanonicalName(),
			SurveyAddResponseFragment.class.getCanonicalName()
	};

	/**
	 * This class appears twice, but the search stops at the first match (index 0), so back from
	 * here pops the back stack. SurveyStartFragment at index 1 leads back here.
	 */
	private static final String[] SELECTED_QUESTION_TRAIL = {
			SurveyManageQuestionsFragment.class.getCanonicalName(),
			SurveyStartFragment.class.getCanonicalName(),
			SurveyManageQuestionsFragment.class.getCanonicalName(),
			SurveyAddQuestionFragment.class.getCanonicalName(),
			SurveyManageResponsesFragment.class.getCanonicalName(),
			SurveyAddResponseFragment.class.getCanonicalName()
	};

	private ImageView mAddQuestion;
	private ImageView mGo;
	private ImageView mModifyQuestion;

	private GridView mGridView;
	private SurveyQuestionsEmbeddedAdapter mQuestionsAdapter;
	private ImageView mQuestionDelete;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parentView = inflater.inflate(R.layout.fragment_survey_manage_questions, container, false);
		mGridView = parentView.findViewById(R.id.gridView);
		mAddQuestion = parentView.findViewById(R.id.addQuestion);
		mModifyQuestion = parentView.findViewById(R.id.modifyQuestion);
		mGo = parentView.findViewById(R.id.go);
		mQuestionDelete = parentView.findViewById(R.id.delete);

		// Must run after mGridView is assigned, because setAdapter sets the column count and
		// adapter on it.
		setAdapter();

		mAddQuestion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onAdd();
			}
		});

		mQuestionDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onDelete();
			}
		});

		mModifyQuestion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onModify();
			}
		});

		mGo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onGo();
			}
		});

		ImageView back = parentView.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Modify, delete and go start disabled until the adapter reports a selection; add and back
		// stay usable.
		disableView(mModifyQuestion);
		disableView(mQuestionDelete);
		disableView(mGo);

        return parentView;
    }

	@Override
	public void onResume() {
		super.onResume();

		// When the Bundle carries a question token, the matching row is reselected by simulating a
		// click. Rows are matched on question text rather than token, so the first row with equal
		// text wins.
		int questionToken = BundleUtils.getQuestionTokenFromBundle(getArguments());
		if(questionToken > 0 && mQuestionsAdapter != null)
		{
			try {
				// A CoreMissingException from building the question skips reselection and is only
				// logged.
				CoreQuestion question = new CoreQuestion(NativeService.getInstance(), questionToken);

				for(int i = 0; i < mQuestionsAdapter.getCount(); i++)
				{
					CoreQuestion tempQuestion = (CoreQuestion) mQuestionsAdapter.getItem(i);

					if(tempQuestion.getQuestionText().equals(question.getQuestionText())) {
						mGridView.performItemClick(mGridView.getChildAt(i), i, mGridView.getItemIdAtPosition(i));
						break;
					}
				}
			} catch (CoreMissingException e) {
				Log.e(e);
			}
		}

		// Read after reselection. When no trail is stored, MANAGE_QUESTIONS is written back into
		// the Bundle so later fragments opened with it use the same trail.
		mTrailType = BundleUtils.getSurveyTrailFromBundle(getArguments());

		if(mTrailType == INVALID_VALUE)
		{
			mTrailType = TRAIL_TYPE.MANAGE_QUESTIONS.getCode();
			BundleUtils.addSurveyTrailToBundle(getArguments(), TRAIL_TYPE.MANAGE_QUESTIONS.getCode());
		}

		setBackgroundUnclickable();
	}

	/**
	 * We don't want to be able to click the transparent background view
	 * behind this fragment so we just attach a callback that always returns
	 * true which consumes the click and stops it being executed
	 */
	private void setBackgroundUnclickable() {
		View background = getTutorActivity().findViewById(R.id.background);

		background.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Event consumed
				return true;
			}
		});
	}

	@Override
	public boolean isFragmentInBackStack() {
		return false;
	}

	@Override
	public boolean onBackPressed() {
		// Before onResume has run, mTrailType is still INVALID_VALUE, so this falls through to a
		// plain back stack pop.
		if(mTrailType != INVALID_VALUE)
		{
			String[] trail = null;

			if(mTrailType == TRAIL_TYPE.MANAGE_QUESTIONS.getCode())
			{
				trail = MANAGE_QUESTION_TRAIL;
			}
			else if(mTrailType == TRAIL_TYPE.START_SURVEY.getCode())
			{
				trail = START_SURVEY_TRAIL;
			}
			else if(mTrailType == TRAIL_TYPE.SELECTED_QUESTION.getCode())
			{
				trail = SELECTED_QUESTION_TRAIL;
			}
			else
			{
				// An unknown code returns false without navigating.
				Log.e(getLoggingName(), "Back functionality failed");
				return false;
			}

			for(int i = 0; i < trail.length; i++)
			{
				// getClass() yields the runtime class, so a subclass such as
				// SurveyManageResponsesFragment matches its own entry. If no entry matches,
				// nothing happens but true is still returned.
				if(getClass().getCanonicalName().equals(trail[i]))
				{
					if(i == 0)
					{
						getTutorActivity().popBackstack();
					}
					else
					{
						getTutorActivity().setContentFragment(trail[i-1], getArguments());
					}
					break;
				}
			}
			return true;
		}
		getTutorActivity().popBackstack();
		return false;
	}

	protected void setAdapter()
	{
		try
		{
			// When the singleton is null, mQuestionsAdapter stays null, and onResume's reselection
			// is skipped.
			SurveyQuestionList questionList = SurveyQuestionList.getInstance();

			if(questionList != null)
			{
				mQuestionsAdapter = new SurveyQuestionsEmbeddedAdapter(mHandler, getTutorActivity(), questionList);

				mGridView.setNumColumns(1);
				mGridView.setAdapter(mQuestionsAdapter);
				// The adapter acts as both click listener and long-click listener and reports
				// selection changes through the listener set below.
				mGridView.setOnItemClickListener(mQuestionsAdapter);
				mGridView.setOnItemLongClickListener(mQuestionsAdapter);

				mQuestionsAdapter.setOnSelectionChangedListener(new MultiSelectAdapter.OnSelectionChangedListener() {

					@Override
					public void onSomethingSelected() {
						onQuestionSelected();
					}

					@Override
					public void onNothingSelected() {
						onNoQuestionSelected();
					}

				});
			}
		}
		catch (CoreMissingException e)
		{
			Log.e(e);
		}

	}

	protected void manageButton(Button button, boolean isButtonActive) {
		button.setClickable(isButtonActive);
		if(isButtonActive)
		{
			button.setTextColor(COLOR_BLACK);
		}
		else
		{
			button.setTextColor(getResources().getColor(COLOR_GREY));
		}
	}

	protected void disableView(View view){
		view.setEnabled(false);
		// Disabled views are shown at half opacity; enableView restores full opacity.
		view.setAlpha((float) 0.5);
	}

	protected void enableView(View view){
		view.setEnabled(true);
		view.setAlpha((float) 1.0);
	}

	protected void hideKeyboard(View view){
    	InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

    /**
     * Example: "Red , Blue" splits to ["Red","Blue"] and passes. "Red,,Blue" and "Red,Blue,"
     * contain an empty part and fail, because the limit of -1 keeps trailing empties. "Red" alone
     * (1 part) or 7 parts fail the 2 to 6 range.
     */
    protected boolean isValidAnswer(String surveyAnswer) {
    	// 1. Answer must contain at least two answers
    	boolean isValid = (surveyAnswer != null && !surveyAnswer.isEmpty());
    	if(isValid)
    	{
    		// Trim surrounding whitespace and then split number of comma separated parts
    		// Answer must contain atleast 2 answers each separated by a comma
    		String[] answers = surveyAnswer.split("\\s*,\\s*", -1);
    		isValid = (answers.length >= 2 && answers.length <= 6);

    		if(isValid){
				for (int index = 0; index < answers.length; index++) {
					if (answers[index].isEmpty()) {
						isValid = false;
						break;
					}
				}
			}
    	}
    	return isValid;
    }

    /**
     * Returns false when the answer list singleton is null or when looking it up throws.
     */
    protected boolean answerExists(String answerText)
    {
    	boolean answerExists = false;
    	try {
    		SurveyAnswerList answerList = SurveyAnswerList.getInstance();

			if(answerList != null) {
				answerExists = answerList.answerExists(answerText);
			}
		} catch (CoreMissingException e) {
			Log.e(e);
		}
    	return answerExists;
    }

    private void onAdd ()
    {
    	// Clears the question token from the shared Bundle before opening
    	// SurveyAddQuestionFragment with that Bundle.
    	BundleUtils.removeQuestionTokenFromBundle(getArguments(), mSelectedToken);
		getTutorActivity().setContentFragment(SurveyAddQuestionFragment.class.getCanonicalName(), getArguments());
    }

    private void onModify ()
    {
    	// A selected token is passed on for editing; with no selection the token is removed, so
    	// the same screen opens as it does from add.
    	if(mSelectedToken > 0)
    	{
    		BundleUtils.addQuestionTokenToBundle(getArguments(), mSelectedToken);
    	}
    	else
    	{
    		BundleUtils.removeQuestionTokenFromBundle(getArguments(), mSelectedToken);
    	}
		getTutorActivity().setContentFragment(SurveyAddQuestionFragment.class.getCanonicalName(), getArguments());
    }

    private void onDelete ()
    {
    	try
    	{
			SurveyQuestionList surveyQuestionList = SurveyQuestionList.getInstance();

    		if(surveyQuestionList != null)
			{
				// Deletes every selected token in one call. Selections are cleared afterwards even
				// when the list is missing or the lookup threw.
				surveyQuestionList.deleteQuestion(mQuestionsAdapter.getSelectedTokens());
			}
		}
    	catch (CoreMissingException e)
		{
			Log.e(e);
		}
    	mQuestionsAdapter.clearSelections();
    }

	private void onGo ()
    {
    	if(mSelectedToken > 0)
    	{
    		// A single selected question is passed on and marked as an EXISTING_SURVEY.
    		BundleUtils.addQuestionTokenToBundle(getArguments(), mSelectedToken);
    		BundleUtils.addSurveyTypeToBundle(getArguments(), SurveyStartFragment.SURVEY_TYPE.EXISTING_SURVEY.getCode());
    	}
    	else
    	{
    		BundleUtils.removeQuestionTokenFromBundle(getArguments(), mSelectedToken);
    	}

    	// Switching from MANAGE_QUESTIONS to SELECTED_QUESTION makes back from SurveyStartFragment
    	// (index 1 in that trail) return here. Under START_SURVEY the trail is left unchanged.
    	if(mTrailType == TRAIL_TYPE.MANAGE_QUESTIONS.getCode())
    	{
    		BundleUtils.addSurveyTrailToBundle(getArguments(), TRAIL_TYPE.SELECTED_QUESTION.getCode());
    	}

		getTutorActivity().setContentFragment(SurveyStartFragment.class.getCanonicalName(), getArguments());
    }

	private void onQuestionSelected()
	{
		// Modify and go need exactly one selected row, while delete works for any number.
		if(mQuestionsAdapter.getSelectedTokens().size() > 1)
		{
			disableView(mModifyQuestion);
			disableView(mGo);
		}
		else
		{
			enableView(mModifyQuestion);
			enableView(mGo);
		}
		enableView(mQuestionDelete);

		// The token is taken from the row at getSelectedIndex, even when several rows are
		// selected.
		CoreQuestion selectedQuestion =
				(CoreQuestion)mQuestionsAdapter.getItem(mQuestionsAdapter.getSelectedIndex());
		mSelectedToken = selectedQuestion.getToken();
	}

	private void onNoQuestionSelected()
	{
		mSelectedToken = INVALID_VALUE;
		disableView(mModifyQuestion);
		disableView(mQuestionDelete);
		disableView(mGo);
	}

	/**
	 * Rejects any edit that makes a comma-separated part longer than
	 * SurveyAddQuestionFragment.MAX_RESPONSE_CHARACTERS by restoring the last accepted text.
	 */
	protected class AnswerTextWatcher implements TextWatcher {

	    private EditText mEditText;
	    /**
	     * Starts empty, so if the first edit is rejected, the field is cleared.
	     */
	    private String mPreviousText = "";

	    public AnswerTextWatcher(EditText editText) {
	        this.mEditText = editText;
	    }

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			String surveyAnswer = mEditText.getText().toString();
			boolean isValidLength = true;
			String[] answers = surveyAnswer.split("\\s*,\\s*", -1);
			for (int index = 0; index < answers.length; index++){
				if(answers[index].length() > SurveyAddQuestionFragment.MAX_RESPONSE_CHARACTERS ) {
					isValidLength = false;
					break;
				}
			}

			if(isValidLength){
				mPreviousText = s.toString();
			} else {
				// The replace fires afterTextChanged again with the restored text, which passes
				// the check and is stored again.
				s.replace(0, s.length(), mPreviousText);
			}
		}
	}

	/**
	 * These codes are what gets stored in the Bundle; they are 0 to 2 and so never collide with
	 * INVALID_VALUE (-1).
	 */
	protected enum TRAIL_TYPE {
		   START_SURVEY(0), MANAGE_QUESTIONS(1), SELECTED_QUESTION(2);

		   private int code;

		   private TRAIL_TYPE(int code)
		   {
		      this.code = code;
		   }

		   public int getCode()
		   { return code; }
	}
}
