/*
 * Extends the results action bar with three Q&A icons: ask a question, end the Q&A session, and
 * open the Q&A options. onCreateActionBarIcons builds the three icons after the inherited ones.
 * onAttachActionBarIcons then appends them to the right-snapped items after the inherited attach
 * has run. Attaching relies on creation having run first, since the three fields stay null until
 * then.
 */
package com.zalmetix.school.tutor.fragment.qanda;

import android.os.Bundle;
import android.view.View;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.fragment.actionbar.ActionBarIconLarge;
import com.zalmetix.school.tutor.fragment.results.ResultsActionBarFragment;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.utils.BundleUtils;

/**
 * Action bar for the Q&A screen: the results icons, plus asking a question, ending the Q&A session
 * and the Q&A options.
 */
public class QandAResultsActionBarFragment extends ResultsActionBarFragment
{
	private ActionBarIconLarge mAskIcon;
	private ActionBarIconLarge mEndIcon;
	private ActionBarIconLarge mOptionsIcon;

	@Override
	protected void onCreateActionBarIcons()
	{
		super.onCreateActionBarIcons();

		// The question goes to the selected students, or to every student when none is selected.
		mAskIcon = new ActionBarIconLarge(android.R.drawable.ic_menu_help, getResources().getString(R.string.askQuestion), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A fresh bundle carries only the target students. It holds no question type and
				// no round flag, so the wizard reads -1 for the type and false for the round and
				// starts as a first round.
				Bundle bundle = new Bundle();
				BundleUtils.addIntArrayToBundle(bundle, getListAsArray(getTargetClients()));
				getTutorActivity().setContentFragment(QandAQuestion1TypeFragment.class.getCanonicalName(), bundle);
			}
		});

		// QandAResultsFragment.onEndQandA updates the screen when the session reports the end.
		mEndIcon = new ActionBarIconLarge(android.R.drawable.ic_menu_close_clear_cancel, getResources().getString(R.string.endQandA), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// This only asks the session to end. A missing core is logged and the tap does
					// nothing else.
					NativeService.getInstance().getQandASession().endQandA();
				}
				catch (CoreMissingException e)
				{
					Log.e(e);
				}
			}
		});

		mOptionsIcon = new ActionBarIconLarge(android.R.drawable.ic_menu_preferences, getResources().getString(R.string.qandaOptions), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The options screen gets an empty bundle, so none of the current selection goes
				// with it.
				getTutorActivity().setContentFragment(QandAOptionsFragment.class.getCanonicalName(), new Bundle());
			}
		});
	}

	/**
	 * Snapped to the right, so a narrow screen never trims them: they are the only way into and out
	 * of a question.
	 */
	@Override
	protected void onAttachActionBarIcons(ActionBar actionBar)
	{
		super.onAttachActionBarIcons(actionBar);

		// mActionBarItemsAtRightSnap is a list on the library ActionBar. These three are appended
		// after whatever the inherited attach put there, in ask, end, options order.
		actionBar.mActionBarItemsAtRightSnap.add(mAskIcon);
		actionBar.mActionBarItemsAtRightSnap.add(mEndIcon);
		actionBar.mActionBarItemsAtRightSnap.add(mOptionsIcon);
	}
}
