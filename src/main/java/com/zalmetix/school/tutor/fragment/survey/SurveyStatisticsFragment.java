/*
 * Shows the current survey's live results as a pie chart with a legend, plus a checkbox that turns
 * showing the survey to students on or off. onCreateView sets the checkbox and question from the
 * survey and draws the results once. onResume and onPause register the survey listener only while
 * the screen is in the foreground, and each response received redraws the chart through
 * updateResults. Tapping the background closes the screen.
 */
package com.zalmetix.school.tutor.fragment.survey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreSurvey;
import com.zalmetix.library.view.SimplePieChart;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.adapter.LegendaryAdapter;
import com.zalmetix.school.tutor.fragment.TutorFragment;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.view.SurveyListView;

public class SurveyStatisticsFragment extends TutorFragment
{
    private SimplePieChart pieChart;
    private SurveyListView mLegend;
    private CheckBox mShowToStudents;
    /**
     * Colour values are assigned by result position, so result i gets entry i; there are six
     * entries.
     */
    private final static int[] RESPONSE_COLOURS = new int[]{
        -7490839,
        -5451713,
        -9079435,
        -3521217,
        -10496,
        -5230388
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_survey_statistics, container, false);
        pieChart = view.findViewById(R.id.pieChart);
        mLegend = view.findViewById(R.id.legend);
        mShowToStudents = view.findViewById(R.id.showToStudents);

        try
        {
            CoreSurvey survey = NativeService.getSurvey();
            if(survey != null)
            {
                // The checkbox is set before its listener is attached below, so restoring the
                // current state does not call enableShowSurvey again.
                if(survey.isShowSurveyEnabled())
                {
                    mShowToStudents.setChecked(true);
                }
                TextView question = view.findViewById(R.id.question);
                question.setText(survey.getSurveyQuestion());
            }
            // This runs even when the survey is null, and updateResults then does nothing.
            updateResults();
        }
        catch(CoreMissingException e)
        {
            Log.e(e);
        }

        mShowToStudents.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                onShowToStudentsChecked();
            }
        });

        View background = view.findViewById(R.id.background);
        background.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getTutorActivity().popBackstack();
            }
        });

        return view;
    }

    @Override
    public boolean isFragmentInBackStack()
    {
        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        try
        {
            CoreSurvey survey = NativeService.getSurvey();
            if (survey != null)
            {
                // Registering here and removing in onPause limits redraws to when the screen is in
                // the foreground, and keeps the listener from being added twice across resumes.
                survey.addListener(mSurveyListener);
            }
        }catch(CoreMissingException e)
        {
            Log.e(e);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            CoreSurvey survey = NativeService.getSurvey();
            if (survey != null)
            {
                survey.removeListener(mSurveyListener);
            }
        }catch(CoreMissingException e)
        {
            Log.e(e);
        }
    }

    /**
     * Only onResponseReceived acts. Each new response redraws the whole chart and legend from the
     * survey's current results.
     */
    private CoreSurvey.SurveyListener mSurveyListener = new CoreSurvey.SurveyListener()
    {
        @Override
        public void onResponseReceived()
        {
            updateResults();
        }

        @Override
        public void inProgress()
        {

        }

        @Override
        public void onComplete()
        {
        }

        @Override
        public void onCancelled()
        {

        }

        @Override
        public void onClosed()
        {
        }

        @Override
        public void onDropOut()
        {

        }
    };

    private void updateResults()
    {
        try
        {
            final CoreSurvey survey = NativeService.getSurvey();
            if(survey != null)
            {
                // Colours are written onto the survey's own result objects before drawing, so the
                // chart slices and the legend rows share one colour per answer.
                for(int i=0;i<survey.mResults.size();i++)
                {
                    survey.mResults.get(i).setColor(RESPONSE_COLOURS[i]);
                }
                // The view updates run in a runnable posted through mHandler rather than directly
                // from the survey callback.
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        pieChart.setResults(survey.mResults);
                        pieChart.invalidate();
                        mLegend.setAdapter(new LegendaryAdapter(survey.mResults));
                    }
                });
            }
        }
        catch(CoreMissingException e)
        {
            Log.e(e);
        }
    }

    /**
     * Maps the checkbox state onto the survey's enable or disable call. With no current survey,
     * the change only moves the checkbox and is not applied.
     */
    private void onShowToStudentsChecked()
    {
        try
        {
            CoreSurvey survey = NativeService.getSurvey();
            if (survey != null)
            {
                if (mShowToStudents.isChecked())
                {
                    survey.enableShowSurvey();
                } else
                {
                    survey.disableShowSurvey();
                }
            }
        }catch(CoreMissingException e)
        {
            Log.e(e);
        }
    }
}
