/*
 * Tab strip over a CoreList of groups, with an all-students tab (token -2) added at position 0.
 * The backing list starts null and is set later. Each getView builds a new tab, fills it through
 * the overridable fillValue and attaches a click listener that calls setSelectedGroup. That call
 * stores the token in mSelectedToken and notifies the inherited selection listener, and the next
 * redraw marks the matching tab as activated.
 */
package com.zalmetix.school.tutor.adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreGroup;
import com.zalmetix.decatur.object.CoreInterfaceObject;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.service.NativeService;

/**
 * Tabs over a list of groups, with a tab of all students (token -2) at position 0. The tabs are not
 * in an AdapterView: the screen asks for every tab view afresh, so each one handles its own tap.
 */
public class TabAdapter extends CoreListAdapter
{
	/**
	 * Token of the selected tab; -2 is the tab of all students.
	 */
	protected int mSelectedToken = -2;

	public TabAdapter(Handler handler, FragmentActivity activity)
	{
		// No list yet. Until setBackingList supplies one, the count is 1 and only the all-students
		// tab exists.
		super(handler, activity, null);
	}

	@Override
	public Object getItem(int position)
	{
		try
		{
			// The all-students tab is a CoreGroup built from the service instance with token -2.
			if (position == 0)
				return new CoreGroup(NativeService.getInstance(), -2);
			// Group positions are shifted by one for the extra tab, so position 3 reads the token
			// at index 2 of the list.
			return new CoreGroup(mBackingList, mBackingList.getTokenAtIndex(position - 1));
		}
		catch (NativeService.ServiceMissingException e)
		{
			Log.e(e);
		}
		// Null when the service is missing; callers must handle it.
		return null;
	}

	@Override
	public int getCount()
	{
		// One more than the list's count, for the all-students tab.
		return super.getCount() + 1;
	}

	/**
	 * A tab shows as selected when its token is mSelectedToken. Subclasses may not answer
	 * getSelectedGroup(), so the field is read directly.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// convertView is ignored. Each call inflates a new tab, so every click listener is bound
		// to exactly one item.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_tab, parent, false);
		Holder holder = new Holder();
		holder.mTextView = view.findViewById(R.id.tabText);
		holder.mGroupIcon = view.findViewById(R.id.groupIcon);
		holder.mRewards = view.findViewById(R.id.rewards);
		holder.mRewardCount = view.findViewById(R.id.rewardCount);

		try
		{
			// Subclasses override fillValue to fill the same holder differently. A core failure
			// leaves the tab unlabelled.
			fillValue(holder, position);
		}
		catch (CoreMissingException e)
		{
			Log.e(e);
		}

		final CoreInterfaceObject item = (CoreInterfaceObject) getItem(position);
		// A null item, when the service is missing, never shows as selected.
		view.setActivated((item != null) && (item.getToken() == mSelectedToken));
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A null item here sets mSelectedToken to -2, so tapping a tab whose group could
				// not be read selects all students.
				setSelectedGroup(item);
			}
		});
		return view;
	}

	/**
	 * A group tab reads "name: number of students"; the reward views stay hidden.
	 */
	protected void fillValue(Holder holder, int position) throws CoreMissingException
	{
		CoreGroup group = (CoreGroup) getItem(position);
		// For a group named Maths with 12 students, the tab reads "Maths: 12".
		if (group != null)
			holder.mTextView.setText(group.getName() + ": " + group.getClientList().getCount());
		// The icon is set even when the group is null.
		holder.mGroupIcon.setBackgroundResource(R.drawable.ic_group);
	}

	/**
	 * Null selects the tab of all students.
	 */
	public void setSelectedGroup(CoreInterfaceObject group)
	{
		// Selecting the same tab again still notifies the listener.
		mSelectedToken = (group == null) ? -2 : group.getToken();
		if (mOnSelectionChangedListener != null)
			mOnSelectionChangedListener.onSomethingSelected();
	}

	public int getSelectedGroup()
	{
		return mSelectedToken;
	}

	/**
	 * Gathers a tab's views so that fillValue and its overrides can fill them. A new holder is
	 * made for every tab, and none is kept on the view.
	 */
	protected class Holder
	{
		TextView mTextView;
		View mGroupIcon;
		View mRewards;
		TextView mRewardCount;
	}
}
