/*
 * Supplies the action bar for the question-setup steps, adding the lock, unlock and blank items on
 * the left in that order.
 */
package com.zalmetix.school.tutor.fragment.qanda;

import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.school.tutor.fragment.actionbar.ActionBarFragment;

public class QandAQuestion0ActionBarFragment extends ActionBarFragment {

	protected void onAttachActionBarIcons(ActionBar actionBar) {
		actionBar.addActionBarItemLeft(mLockIcon);
		actionBar.addActionBarItemLeft(mUnlockIcon);
		actionBar.addActionBarItemLeft(mBlankIcon);
	}

}
