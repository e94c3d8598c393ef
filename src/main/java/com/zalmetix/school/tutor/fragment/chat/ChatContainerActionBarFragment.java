/*
 * Fills the chat screen's action bar: lock, unlock, blank, view, rewards, message and send-link
 * icons go on the left, and help, info and help requests go on the right. The help icon is added
 * only when getHelpUrl returns a page.
 */
package com.zalmetix.school.tutor.fragment.chat;

import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.school.tutor.fragment.results.ResultsActionBarFragment;

public class ChatContainerActionBarFragment extends ResultsActionBarFragment{

    @Override
    protected void onAttachActionBarIcons(ActionBar actionBar) {
        actionBar.addActionBarItemLeft(mLockIcon);
        actionBar.addActionBarItemLeft(mUnlockIcon);
        actionBar.addActionBarItemLeft(mBlankIcon);

        if (getHelpUrl() != null) {
            actionBar.addActionBarItem(mHelpIcon);
        }
        actionBar.addActionBarItem(mInfoIcon);
        actionBar.addActionBarItem(mHelpRequests);

        actionBar.addActionBarItemLeft(mViewIcon);
        actionBar.addActionBarItemLeft(mRewardsIcon);
        actionBar.addActionBarItemLeft(mMessageIcon);
        actionBar.addActionBarItemLeft(mSendLinkIcon);
    }

    /**
     * The fixed page name means the help test in onAttachActionBarIcons passes unless a subclass
     * overrides this method.
     */
    @Override
    public String getHelpUrl() { return "Chat.htm"; }
}
