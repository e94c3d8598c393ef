/*
 * Builds grid cells for students. A missing cell is inflated from the thumbnail layout,
 * StudentAdapter then fills the shared parts, and finally the student's thumbnail is loaded into
 * the holder's image.
 */
package com.zalmetix.school.tutor.adapter.clients;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.CoreGroup;
import com.zalmetix.school.tutor.R;

/**
 * Students as screen thumbnails, sized by the zoom level, with their status icons.
 */
public class ThumbnailStudentAdapter extends StudentAdapter
{
	public ThumbnailStudentAdapter(Handler handler, FragmentActivity activity, CoreGroup group)
	{
		super(handler, activity, group);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		// Inflating before the super call makes the base adapter bind into the thumbnail layout,
		// and the super call must leave a ViewHolder as the tag that the thumbnail step reads.
		if (view == null)
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.griditem_student_thumbnail, parent, false);
		view = super.getView(position, view, parent);
		refreshThumbnailData((Client) getItem(position), ((ViewHolder) view.getTag()).carefulImage);
		return view;
	}
}
