/*
 * Lets a tutor send a survey to chosen students or to a group in one of three modes: a quick
 * one-off question with answers, a hand-off to a screen that builds a new survey, or one of the
 * predefined questions. onCreateView wires the views and restores earlier text, mode and spinner
 * selections from the fragment arguments. It then loads the targets and group from tokens and
 * writes a header, closing the screen at once when neither is given. SurveySelectionChangeListener
 * keeps the three mode buttons exclusive and enables only the inputs that fit the chosen mode.
 * onGo validates and sends through the native survey object, or writes the screen state into the
 * same arguments bundle and moves on to SurveyManageQuestionsFragment.
 */
package com.zalmetix.school.tutor.fragment.survey;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.CoreAnswer;
import com.zalmetix.decatur.object.CoreGroup;
import com.zalmetix.decatur.object.CoreQuestion;
import com.zalmetix.decatur.object.CoreSurvey;
import com.zalmetix.decatur.object.SurveyAnswerList;
import com.zalmetix.decatur.object.SurveyQuestionList;
import com.zalmetix.library.common.util.ToastUtils;
import com.zalmetix.library.view.FieldLabel;
import com.zalmetix.library.view.LabeledEditText;
import com.zalmetix.library.view.LabeledRadioButton;
import com.zalmetix.library.view.LabeledSpinner;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.adapter.clients.SurveyAnswersCustomAdapter;
import com.zalmetix.school.tutor.adapter.clients.SurveyQuestionsAdapter;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.utils.BundleUtils;

import java.util.ArrayList;
import java.util.List;

public class SurveyStartFragment extends SurveyManageQuestionsFragment {

    /**
     * mQuestionsAdapter is set only by setAdapter, which runs only when predefined questions
     * exist, so code that uses it checks for null first.
     */
    private SurveyQuestionsAdapter mQuestionsAdapter;
    private SurveyAnswersCustomAdapter mAnswersAdapter;

    /**
     * These codes are written into the arguments bundle before the hand-off to the
     * question-management screen, and onCreateView reads them back to re-check the matching mode
     * button.
     */
    enum SURVEY_TYPE
    {
        QUICK_SURVEY(0),
        CREATE_SURVEY(1),
        EXISTING_SURVEY(2);

        private int code;

        SURVEY_TYPE(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return this.code;
        }
    }

    /**
     * The Labeled* fields are the rows that are enabled, disabled, shown or hidden, while the
     * TextInputLayout and Spinner fields hold the actual text, adapters and selections.
     */
    private LabeledEditText mQuestion;
    private TextInputLayout mQuestionText;
    private LabeledEditText mAnswer;
    private TextInputLayout mAnswerText;
    private LabeledSpinner mAnswers, mQuestions;
    private Spinner mAnswersVal, mQuestionsVal;
    private FieldLabel mValidateQuestion, mValidateAnswer;

    /**
     * Only one of these three buttons should be checked, and SurveySelectionChangeListener keeps
     * that rule in code.
     */
    private RadioButton mQuickSurveyVal, mCreateNewSurveyVal, mPickSurveyVal;
    private LabeledRadioButton mPickSurvey;

    private ImageView mGo;

