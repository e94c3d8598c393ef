/*
 * Shows the students as a thumbnail grid inside the chat screen, with the tab bar hidden and a
 * selection list of its own. It passes each session update on to the parent ChatContainerFragment.
 * At first creation it preselects the first token from its arguments when that client's session is
 * connected. While resumed it listens to ClientSession, posts each update to mHandler, and
 * forwards mAdapter upward, so the chat pane follows the grid.
 */
package com.zalmetix.school.tutor.fragment.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.ClientSession;
import com.zalmetix.decatur.object.CoreGroup;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.adapter.TutorActionBarAdapter;
import com.zalmetix.school.tutor.adapter.clients.ThumbnailStudentAdapter;
import com.zalmetix.school.tutor.fragment.results.ResultsFragment;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.utils.BundleUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatResultsFragment extends ResultsFragment{

    @Override
    public String getActionBar() {
        return ChatContainerActionBarFragment.class.getCanonicalName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        View tabBar = result.findViewById(R.id.tabContainer);

        tabBar.setVisibility(View.GONE);

        // Preselection happens only on a first creation. For example, arguments that select tokens
        // 4 and 8 preselect only 4, and only if client 4's session is connected.
        if (savedInstanceState == null) {
            try {
                TutorActionBarAdapter adapter = BundleUtils.getEmptyAdapterFromBundle(getArguments(), mHandler, getActivity());
                int intToken = 0;
                if (adapter.getSelectedTokens().size() > 0) {
                    intToken = adapter.getSelectedTokens().get(0);

                    Client client = new Client(NativeService.getInstance(), intToken);

                    if (client.isSessionConnected()) {
                        if (intToken > 0) {
                            mAdapter.addSelectedToken(intToken);
                        }
                    }
                }
            } catch (NativeService.ServiceMissingException e) {
                Log.e(e);
            }
        }

        return result;
    }

    /**
     * Any update, whatever token it names, passes the whole adapter upward on mHandler's thread.
     */
    ClientSession.AdapterListenable chatListener = new ClientSession.AdapterListenable() {
        @Override
        public void onUpdated(int token) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callOnUpdateFromList(mAdapter);
                }
            });
        }
    };

    /**
     * The parent must be a ChatContainerFragment; any other parent makes the cast throw. A refresh
     * that comes after the chat screen has gone (no parent) is dropped.
     */
    @Override
    public void callOnUpdateFromList(TutorActionBarAdapter adapter) {
        if (getParentFragment() != null)
            ((ChatContainerFragment)getParentFragment()).callOnUpdateFromList(adapter);
    }

    @Override
    protected void setAdapter(int type) {
        try {
            // The grid is always built over CoreGroup -2, whatever type is passed. The anonymous
            // adapter keeps its selected tokens in a list that belongs to this adapter instance.
            setAdapter(new ThumbnailStudentAdapter(mHandler, getActivity(), new CoreGroup(NativeService.getInstance(), -2)) {
                private List<Integer> mSelectedTokens = new ArrayList<Integer>();

                @Override
                protected List<Integer> getModifiableSelectedTokens() {
                    return mSelectedTokens;
                }
            });

            // Columns take the thumbnail width, so the number of columns follows the width of the
            // grid.
            mGridView.setNumColumns(GridView.AUTO_FIT);
            mGridView.setColumnWidth(getAdapter().getThumbnailWidth());

            mZoomIn.setVisibility(View.VISIBLE);
            mZoomOut.setVisibility(View.VISIBLE);

            resumeThumbnails();
            attachAdapter();
        } catch (NativeService.ServiceMissingException sme) {
            Log.e(sme);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is registered only while resumed and is removed in onPause, so a paused
        // grid forwards no updates.
        ClientSession.addAdapterListener(chatListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        ClientSession.removeAdapterListener(chatListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        getTutorActivity().setSelectedMenuIcon(5);
    }
}
