/*
 * Shows the teams of a core list as rows holding a name, a member count and a colour swatch. Each
 * row builds a new CoreTeam from the token at its index. getView reuses recycled rows through a
 * Holder stored as the view tag, then fillLayout fills that Holder and makes the swatch open the
 * colour dialog for the row's position. setColour writes a colour back through the same lookup.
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
import com.zalmetix.decatur.object.CoreList;
import com.zalmetix.decatur.object.CoreTeam;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.fragment.qanda.QandAQuestion0Fragment;
import com.zalmetix.school.tutor.service.NativeService;

public class TeamAdapter extends CoreListAdapter
{
	public TeamAdapter(Handler handler, FragmentActivity activity, CoreList backingList)
	throws NativeService.ServiceMissingException, CoreMissingException
	{
		super(handler, activity, backingList);
	}

	/**
	 * Token lookup is not supported here; it always returns null.
	 */
	@Override
	public Object getItemFromToken(int token)
	{
		return null;
	}

	@Override
	public Object getItem(int position)
	{
		// A new wrapper is built on each call, so nothing is cached between rows. If the core is
		// missing, the error is logged and null is returned.
		try
		{
			return new CoreTeam(NativeService.getInstance(), mBackingList.getTokenAtIndex(position));
		}
		catch (CoreMissingException e)
		{
			Log.e(e);
		}
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder holder = null;
		
		if (convertView == null)
		{
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_team, parent, false);
			holder = new Holder();
			holder.teamName = convertView.findViewById(R.id.teamName);
			holder.memberNumbers = convertView.findViewById(R.id.memberNumber);
			holder.color = convertView.findViewById(R.id.teamColour);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder) convertView.getTag();
		}
		
		CoreTeam team = (CoreTeam) getItem(position);
		// If a row's team cannot be built, the row keeps what it showed before, or the blank
		// inflated layout.
		if (team == null)
			return convertView;
		
		fillLayout(holder, team, (FragmentActivity) parent.getContext(), position);
		return convertView;
	}

	protected void fillLayout(Holder holder, CoreTeam team, final FragmentActivity context, final int position)
	{
		try
		{
			holder.teamName.setText(team.getName());
			// Appending an empty string turns the count into text; a bare int would be read by
			// setText as a resource id.
			holder.memberNumbers.setText(team.getMemberCount() + "");
			holder.color.setBackgroundColor(team.getColour());
			
			holder.color.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The captured position tells the dialog which row's colour to change.
					QandAQuestion0Fragment.startColorChangeDialog(context, position);
				}
			});
		}
		catch (CoreMissingException e)
		{
			Log.e(e);
		}
	}
	
	public void setColour(int position, int colour)
	{
		// setColour acts on a fresh wrapper from getItem; with the core missing there is none.
		CoreTeam team = (CoreTeam) getItem(position);
		try
		{
			if (team != null)
				team.setColour(colour);
		}
		catch (CoreMissingException e)
		{
			Log.e(e);
		}
	}
	
	/**
	 * Caches the three child views of a row, so findViewById runs only when a row is first
	 * inflated.
	 */
	protected class Holder
	{
		TextView teamName, memberNumbers;
		View color;
	}
}
