/*
 * Reuses the question-management screen for survey responses: a one-column grid backed by a
 * user-defined answers adapter, with add, modify and delete buttons but no go button. The
 * adapter's selection callbacks store the selected answer's token in the inherited mSelectedToken
 * field. Add and modify open SurveyAddResponseFragment with the shared arguments Bundle. Back uses
 * the inherited trail logic, which finds this class's own entry in the trail. onResume runs the
 * base onResume first and then reselects a returned response.
 */
package com.zalmetix.school.tutor.fragment.survey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreAnswer;
import com.zalmetix.decatur.object.SurveyQuestionList;
import com.zalmetix.library.common.adapter.MultiSelectAdapter;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.adapter.clients.SurveyAnswersUserDefinedAdapter;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.utils.BundleUtils;

public class SurveyManageResponsesFragment extends SurveyManageQuestionsFragment {
    private ImageView mAddResponse;
    private ImageView mModifyResponse;
    private SurveyAnswersUserDefinedAdapter mAnswersUserDefinedAdapter;
    /**
     * This shadows the base class's grid field, so base code that touches mGridView never sees
     * this grid.
     */
    private GridView mGridView;
    private ImageView mResponseDelete;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_survey_manage_responses, container, false);
        mGridView = parentView.findViewById(R.id.gridView);
        mAddResponse = parentView.findViewById(R.id.addResponse);
        mResponseDelete = parentView.findViewById(R.id.delete);
        mModifyResponse = parentView.findViewById(R.id.modifyResponse);

        // Dispatches to the override below, which fills this class's grid and adapter.
        setAdapter();

        mAddResponse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onAdd();
            }
        });

        mResponseDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onDelete();
            }
        });

        mModifyResponse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onModify();
            }
        });

        ImageView back = parentView.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        disableView(mModifyResponse);
        disableView(mResponseDelete);
        
        return parentView;
    }
    @Override
	public void onResume() {
		// The base onResume still sets the trail and blocks the background. Its question
		// reselection is skipped, because mQuestionsAdapter is only assigned by the base
		// setAdapter, which is overridden here.
		super.onResume();

		int responseToken = BundleUtils.getResponseTokenFromBundle(getArguments());
		if(responseToken > 0 && mAnswersUserDefinedAdapter != null)
		{
			try {
				CoreAnswer answer = new CoreAnswer(NativeService.getInstance(), responseToken);

				for(int i = 0; i < mAnswersUserDefinedAdapter.getCount(); i++)
				{
					CoreAnswer tempAnswer = (CoreAnswer) mAnswersUserDefinedAdapter.getItem(i);

					if(answer.getText().equals(tempAnswer.getText())) {
						// getChildAt indexes only the visible children, so the adapter position is
						// offset by the first visible position. For example, row 7 with row 5
						// first on screen is child 2.
						mGridView.performItemClick(mGridView.getChildAt(i - mGridView.getFirstVisiblePosition()), i, mGridView.getItemIdAtPosition(i));
						break;
					}
				}
			} catch (CoreMissingException e) {
				Log.e(e);
			}
		}
    }

	@Override
	protected void setAdapter()
	{
		try
		{
			// The adapter is created only when the question list singleton exists, although the
			// list itself is not passed to the adapter.
			SurveyQuestionList questionList = SurveyQuestionList.getInstance();

			if(questionList != null)
			{
				mAnswersUserDefinedAdapter = new SurveyAnswersUserDefinedAdapter(mHandler);

				mGridView.setNumColumns(1);
				mGridView.setAdapter(mAnswersUserDefinedAdapter);
				mGridView.setOnItemClickListener(mAnswersUserDefinedAdapter);
				mGridView.setOnItemLongClickListener(mAnswersUserDefinedAdapter);

				mAnswersUserDefinedAdapter.setOnSelectionChangedListener(new MultiSelectAdapter.OnSelectionChangedListener() {

					@Override
					public void onSomethingSelected() {
						onResponseSelected();
					}

					@Override
					public void onNothingSelected() {
						onNoResponseSelected();
					}

				});
			}
		}
		catch (CoreMissingException e)
		{
			Log.e(e);
		}

	}

	@Override
	public boolean isFragmentInBackStack() {
		return false;
	}

    /**
     * Private, so it does not override the base onAdd; the listeners built in this class's
     * onCreateView call this version.
     */
    private void onAdd ()
    {
    	BundleUtils.removeResponseTokenFromBundle(getArguments(), mSelectedToken);
		getTutorActivity().setContentFragment(SurveyAddResponseFragment.class.getCanonicalName(), getArguments());
    }

    private void onModify ()
    {
    	if(mSelectedToken > 0)
    	{
    		BundleUtils.addResponseTokenToBundle(getArguments(), mSelectedToken);
    	}
    	else
    	{
    		BundleUtils.removeResponseTokenFromBundle(getArguments(), mSelectedToken);
    	}
		getTutorActivity().setContentFragment(SurveyAddResponseFragment.class.getCanonicalName(), getArguments());
    }

    private void onDelete() {
        // Removal is left entirely to the adapter; no singleton list is updated here.
        mAnswersUserDefinedAdapter.removeItems();
    }

	private void onResponseSelected()
	{
		// As for questions, modify needs exactly one selection, while delete accepts any number.
		if(mAnswersUserDefinedAdapter.getSelectedTokens().size() > 1)
		{
			disableView(mModifyResponse);
		}
		else
		{
			enableView(mModifyResponse);
		}
		enableView(mResponseDelete);

        CoreAnswer selectedAnswer =
                (CoreAnswer)mAnswersUserDefinedAdapter.getItem(mAnswersUserDefinedAdapter.getSelectedIndex());
		mSelectedToken = selectedAnswer.getToken();
	}

	private void onNoResponseSelected()
	{
		mSelectedToken = INVALID_VALUE;
		disableView(mModifyResponse);
		disableView(mResponseDelete);
	}
}
