/*
 * Student adapter that shows each student in the full-width details layout and leaves all filling
 * to StudentAdapter.
 */
package com.zalmetix.school.tutor.adapter.clients;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.zalmetix.decatur.object.CoreGroup;
import com.zalmetix.school.tutor.R;

/**
 * Students as full-width rows: the name followed by every status icon.
 */
public class DetailsStudentAdapter extends StudentAdapter
{
	public DetailsStudentAdapter(Handler handler, FragmentActivity activity, CoreGroup group)
	{
		super(handler, activity, group);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		// The details layout is inflated only when no view is given to reuse. StudentAdapter then
		// fills it.
		return super.getView(position, (view != null) ? view : LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_student_details, parent, false), parent);
	}
}
