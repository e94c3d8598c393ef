/*
 * Shows a set of thirty clickable views and, when one is tapped, returns that view's background
 * colour with the position it was opened for, then closes the host activity. The position comes in
 * through the fragment arguments. The result goes back as RESULT_OK with an int array {position,
 * colour}, which QandAQuestion0Fragment.onActivityResult reads under REQUEST_CODE_COLOUR and
 * passes to onTeamColourChange. The counterpart is startColorChangeDialog, which opens
 * TutorDialogActivity with this class's canonical name as the intent action and the position as
 * its only extra.
 */
package com.zalmetix.school.tutor.fragment.qanda;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.fragment.TutorFragment;
import com.zalmetix.school.tutor.utils.BundleUtils;

public class QandAColorSelector extends TutorFragment {

	/**
	 * Read from the arguments on each view creation and sent back unchanged as the first element
	 * of the result, so the caller can tell which entry the chosen colour belongs to.
	 */
	private int mPosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_qanda_question_choose_color, container, false);

		mPosition = BundleUtils.getIntFromBundle(getArguments());

		// Each of the thirty views gets its own listener instance, and all behave the same,
		// because the listener reads the colour from the clicked view rather than from any state
		// of its own.
		v.findViewById(R.id.z1).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z2).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z3).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z4).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z5).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z6).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z7).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z8).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z9).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z10).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z11).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z12).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z13).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z14).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z15).setOnClickListener(new ColorOnClickListener());

		v.findViewById(R.id.z16).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z17).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z18).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z19).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z20).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z21).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z22).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z23).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z24).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z25).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z26).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z27).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z28).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z29).setOnClickListener(new ColorOnClickListener());
		v.findViewById(R.id.z30).setOnClickListener(new ColorOnClickListener());

		return v;
	}

	private class ColorOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Every clickable view's background must be a ColorDrawable, otherwise this cast
			// throws ClassCastException on the tap.
			ColorDrawable cd = (ColorDrawable) v.getBackground();
			int colour = cd.getColor();

			Bundle bundle = new Bundle();
			// Order matters to the reader: index 0 is the position and index 1 is the colour,
			// matching how onActivityResult splits the array.
			BundleUtils.addIntArrayToBundle(bundle, new int[] { mPosition, colour });

			Intent dataIntent = new Intent();
			dataIntent.putExtras(bundle);
			// The result is set before finish() so that it is attached when the activity closes.
			getActivity().setResult(Activity.RESULT_OK, dataIntent);
			getActivity().finish();
		}
	}

}
