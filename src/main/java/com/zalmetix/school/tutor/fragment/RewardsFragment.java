/*
 * Adds a reward, removes one, or clears all rewards for a set of students, then closes the
 * overlay. getTargetTokens chooses the students: the token array from the arguments if there is
 * one, otherwise the clients of the argument group, otherwise those of a fixed default group.
 * Clearing first opens a confirmation dialog activity and acts only on RESULT_OK. Because that
 * result may arrive while this fragment is not resumed, closing can be put off to onResume through
 * mShouldCloseOnResume.
 */
package com.zalmetix.school.tutor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.CoreGroup;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.activity.MainNavigationActivity;
import com.zalmetix.school.tutor.activity.TutorDialogActivity;
import com.zalmetix.school.tutor.fragment.actionbar.ActionBarFragment;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.utils.BundleUtils;

public class RewardsFragment extends TutorFragment {

    /**
     * Sent with the confirmation intent and checked again in the result listener.
     */
    private static final int REQUEST_CODE_CONFIRM = 0;
    /**
     * Set when a confirmed clear finishes while the fragment is not resumed. onResume reads it and
     * resets it.
     */
    private boolean mShouldCloseOnResume = false;
    /**
     * Null when the arguments carry no token array, which makes getTargetTokens fall back to a
     * group.
     */
    int[] mSelectedClientTokens;
    CoreGroup mSelectedGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_rewards, container, false);

        View addButton = view.findViewById(R.id.addReward);
        View removeButton = view.findViewById(R.id.removeReward);
        View clearButton = view.findViewById(R.id.clearReward);
        mSelectedClientTokens = BundleUtils.getIntArrayFromBundle(getArguments());
        try {
            // A group token of 0 means no group, and getTargetTokens then takes all students.
            int groupToken = BundleUtils.getIntFromBundle(getArguments());
            if (groupToken != 0)
                mSelectedGroup = new CoreGroup(NativeService.getInstance(), groupToken);
        } catch (NativeService.ServiceMissingException e) {
            Log.e(e);
            // Without the service, no button or background listener is set, so taps do nothing.
            return view;
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Targets are worked out at click time, so group members are read when the
                    // button is pressed, and each token gets a new Client.
                    for (int token : getTargetTokens()) {
                        new Client(NativeService.getInstance(), token).addReward();
                    }
                } catch (NativeService.ServiceMissingException e) {
                    Log.e(e);
                }
                // Closes even when the service was missing and no reward changed.
                getTutorActivity().popBackstack();
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    for (int token : getTargetTokens()) {
                        new Client(NativeService.getInstance(), token).removeReward();
                    }
                } catch (NativeService.ServiceMissingException e) {
                    Log.e(e);
                }
                getTutorActivity().popBackstack();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TutorDialogActivity.class);
                intent.setAction(ConfirmationDialogFragment.class.getCanonicalName());

                getTutorActivity().startActivityForResult(intent, REQUEST_CODE_CONFIRM, new MainNavigationActivity.OnActivityResultListener() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        // Any other request code or result leaves both the rewards and the overlay
                        // as they are.
                        if (requestCode == REQUEST_CODE_CONFIRM && resultCode == Activity.RESULT_OK) {
                            try {
                                for (int token : getTargetTokens()) {
                                    new Client(NativeService.getInstance(), token).clearRewards();
                                }
                            } catch (NativeService.ServiceMissingException e) {
                                Log.e(e);
                            }

                            // popBackstack runs only while the fragment is resumed. Otherwise the
                            // flag defers it to the next onResume.
                            if (isResumed())
                                getTutorActivity().popBackstack();
                            else
                                mShouldCloseOnResume = true;
                        }
                    }
                });
            }
        });

        view.findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTutorActivity().popBackstack();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mShouldCloseOnResume) {
            mShouldCloseOnResume = false;
            getTutorActivity().popBackstack();
        }
    }

    /**
     * Returns the argument array itself when students were chosen. Otherwise it converts the
     * group's client token list to an array.
     */
    protected int[] getTargetTokens() {
        int[] tokens;

        if (mSelectedClientTokens != null) {
            tokens = mSelectedClientTokens;
        } else {
            CoreGroup group;
            if (mSelectedGroup != null)
                group = mSelectedGroup;
            else {
                try {
                    // -2 selects the group of all clients
                    group = new CoreGroup(NativeService.getInstance(), -2);
                } catch (NativeService.ServiceMissingException e) {
                    Log.e(e);
                    // Without the service, an empty array makes the callers' loops do nothing.
                    return new int[0];
                }
            }

            tokens = ActionBarFragment.getListAsArray(group.getClientTokenListDuplicate());
        }

        return tokens;
    }

    @Override
    public boolean isFragmentInBackStack() {
        return false;
    }
}
