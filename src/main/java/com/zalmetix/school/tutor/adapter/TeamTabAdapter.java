/*
 * Builds tab rows for a student group followed by the teams of the backing list, shifting
 * positions by one so that position 0 is the group. fillValue draws the group row with its name
 * and client count. It draws each team row with its name, a circle in the team colour and, when
 * above zero, a reward count. Selection is held as a token. setSelectedGroup accepts only teams or
 * the student group, and setSelectedToken stores the student list token as -2.
 */
package com.zalmetix.school.tutor.adapter;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreGroup;
import com.zalmetix.decatur.object.CoreInterfaceObject;
import com.zalmetix.decatur.object.CoreTeam;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.service.NativeService;

public class TeamTabAdapter extends TabAdapter
{
	public TeamTabAdapter(Handler handler,FragmentActivity activity)
	throws NativeService.ServiceMissingException, CoreMissingException
	{
		super(handler, activity);
	}

	@Override
	public Object getItem(int position)
	{
		// Position 0 becomes -1 and gives the group with token -2. Position 3, for example,
		// becomes 2 and reads the team token at index 2 of the backing list.
		position--;
		try
		{
			if (position == -1)
				return new CoreGroup(NativeService.getInstance(), -2);
			else
				return new CoreTeam(mBackingList, mBackingList.getTokenAtIndex(position));
		}
		catch (NativeService.ServiceMissingException e)
		{
			Log.e(e);
		}
		return null;
	}

	@Override
	protected void fillValue(Holder holder, int position)
	throws CoreMissingException
	{
		String text = "";
		if (position == 0)
		{
			CoreGroup group = (CoreGroup) this.getItem(position);
			if (group != null)
				text = group.getName() + ": " + group.getClientList().getCount();
			
			holder.mGroupIcon.setBackgroundResource(R.drawable.ic_group); //Don't colour the students icon
			
			// The group row never shows rewards, so views left visible by a recycled team row are
			// hidden.
			holder.mRewards.setVisibility(View.GONE);
			holder.mRewardCount.setVisibility(View.GONE);
		}
		else
		{
			CoreTeam team = (CoreTeam) this.getItem(position);
			// Without the service there is no team: the tab shows no name and no colour.
			if (team == null)
			{
				holder.mTextView.setText(text);
				return;
			}
			text = team.getName();
			
			GradientDrawable circleShape = new GradientDrawable();
			circleShape.setCornerRadius(1);
			circleShape.setColor(team.getColour());
			
			if (team.getRewards() > 0)
			{
				holder.mRewards.setVisibility(View.VISIBLE);
				holder.mRewardCount.setVisibility(View.VISIBLE);
				// Three rewards show as "x3".
				holder.mRewardCount.setText("x" + team.getRewards());
			}
			else
			{
				holder.mRewards.setVisibility(View.GONE);
				holder.mRewardCount.setVisibility(View.GONE);
			}
			
			holder.mGroupIcon.setBackgroundDrawable(circleShape);
		}
		
		holder.mTextView.setText(text);
	}
	
	@Override
	public void setSelectedGroup(CoreInterfaceObject group)
	{
		try
		{
			// Only a team, the student list itself or the group with token -2 may be selected;
			// anything else throws, with the tokens in the message.
			if (	(group instanceof CoreTeam) ||
					(group.getToken() == NativeService.getStudentList().getToken()) ||
					(group.getToken() == -2)
			)
				super.setSelectedGroup(group);
			else
				throw new RuntimeException("Tried to set CoreGroup instead of CoreTeam: " + group.toString() + ", token:" + group.getToken() + " StudentListToken: " + NativeService.getStudentList().getToken());
		}
		catch (CoreMissingException e)
		{
			Log.e(e);
		}
	}
	
	@Override
	public int getSelectedGroup()
	{
		// This adapter holds its selection as a token, so callers must use getSelectedToken.
		throw new RuntimeException("Using group method");
	}

	public void setSelectedToken(int selectedTeam)
	{
		try
		{
			if (selectedTeam == NativeService.getStudentList().getToken())
				mSelectedToken = -2;
			else
				mSelectedToken = selectedTeam;
		}
		catch (CoreMissingException e)
		{
			Log.e(e);
		}
		
		// The listener is told even when the student list could not be read and mSelectedToken
		// kept its old value.
		if (mOnSelectionChangedListener != null)
			mOnSelectionChangedListener.onSomethingSelected();
	}
	
	public int getSelectedToken()
	{
		return mSelectedToken;
	}
}
