/*
 * Keeps an editable list of team names alongside a list of colours, both indexed by row position
 * and wrapped as synchronized lists. Rows let the user rename a team, delete it or open the colour
 * dialog, but only after setEnabled(true). A new team gets a numbered default name from a counter
 * shared by all instances, and a random colour kept apart from the existing ones. getTeams and
 * getColors copy the current state out as arrays.
 */
package com.zalmetix.school.tutor.adapter;

import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.fragment.qanda.QandAQuestion0Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class TeamManualAdapter extends BaseAdapter
{
	/**
	 * Names and colours are matched by index; addTeam and the delete button change both lists
	 * together.
	 */
	private List<String> mTeams;
	private List<Integer> mColors;
	private boolean mIsEnabled;
	/**
	 * Static, so numbering carries on across adapters until resetCount sets it back to 1.
	 */
	private static int mCount = 1;
	Resources mResources;
	
	public TeamManualAdapter(Resources resources)
	{
		mIsEnabled = false;
		mTeams = Collections.synchronizedList(new ArrayList<String>());
		mColors = Collections.synchronizedList(new ArrayList<Integer>());
		
		mResources = resources;
	}
	
	/**
	 * The name at index i is paired with the colour at index i.
	 */
	public TeamManualAdapter(Resources resources, String[] teams, int[] colours)
	{
		mIsEnabled = false;
		mTeams = Collections.synchronizedList(new ArrayList<String>());
		mColors = Collections.synchronizedList(new ArrayList<Integer>());
		
		mResources = resources;
		for (String t : teams)
			mTeams.add(t);
		for (int c : colours)
			mColors.add(c);
	}
	
	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0.
		return 0;
	}

	@Override
	public Object getItem(int position)
	{
		return mTeams.get(position);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		final Holder holder;

		if (convertView == null)
		{
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_team_manual, parent, false);
			holder = new Holder();
			holder.delete = convertView.findViewById(R.id.teamDelete);
			holder.teamName = convertView.findViewById(R.id.teamName);
			holder.color = convertView.findViewById(R.id.teamColour);

			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder) convertView.getTag();
		}

		// The tag holds the watcher added for the row this view showed before. Removing it first
		// stops the setText below from writing this row's name into that older row's slot.
		if (holder.teamName.getTag() != null)
			holder.teamName.removeTextChangedListener((TextWatcher)holder.teamName.getTag());
		
		holder.teamName.setText(mTeams.get(position));
		holder.color.setBackgroundColor(mColors.get(position));
		
		holder.teamName.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning true while disabled consumes the touch, so the name cannot be focused
				// or edited.
				return (!mIsEnabled);
			}
		});
		
		holder.delete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The row is removed from both lists at the same index, and then the list is
				// redrawn.
				if (mIsEnabled)
				{
					mTeams.remove(position);
					mColors.remove(position);
					notifyDataSetChanged();
				}
			}
		});
		
		TextWatcher textWatcher = new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Each edit is stored straight back into the name list at this row's position.
				mTeams.set(position, s.toString());
			}
		};
		holder.teamName.addTextChangedListener(textWatcher);
		// Kept on the view so the next getView for this recycled view can find and remove it.
		holder.teamName.setTag(textWatcher);
		
		holder.color.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mIsEnabled)
					QandAQuestion0Fragment.startColorChangeDialog((FragmentActivity)parent.getContext(),position);
			}
		});
		
		return convertView;
	}

	@Override
	public int getCount()
	{
		return mTeams.size();
	}
	
	public String[] getTeams()
	{
		String[] teams = new String[mTeams.size()];
		for (int i=0; i<teams.length; i++)
		{
			teams[i] = mTeams.get(i);
		}
		return teams;
	}
	
	public int[] getColors()
	{
		int[] colors = new int[mColors.size()];
		for (int i=0; i<colors.length; i++)
		{
			colors[i] = mColors.get(i);
		}
		return colors;
	}
	
	public void addTeam()
	{
		// The R.string.teamd format receives the counter, so successive calls give 1, 2, 3 and so
		// on until resetCount.
		String name = String.format(mResources.getString(R.string.teamd), mCount);
		mCount++;
		this.addTeam(name);
	}
	
	public void addTeam(String name)
	{
		//Generate a colour that differs enough from the existing ones
		int minDistance = 0;
		// Because minDistance starts at 0, the loop always draws at least once.
		int colour = 0;
		// Draws candidates until the smallest distance to every existing colour is at least 100.
		// With no existing colours, minDistance stays at Integer.MAX_VALUE, so the first draw is
		// taken.
		while (minDistance<100)
		{
			minDistance = Integer.MAX_VALUE;
			int minColourValue = 1, maxColourValue = 255;
			// nextInt(254) yields 0 to 253, so each channel falls between 1 and 254.
			int red = minColourValue + new Random().nextInt(maxColourValue-minColourValue);
			int green = minColourValue + new Random().nextInt(maxColourValue-minColourValue);
			int blue = minColourValue + new Random().nextInt(maxColourValue-minColourValue);
			for (int col : mColors)
			{
				int r = (col >> 16) & 0xFF;
				int g = (col >> 8) & 0xFF;
				int b = (col >> 0) & 0xFF;
				
				int distance = 0;
				// Distance is the sum of the per-channel absolute differences. For example, a draw
				// of (200, 10, 10) against an existing (255, 0, 0) gives 55 + 10 + 10 = 75, which
				// is below 100, so another colour is drawn.
				distance += Math.abs(red - r);
				distance += Math.abs(green - g);
				distance += Math.abs(blue - b);
				
				if (distance < minDistance)
					minDistance = distance;
			}
			
	        // Adding -16777216, which is 0xFF000000, sets the alpha byte to fully opaque above the
	        // packed red, green and blue bytes.
	        colour = -16777216 + (red<<16) + (green<<8) + blue;
		}
		
		addTeam(name, colour);
	}
	
	public void addTeam(String name, int color)
	{
		mTeams.add(name);
		mColors.add(color);
		notifyDataSetChanged();
	}
	
	public void setColour(int team, int colour)
	{
		// Inserting at the index pushes the old colour to team+1. Removing that index leaves the
		// new colour in place and the list length unchanged.
		mColors.add(team,colour);
		mColors.remove(team+1);
	}
	
	public static void resetCount()
	{
		mCount = 1;
	}
	
	/**
	 * Caches a row's delete button, swatch and name field between recycles.
	 */
	protected class Holder
	{
		View delete, color;
		TextView teamName;
	}

	/**
	 * Gates name editing and the delete and colour clicks, each of which checks this flag when it
	 * fires.
	 */
	public void setEnabled(boolean enabled)
	{	
		mIsEnabled = enabled;
	}
}
