/*
 * Base for action-bar adapters that work on a group and a backing list of tokens. When none is
 * set, they fall back to the all-group and the full student list. Selected tokens are exposed both
 * as a list and as comma-separated text.
 */
package com.zalmetix.school.tutor.adapter;

import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreGroup;
import com.zalmetix.decatur.object.CoreList;
import com.zalmetix.library.common.adapter.MultiSelectAdvancedAdapter;
import com.zalmetix.school.tutor.service.NativeService;

import java.util.List;

public abstract class TutorActionBarAdapter extends MultiSelectAdvancedAdapter
{
	protected CoreList mBackingList;
	private CoreGroup mGroup;
	
	public TutorActionBarAdapter(Handler handler, FragmentActivity activity)
	{
		super(handler, activity, false);
	}

	public CoreGroup getGroup()
	{
		// The fallback is fetched on each call and not stored, so mGroup stays null until setGroup
		// is called.
		if (mGroup == null)
		{
			try
			{
				return CoreGroup.getAllGroup(NativeService.getInstance());
			}
			catch (CoreMissingException e)
			{
				Log.e(e);
			}
		}
		
		return mGroup;
	}

	public void setGroup(CoreGroup group)
	{
		mGroup = group;
	}
	
	public CoreList getBackingList()
	{
		try
		{
			// With no list set, the whole student list is returned.
			if (mBackingList == null)
			{
				return NativeService.getStudentList(); //All students
			}
		}
		catch (NativeService.ServiceMissingException e)
		{
			Log.e(e);
		}
		return mBackingList;
	}
	
	public List<Integer> getTargetTokens()
	{
		return getSelectedTokens();
	}
	
	public String getTargetTokensAsString()
	{
		List<Integer> selected = getTargetTokens();
		// Joins with ", ", so tokens [4, 7, 9] give "4, 7, 9" and an empty selection gives "".
		if (selected.size() == 0)
			return "";
		
		String clientTokens = String.valueOf(selected.get(0));
		for (int x=1; x<selected.size(); x++)
		{
			clientTokens += ", " + selected.get(x);
		}
		return clientTokens;
	}
}
