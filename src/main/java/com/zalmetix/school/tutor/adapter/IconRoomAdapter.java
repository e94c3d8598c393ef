/*
 * Grid adapter over the service's room list, with rooms selected through MultiSelectAdapter by
 * token. Each call reads the list afresh from NativeService, so the count, the items and the cells
 * follow the service's current rooms. When the service or core is missing, the error is logged and
 * the adapter degrades: zero rooms, null items, a null selection, or no change. addRoom and
 * deleteRoom pass straight to the room list, and each cell shows the name, a signed-in marker and
 * the selection state.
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
import com.zalmetix.decatur.object.CoreRoom;
import com.zalmetix.library.common.adapter.MultiSelectAdapter;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.service.NativeService;

import java.util.List;

/**
 * The rooms of the service's room list as a grid of icons. A tap selects one room; a room that is
 * signed in carries a marker.
 */
public class IconRoomAdapter extends MultiSelectAdapter
{
	private final LayoutInflater mInflater;

	public IconRoomAdapter(Handler handler, FragmentActivity activity)
	{
		super(handler);
		mInflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount()
	{
		try
		{
			// A missing service gives an empty grid instead of an exception.
			return NativeService.getRoomList().getCount();
		}
		catch (NativeService.ServiceMissingException e)
		{
			Log.e(e);
			return 0;
		}
	}

	@Override
	public Object getItem(int position)
	{
		try
		{
			// Position maps to a token through the room list. Each call wraps that token in a new
			// CoreRoom.
			return CoreRoom.getCoreRoom(NativeService.getInstance(), NativeService.getRoomList().getTokenAtIndex(position));
		}
		catch (NativeService.ServiceMissingException e)
		{
			Log.e(e);
			return null;
		}
	}

	/**
	 * Rooms are selected by their tokens.
	 */
	@Override
	public Integer getItemAsToken(Object item)
	{
		// The item must be a CoreRoom, as getItem returns.
		return ((CoreRoom) item).getToken();
	}

	/**
	 * Null when the core is missing.
	 */
	public CoreRoom addRoom(String name)
	{
		try
		{
			// Returns the room the list created.
			return NativeService.getRoomList().addRoom(name);
		}
		catch (CoreMissingException e)
		{
			Log.e(e);
			return null;
		}
	}

	public void deleteRoom(CoreRoom room)
	{
		// A null room is ignored, so callers may pass getSelectedRoom() directly.
		if (room == null)
			return;
		try
		{
			NativeService.getRoomList().deleteRoom(room);
		}
		catch (CoreMissingException e)
		{
			Log.e(e);
		}
	}

	/**
	 * The room of the first selected token, or null when none is selected.
	 */
	public CoreRoom getSelectedRoom()
	{
		List<Integer> selected = getSelectedTokens();
		if (selected.isEmpty())
			return null;
		try
		{
			// Only the first token is used, even when several rooms are selected.
			return CoreRoom.getCoreRoom(NativeService.getInstance(), selected.get(0));
		}
		catch (NativeService.ServiceMissingException e)
		{
			Log.e(e);
			return null;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A cell is inflated only when the grid has none to reuse.
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.griditem_room, parent, false);

		CoreRoom room = (CoreRoom) getItem(position);
		// If the room cannot be read, the cell is returned as it is.
		if (room == null)
			return convertView;

		try
		{
			((TextView) convertView.findViewById(R.id.text)).setText(room.getName());
		}
		catch (CoreMissingException e)
		{
			Log.e(e);
		}
		// INVISIBLE rather than GONE keeps the marker's space, so every cell has the same layout.
		convertView.findViewById(R.id.signedIn).setVisibility(room.isSignedIn() ? View.VISIBLE : View.INVISIBLE);
		// The activated state draws the selection. It is set on every bind, because a reused cell
		// may carry another room's state.
		convertView.setActivated(getSelectedTokens().contains(room.getToken()));
		return convertView;
	}
}
