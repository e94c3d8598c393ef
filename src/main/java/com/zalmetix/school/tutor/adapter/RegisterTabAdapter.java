/*
 * Group tabs for the register screen, with no behaviour beyond TabAdapter's.
 */
package com.zalmetix.school.tutor.adapter;

import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

/**
 * The group tabs of the register screen; they work as the results screen's tabs do.
 */
public class RegisterTabAdapter extends TabAdapter
{
	public RegisterTabAdapter(Handler handler, FragmentActivity activity)
	{
		super(handler, activity);
	}
}
