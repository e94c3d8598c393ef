/*
 * Gives the library LinearListView its own type for the survey legend, adding only the constructor
 * that layout inflation calls.
 */
package com.zalmetix.school.tutor.view;

import android.content.Context;
import android.util.AttributeSet;

import com.zalmetix.library.view.LinearListView;

/**
 * The survey chart's legend: a list that shows every row without scrolling.
 */
public class SurveyListView extends LinearListView
{
	public SurveyListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