    private CoreGroup mSelectedGroup;
    /**
     * Filled from the client tokens in the arguments during onCreateView, and filled from the
     * group's clients in onGo if it is still empty then.
     */
    private List<Client> mTargets = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_survey_start, container, false);

        mQuestion = view.findViewById(R.id.question);
        mQuestionText = view.findViewById(R.id.questionVal);
        mAnswer = view.findViewById(R.id.answer);
        mAnswerText = view.findViewById(R.id.answerVal);
        mAnswers = view.findViewById(R.id.answers);
        mAnswersVal = view.findViewById(R.id.answersVal);
        mQuestions = view.findViewById(R.id.predifinedQuestions);
        mQuestionsVal = view.findViewById(R.id.predifinedQuestionsVal);
        mValidateQuestion = view.findViewById(R.id.validateQuestion);
        mValidateAnswer = view.findViewById(R.id.validateAnswer);

        mQuickSurveyVal = view.findViewById(R.id.quickSurveyVal);
        mCreateNewSurveyVal = view.findViewById(R.id.createNewSurveyVal);
        mPickSurveyVal = view.findViewById(R.id.pickSurveyVal);
        mPickSurvey = view.findViewById(R.id.pickSurvey);

        mGo = view.findViewById(R.id.go);
        mGo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onGo();
            }
        });

        ImageView back = view.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // One listener instance serves all three buttons and tells them apart by the view it is
        // passed.
        SurveySelectionChangeListener changeListener = new SurveySelectionChangeListener();
        mQuickSurveyVal.setOnCheckedChangeListener(changeListener);
        mCreateNewSurveyVal.setOnCheckedChangeListener(changeListener);
        mPickSurveyVal.setOnCheckedChangeListener(changeListener);

        // The length cap comes from SurveyAddQuestionFragment.MAX_QUESTION_CHARACTERS, and the
        // filter is installed before the bundle text is set below, so restored text longer than
        // the cap is cut as well.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(SurveyAddQuestionFragment.MAX_QUESTION_CHARACTERS);
        mQuestionText.getEditText().setFilters(filterArray);


        // Both text fields hide the keyboard through the inherited hideKeyboard when they lose
        // focus.
        mQuestionText.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    hideKeyboard(v);
                }
            }
        });

        mAnswerText.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    hideKeyboard(v);
                }
            }
        });

        mAnswerText.getEditText().addTextChangedListener(new SurveyManageQuestionsFragment.AnswerTextWatcher(mAnswerText.getEditText()));

        //Get data from bundle if it exists
        mQuickSurveyVal.setChecked(true);
        // Quick survey is checked just above as the default, so the listener has already set the
        // quick-mode enabled state before any bundle value overrides it.
        mQuestionText.getEditText().setText(BundleUtils.getSurveyQuestionTextFromBundle(getArguments()));
        mAnswerText.getEditText().setText(BundleUtils.getSurveyAnswerTextFromBundle(getArguments()));
        int surveyType = BundleUtils.getSurveyTypeFromBundle(getArguments());
        // A stored QUICK_SURVEY code of 0 fails the > 0 test and skips this chain, but quick
        // survey is already checked as the default, so the result is the same.
        if (surveyType > 0)
        {
            if (surveyType == SURVEY_TYPE.QUICK_SURVEY.getCode())
            {
                mQuickSurveyVal.setChecked(true);
            } else if (surveyType == SURVEY_TYPE.CREATE_SURVEY.getCode())
            {
                mCreateNewSurveyVal.setChecked(true);
            } else if (surveyType == SURVEY_TYPE.EXISTING_SURVEY.getCode())
            {
                mPickSurveyVal.setChecked(true);
            }
        }
        int questionToken = BundleUtils.getQuestionTokenFromBundle(getArguments());
        if (questionToken > 0)
        {
            if (mQuestionsAdapter != null)
            {
                try
                {
                    CoreQuestion question = new CoreQuestion(NativeService.getInstance(), questionToken);
                    for (int i = 0; i < mQuestionsAdapter.getCount(); i++)
                    {
                        CoreQuestion item = (CoreQuestion) mQuestionsAdapter.getItem(i);
                        if (item.getQuestionText().equals(question.getQuestionText()))
                        {
                            mQuestionsVal.setSelection(i);
                            break;
                        }
                    }
                } catch (CoreMissingException e)
                {
                    Log.e(e);
                }
            }
        }

        // One try covers every token lookup, so a CoreMissingException here skips everything after
        // it in the block, including the answers adapter and its listener.
        try
        {
            //Get selectedClients
            int[] selectedClientTokens = BundleUtils.getIntArrayFromBundle(getArguments());
            // A null array means no students were chosen; the group token below is then the other
            // way to get targets.
            if(selectedClientTokens != null)
            {
                for(int clientToken : selectedClientTokens)
                {
                    mTargets.add(new Client(NativeService.getInstance(), clientToken));
                }
            }

            //Get selected Group
            int groupToken = BundleUtils.getIntFromBundle(getArguments());
            if(groupToken > 0)
            {
                mSelectedGroup = new CoreGroup(NativeService.getInstance(), groupToken);
            }

            //Get pre-defined questions if available
            SurveyQuestionList questions = SurveyQuestionList.getInstance();
            // The pick-survey option and the predefined spinner are shown only when the shared
            // question list has entries; otherwise their visibility is left as the layout sets it.
            if (questions != null && questions.getCount() > 0)
            {
                mPickSurvey.setVisibility(View.VISIBLE);
                mQuestions.setVisibility(View.VISIBLE);
                setAdapter();
            }

            // The token is read again here because mQuestionsAdapter can exist by now, after
            // setAdapter has run above.
            questionToken = BundleUtils.getQuestionTokenFromBundle(getArguments());
            if (questionToken > 0)
            {
                if (mQuestionsAdapter != null)
                {
                    CoreQuestion question = new CoreQuestion(NativeService.getInstance(), questionToken);
                    // The match is by question text, not by token, and the first entry with equal
                    // text is selected.
                    for (int i = 0; i < mQuestionsAdapter.getCount(); i++)
                    {
                        CoreQuestion item = (CoreQuestion) mQuestionsAdapter.getItem(i);
                        if (item.getQuestionText().equals(question.getQuestionText()))
                        {
                            mQuestionsVal.setSelection(i);
                            break;
                        }
                    }
                }
            }

            //Get possible answers
            mAnswersAdapter = new SurveyAnswersCustomAdapter();
            mAnswersVal.setAdapter(mAnswersAdapter);

            int answerToken = BundleUtils.getSurveyAnswerTokenFromBundle(getArguments());
            // -100 is the token of the custom-answer entry, so it is accepted here even though it
            // is not positive, and the custom choice is restored too.
            if (answerToken > 0 || answerToken == -100)
            {
                if (mAnswersAdapter != null)
                {
                    CoreAnswer answer = new CoreAnswer(NativeService.getInstance(), answerToken);
                    for (int i = 0; i < mAnswersAdapter.getCount(); i++)
                    {
                        SurveyAnswersCustomAdapter.CustomAnswer item = ((SurveyAnswersCustomAdapter.CustomAnswer) mAnswersAdapter.getItem(i));
                        if (item.getToken() == answer.getToken())
                        {
                            mAnswersVal.setSelection(i);
                            break;
                        }
                    }
                }
            }

            // Choosing the entry with token -100 shows the free-text answer row and any other
            // choice hides it; onGo reads that row's visibility to decide whether typed answers
            // are used.
            mAnswersVal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    SurveyAnswersCustomAdapter.CustomAnswer answer = (SurveyAnswersCustomAdapter.CustomAnswer) parent.getItemAtPosition(position);
                    if (answer.getToken() == -100)
                    {
                        mAnswer.setVisibility(View.VISIBLE);
                    } else
                    {
                        mAnswer.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
        }
        catch(CoreMissingException e)
        {
            Log.e(e);
        }

        TextView surveyHeader = view.findViewById(R.id.surveyHeader);
        // For example, three targets format sendingToSStudents with "3", and a single target uses
        // that student's name instead.
        if(mTargets.size() > 1)
        {
            String text = getResources().getString(R.string.sendingToSStudents);
            text = String.format(text, mTargets.size() + "");
            surveyHeader.setText(text);
        }
        else if(mTargets.size() == 1)
        {
            String text = getResources().getString(R.string.sendingToSStudent);
            try
            {
                // If getName throws, the exception is logged and the header keeps the unformatted
                // template.
                text = String.format(text, "" + mTargets.get(0).getName());
            } catch (CoreMissingException e)
            {
                Log.e(e);
            }
            surveyHeader.setText(text);
        }
        else if(mSelectedGroup != null)
        {
            String text = getResources().getString(R.string.surveyToGroupS);
            try
            {
                text = String.format(text, mSelectedGroup.getName());
            } catch (CoreMissingException e)
            {
                Log.e(e);
            }
            surveyHeader.setText(text);
        }
        else
        {
            // With no students and no group there is nobody to survey, so the screen pops itself
            // and returns before the trail is recorded.
            getTutorActivity().popBackstack();
            return view;
        }

        // The START_SURVEY trail is written only when the bundle has none yet, so a trail set by
        // an earlier screen is kept.
        if(BundleUtils.getSurveyTrailFromBundle(getArguments()) == INVALID_VALUE)
        {
            BundleUtils.addSurveyTrailToBundle(getArguments(), SurveyManageQuestionsFragment.TRAIL_TYPE.START_SURVEY.getCode());
        }

        return view;
    }

    /**
     * Builds the predefined-question adapter from the shared SurveyQuestionList and clears the
     * item-selected listener, so picking a question only changes the spinner selection. If the
     * adapter cannot be built, the exception is logged and mQuestionsAdapter keeps its previous
     * value.
     */
    @Override
    protected void setAdapter()
    {
        try
        {
            SurveyQuestionList questions = SurveyQuestionList.getInstance();
            mQuestionsAdapter = new SurveyQuestionsAdapter(mHandler, getTutorActivity(), questions);
            mQuestionsVal.setAdapter(mQuestionsAdapter);
            mQuestionsVal.setOnItemSelectedListener(null);
        } catch (CoreMissingException e)
        {
            Log.e(e);
        }

    }

    private class SurveySelectionChangeListener implements CompoundButton.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Only the check event acts. Unchecking the other two buttons below calls this
            // listener again with isChecked false, and that call is ignored.
            if (isChecked)
            {
                if (buttonView == mQuickSurveyVal)
                {
                    mCreateNewSurveyVal.setChecked(false);
                    mPickSurveyVal.setChecked(false);
                    // Quick mode enables the question, free-text answer and answer-list rows, and
                    // disables the predefined spinner.
                    enableView(mQuestion);
                    enableView(mAnswer);
                    enableView(mAnswers);
                    disableView(mQuestions);
                }
                if (buttonView == mCreateNewSurveyVal)
                {
                    mQuickSurveyVal.setChecked(false);
                    mPickSurveyVal.setChecked(false);
                    // Create-new mode disables all four input rows, because the question is built
                    // on the next screen.
                    disableView(mQuestion);
                    disableView(mAnswer);
                    disableView(mAnswers);
                    disableView(mQuestions);
                }
                if(buttonView == mPickSurveyVal)
                {
                    mQuickSurveyVal.setChecked(false);
                    mCreateNewSurveyVal.setChecked(false);
                    // Pick mode leaves only the predefined-question spinner enabled.
                    disableView(mQuestion);
                    disableView(mAnswer);
                    disableView(mAnswers);
                    enableView(mQuestions);
                }

            }
        }
    }

    private void onGo()
    {
        // With no students chosen, the group's students are the targets, as the header says.
        if (mTargets.isEmpty() && mSelectedGroup != null)
            for (int token : mSelectedGroup.getClientTokenListDuplicate())
                mTargets.add(new Client(mSelectedGroup, token));
        if (mQuickSurveyVal.isChecked())
        {
            // validAnswer records that typed answers are in use, and validAnswerList records that
            // the answers, typed or picked, are acceptable.
            boolean validQuestion = false;
            boolean validAnswerList = false;
            boolean validAnswer = false;

            String question = mQuestionText.getEditText().getText().toString();
            if (question.isEmpty())
            {
                mValidateQuestion.setVisibility(View.VISIBLE);
            } else
            {
                validQuestion = true;
                mValidateQuestion.setVisibility(View.GONE);
            }

            String answer = mAnswerText.getEditText().getText().toString();

            // The free-text row is visible only when the custom entry was chosen in the answer
            // spinner; then the typed text is checked by the inherited isValidAnswer. Otherwise
            // the picked answer set is taken as valid.
            if (mAnswer.getVisibility() == View.VISIBLE)
            {
                validAnswer = true;
                validAnswerList = isValidAnswer(answer);
            } else
            {
                validAnswerList = true;
            }

            if (validAnswerList)
            {
                mValidateAnswer.setVisibility(View.GONE);
            } else
            {
                mValidateAnswer.setVisibility(View.VISIBLE);
                String msg = getResources().getString(R.string.pleaseEnterBetweenTwoAndSixAnswersSeperatedByAComma);
                mValidateAnswer.setText(msg);
            }

            if (validQuestion && validAnswerList)
            {
                try
                {
                    CoreSurvey survey = NativeService.getSurvey();
                    SurveyQuestionList surveyQuestions = SurveyQuestionList.getInstance();
                    SurveyAnswerList surveyAnswerList = SurveyAnswerList.getInstance();
                    // If any of the three shared objects is null, nothing is sent, but the code
                    // still falls through to close the screen.
                    if(survey != null && surveyQuestions != null && surveyAnswerList != null)
                    {
                        if (validAnswer)
                        {
                            // Typed answers are stored with the raw comma-separated text and type
                            // 0. The other path takes the text and type from the selected answer
                            // entry.
                            CoreQuestion coreQuestion = surveyQuestions.addQuestion(question, answer, 0);
                            //call core version to send survey.
                            survey.sendSurvey(mTargets, coreQuestion);
                        } else
                        {
                            SurveyAnswersCustomAdapter.CustomAnswer answerObject = (SurveyAnswersCustomAdapter.CustomAnswer) mAnswersVal.getSelectedItem();
                            CoreQuestion coreQuestion = surveyQuestions.addQuestion(question, answerObject.getText(), answerObject.getType());
                            survey.sendSurvey(mTargets, coreQuestion);
                        }
                    }
                } catch (CoreMissingException e)
                {
                    // Not sent: the screen stays, with the survey, and says so.
                    Log.e(e);
                    ToastUtils.showToast(getActivity(), R.string.anErrorOccuredIfThisErrorHappensAgainPleaseSendFeedbackOnWhatCausedTheErrorAndWeWillFixItAsSoonAsWeCanThankYou, 8000);
                    return;
                }
                // Once the inputs are valid and the send did not throw, the screen closes.
                getTutorActivity().popBackstack();
            }
        } else if (mCreateNewSurveyVal.isChecked())
        {
            //Add question text to the bundle
            BundleUtils.addSurveyQuestionTextToBundle(getArguments(), mQuestionText.getEditText().getText().toString());
            //Add answer text to the bundle
            BundleUtils.addSurveyAnswerTextToBundle(getArguments(), mAnswerText.getEditText().getText().toString());
            //Add answer token to the bundle
            BundleUtils.addSurveyAnswerTokenToBundle(getArguments(), ((SurveyAnswersCustomAdapter.CustomAnswer) mAnswersVal.getSelectedItem()).getToken());
            //Add the type of survey we are starting
            if (mQuickSurveyVal.isChecked())
            {
                BundleUtils.addSurveyTypeToBundle(getArguments(), SURVEY_TYPE.QUICK_SURVEY.getCode());
            } else if (mCreateNewSurveyVal.isChecked())
            {
                BundleUtils.addSurveyTypeToBundle(getArguments(), SURVEY_TYPE.CREATE_SURVEY.getCode());
            } else if (mPickSurveyVal.isChecked())
            {
                BundleUtils.addSurveyTypeToBundle(getArguments(), SURVEY_TYPE.EXISTING_SURVEY.getCode());
            }

            if (mQuestionsAdapter != null)
            {
                // The selected predefined question's token is stored even in this mode, and
                // onCreateView later restores that selection by matching question text.
                CoreQuestion coreQuestion = (CoreQuestion) mQuestionsAdapter.getItem(mQuestionsVal.getSelectedItemPosition());
                BundleUtils.addQuestionTokenToBundle(getArguments(), coreQuestion.getToken());
            }

            // The same arguments bundle, now holding this screen's state, is passed on to the next
            // fragment.
            getTutorActivity().setContentFragment(SurveyManageQuestionsFragment.class.getCanonicalName(), getArguments());
        } else if (mPickSurveyVal.isChecked())
        {
            // The selected predefined question is sent unchanged, and the screen closes unless the
            // send threw.
            CoreQuestion coreQuestion = (CoreQuestion) mQuestionsAdapter.getItem(mQuestionsVal.getSelectedItemPosition());
            try
            {
                CoreSurvey survey = NativeService.getSurvey();
                // With no current survey nothing is sent, yet the screen still closes.
                if(survey != null)
                {
                    survey.sendSurvey(mTargets, coreQuestion);
                }
            }
            catch(CoreMissingException e)
            {
                Log.e(e);
                ToastUtils.showToast(getActivity(), R.string.anErrorOccuredIfThisErrorHappensAgainPleaseSendFeedbackOnWhatCausedTheErrorAndWeWillFixItAsSoonAsWeCanThankYou, 8000);
                return;
            }
            getTutorActivity().popBackstack();
        }
    }
}
