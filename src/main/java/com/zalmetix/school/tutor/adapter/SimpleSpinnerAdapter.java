/*
 * Spinner adapter over an int array, each value shown as its decimal text. getIndexOfItem and
 * getItemAsNumber translate between stored values and positions. The static getTextRow helper is
 * also used by the survey answer adapters to build one-TextView rows.
 */
package com.zalmetix.school.tutor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Spinner adapter over a fixed list of numbers, each shown as it is. The spinner and its drop-down
 * show the same rows.
 */
public class SimpleSpinnerAdapter extends BaseAdapter
{
	private final int[] mValues;

	public SimpleSpinnerAdapter(int[] values)
	{
		mValues = values;
	}

	public int getItemAsNumber(int position)
	{
		// No bounds check beyond the array's own, so the position must be below getCount().
		return mValues[position];
	}

	/**
	 * A value not in the list gives 0, the first position, since the result selects a position.
	 */
	public int getIndexOfItem(int value)
	{
		// A linear scan that returns the first match. With values {5, 10, 10}, getIndexOfItem(10)
		// gives 1.
		for (int i = 0; i < mValues.length; i++)
		{
			if (mValues[i] == value)
				return i;
		}
		return 0;
	}

	@Override
	public int getCount()
	{
		return mValues.length;
	}

	@Override
	public Object getItem(int position)
	{
		// The int is boxed to an Integer.
		return mValues[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The drop-down layout is used for the closed spinner too.
		return getTextRow(android.R.layout.simple_spinner_dropdown_item, String.valueOf(mValues[position]), convertView, parent);
	}

	/**
	 * A row that is a single TextView, inflated from the layout unless one is given to reuse.
	 */
	public static TextView getTextRow(int layout, CharSequence text, View convertView, ViewGroup parent)
	{
		// A reused view must be a TextView, since it is cast without a check.
		if (convertView == null)
			convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
		((TextView) convertView).setText(text);
		return (TextView) convertView;
	}
}
