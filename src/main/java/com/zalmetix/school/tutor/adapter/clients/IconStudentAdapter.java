/*
 * Student adapter that shows each student as a fixed-size icon cell and leaves all filling to
 * StudentAdapter.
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
 * Students as icons of a fixed size, each with the name and status icons.
 */
public class IconStudentAdapter extends StudentAdapter
{
	public IconStudentAdapter(Handler handler, FragmentActivity activity, CoreGroup group)
	{
		super(handler, activity, group);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		// The icon cell is inflated only when no view is given to reuse. StudentAdapter then fills
		// it.
		return super.getView(position, (view != null) ? view : LayoutInflater.from(parent.getContext()).inflate(R.layout.griditem_student_icon, parent, false), parent);
	}
}
