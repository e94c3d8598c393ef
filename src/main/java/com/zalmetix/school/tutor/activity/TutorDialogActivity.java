/*
 * Hosts one fragment as a dialog. The fragment's class name comes from the Intent's action and its
 * arguments from the extras. A cancelled result with the same extras is set first, so every way
 * out returns something, and back presses are offered to the fragment first.
 */
package com.zalmetix.school.tutor.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalmetix.school.tutor.fragment.TutorFragment;

/**
 * Shows, as a dialog, the fragment whose class name is the Intent's action, with the extras as its
 * arguments. The fragment sets the result; leaving any other way returns RESULT_CANCELED with the
 * extras.
 */
public class TutorDialogActivity extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A missing extras bundle is replaced by an empty one, so the fragment's arguments and the
		// result are never null.
		Bundle extras = (getIntent().getExtras() == null) ? new Bundle() : getIntent().getExtras();
		setResult(RESULT_CANCELED, new Intent().putExtras(extras));

		// After recreation the fragment manager restores the fragment, so adding it again would
		// stack a second copy.
		if (savedInstanceState == null)
		{
			// The factory builds the fragment by reflection from the action string, using this
			// activity's class loader.
			Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), getIntent().getAction());
			fragment.setArguments(extras);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public void onBackPressed()
	{
		Fragment shown = getSupportFragmentManager().findFragmentById(android.R.id.content);
		if ((shown instanceof TutorFragment) && ((TutorFragment) shown).onBackPressed())
			return;
		super.onBackPressed();
	}
}
