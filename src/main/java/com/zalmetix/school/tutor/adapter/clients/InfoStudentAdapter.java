/*
 * Student adapter with an info row per student. StudentAdapter fills the common parts, and this
 * class adds one details line built from the client's device name, address and username.
 */
package com.zalmetix.school.tutor.adapter.clients;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.CoreGroup;
import com.zalmetix.school.tutor.R;

/**
 * One row per chosen student: the name and status icons, then the computer's name, its address
 * and the user logged on.
 */
public class InfoStudentAdapter extends StudentAdapter
{
	public InfoStudentAdapter(Handler handler, FragmentActivity activity, CoreGroup group)
	{
		super(handler, activity, group);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		// Inflating here, before the super call, means StudentAdapter receives this layout and not
		// its own default.
		if (view == null)
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_student_info, parent, false);
		// The base fills the name and status icons and returns the view to add to.
		view = super.getView(position, view, parent);

		Client client = (Client) getItem(position);
		try
		{
			((TextView) view.findViewById(R.id.details)).setText(view.getContext().getString(R.string.studentInfoSSS, client.getDeviceName(), client.getAddress(), client.getUsername()));
		}
		catch (CoreMissingException e)
		{
			Log.e(e);
		}
		return view;
	}
}
