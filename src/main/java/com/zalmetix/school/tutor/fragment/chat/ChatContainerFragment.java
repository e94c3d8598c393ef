/*
 * Builds the chat screen from two child fragments that both get this fragment's own arguments: a
 * student grid (ChatResultsFragment) and the chat session (ChatFragment). Selection refreshes from
 * the grid come up through callOnUpdateFromList here and are passed down to the chat session. The
 * screen counts as a root fragment and uses ChatContainerActionBarFragment for its action bar.
 */
package com.zalmetix.school.tutor.fragment.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.zalmetix.library.common.fragment.LoggingFragment;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.adapter.TutorActionBarAdapter;
import com.zalmetix.school.tutor.fragment.TutorFragment;

public class ChatContainerFragment extends TutorFragment {

    /**
     * Both child references are set in onCreateView, either by creating the children or by looking
     * them up after a restore.
     */
    ChatResultsFragment mChatResults;
    ChatFragment mChatFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_chat_container, container, false);

        // On a first creation the children are built and added. After a restore the fragment
        // manager has already recreated them, so they are only looked up by container id; adding
        // them again would put a second copy in each container.
        if (savedInstanceState == null) {
            mChatResults = (ChatResultsFragment) LoggingFragment.instantiate(getActivity(), ChatResultsFragment.class.getCanonicalName());
            mChatResults.setArguments(getArguments());
            mChatFragment = (ChatFragment) LoggingFragment.instantiate(getActivity(), ChatFragment.class.getCanonicalName());
            mChatFragment.setArguments(getArguments());

            FragmentTransaction fT = getChildFragmentManager().beginTransaction();
            fT.add(R.id.chatResults, mChatResults);
            fT.add(R.id.chatSession, mChatFragment);

            fT.commit();
        } else {
            mChatResults = (ChatResultsFragment) getChildFragmentManager().findFragmentById(R.id.chatResults);
            mChatFragment = (ChatFragment) getChildFragmentManager().findFragmentById(R.id.chatSession);
        }

        return result;
    }

    @Override
    public void callOnUpdateFromList(TutorActionBarAdapter adapter) {
        super.callOnUpdateFromList(adapter);

        // The reference is null before onCreateView runs, or if the lookup after a restore finds
        // nothing in the chatSession container.
        if (mChatFragment != null) {
            mChatFragment.onUpdateFromList(adapter);
        }
    }

    @Override
    public boolean isRootFragment() {
        return true;
    }

    @Override
    public String getActionBar() {
        return ChatContainerActionBarFragment.class.getCanonicalName();
    }
}
