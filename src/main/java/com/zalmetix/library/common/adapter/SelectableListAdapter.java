/*
 * Shows a fixed array of strings as CheckedTextView rows from listitem_selectable. For a
 * selectable list the row at mSelected is checked and the others unchecked; otherwise the check
 * mark is removed when each row is inflated.
 */
package com.zalmetix.library.common.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.zalmetix.library.R;

/**
 * One text row per item. A selectable list marks the row at the selected position; the others
 * have no mark.
 */
public class SelectableListAdapter extends BaseAdapter
{
	private String[] mItems;
	private boolean mSelectable;
	/**
	 * -1 matches no row, so nothing is checked until setSelected is called.
	 */
	private int mSelected = -1;

	public SelectableListAdapter(String[] items, boolean selectable)
	{
		mItems = items;
		mSelectable = selectable;
	}

	/**
	 * Takes effect on the next notifyDataSetChanged.
	 */
	public void setSelected(int position)
	{
		mSelected = position;
	}

	@Override
	public int getCount()
	{
		return mItems.length;
	}

	@Override
	public String getItem(int position)
	{
		return mItems[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CheckedTextView row = (CheckedTextView) convertView;

		if (row == null)
		{
			row = (CheckedTextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_selectable, parent, false);

			// Done only when a row is inflated; recycled rows come from this adapter and keep the
			// mark already removed.
			if (!mSelectable)
				row.setCheckMarkDrawable(null);
		}

		row.setText(mItems[position]);
		// Set on every call, so a recycled row drops a check it had at another position.
		row.setChecked(position == mSelected);

		return row;
	}
}
