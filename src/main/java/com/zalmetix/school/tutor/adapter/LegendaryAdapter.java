/*
 * Legend adapter for the survey chart, one row per SurveyResult. Each row gets a colour swatch,
 * the answer text and the count as a number. The list is held as given, so its order is the
 * legend's order.
 */
package com.zalmetix.school.tutor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalmetix.decatur.object.CoreSurvey;
import com.zalmetix.school.tutor.R;

import java.util.List;

/**
 * The legend of the survey chart: one row per answer with its chart colour, text and count.
 */
public class LegendaryAdapter extends BaseAdapter
{
	private final List<CoreSurvey.SurveyResult> mResults;

	public LegendaryAdapter(List<CoreSurvey.SurveyResult> results)
	{
		mResults = results;
	}

	@Override
	public int getCount()
	{
		return mResults.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mResults.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Rows have no ids of their own, so the position is used.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_legend, parent, false);

		CoreSurvey.SurveyResult result = mResults.get(position);
		// The swatch is just the view's background set to the result's colour.
		convertView.findViewById(R.id.legendColour).setBackgroundColor(result.getColor());
		((TextView) convertView.findViewById(R.id.legendText)).setText(result.getText());
		((TextView) convertView.findViewById(R.id.legendCount)).setText(String.valueOf(result.getCount()));
		return convertView;
	}
}
