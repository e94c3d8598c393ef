/*
 * Builds Client targets and an optional CoreGroup from the argument tokens, titles the overlay
 * from them, and on Send calls sendMessage on each target with the typed text and a timeout in
 * seconds. The target list and group are shared by onCreateView, the send handler and
 * refreshIcons, which enables the send button only when there is someone to send to. Send and a
 * background tap both hide the keyboard and pop the back stack. Arguments with no students and no
 * group close the overlay right away.
 */
package com.zalmetix.school.tutor.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.CoreGroup;
import com.zalmetix.library.common.util.ActivityUtils;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.utils.BundleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Overlay that sends a text message with an optional timeout to the chosen students, or to the
 * group's students when none are chosen.
 */
public class MessageSendingFragment extends TutorFragment {
    /**
     * Chosen students, one Client per argument token. Filled from the group at send time when it
     * is empty.
     */
    private List<Client> mTargets = Collections.synchronizedList(new ArrayList<>());
    private View mSendButton;
    /**
     * Null when the group token is 0 or the service was missing.
     */
    private CoreGroup mSelectedGroup;
    private EditText mMessageValue;
    /**
     * Wraps the timeout input, and its inner EditText holds the seconds text.
     */
    private TextInputLayout mTimeout;
    private TextView mMessageValidation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_message, container, false);

        // A missing service leaves any clients already added and no group, and the heading logic
        // below copes with either.
        try {
            int[] clientTokens = BundleUtils.getIntArrayFromBundle(getArguments());
            if (clientTokens != null) {
                for (int token : clientTokens)
                    mTargets.add(new Client(NativeService.getInstance(), token));
            }

            int groupToken = BundleUtils.getIntFromBundle(getArguments());
            if (groupToken != 0)
                mSelectedGroup = new CoreGroup(NativeService.getInstance(), groupToken);
        } catch (NativeService.ServiceMissingException e) {
            Log.e(e);
        }

        TextView heading = view.findViewById(R.id.heading);
        // The heading uses the count for several students, the name for one student and the
        // group's name for none. If a name lookup fails, the unformatted string is shown.
        if (mTargets.size() > 1)
            heading.setText(String.format(getResources().getString(R.string.sendingToSStudents), mTargets.size() + ""));
        else if (mTargets.size() == 1) {
            String text = getResources().getString(R.string.sendingToSStudent);

            try {
                text = String.format(text, mTargets.get(0).getName() + "");
            } catch (CoreMissingException e) {
                Log.e(e);
            }
            heading.setText(text);
        } else if (mSelectedGroup != null) {
            String text = getResources().getString(R.string.sendMessageToGroupS);

            try {
                //Do we really want to do this in the UI thread?
                text = String.format(text, mSelectedGroup.getName() + "");
            } catch (CoreMissingException e) {
                Log.e(e);
            }
            heading.setText(text);
        } else {
            // With no student and no group there is nothing to send to, so the overlay closes
            // before any listener is set.
            getTutorActivity().popBackstack();
            return view;
        }

        mSendButton = view.findViewById(R.id.send);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValid()) {
                    // With no students chosen, the group's students are the targets, as the heading
                    // says.
                    if (mTargets.isEmpty() && mSelectedGroup != null)
                        for (int token : mSelectedGroup.getClientTokenListDuplicate())
                            mTargets.add(new Client(mSelectedGroup, token));
                    // Unlike the link overlay, this loop checks no session, so every target is
                    // passed to sendMessage.
                    for (Client client : mTargets) {
                        // A blank timeout field sends 0. Otherwise the text is parsed as an
                        // integer, so "30" sends 30; the field takes at most 9 digits.
                        int seconds = 0;

                        // The timeout field is read again on each pass of the loop, so every
                        // client gets the same value.
                        if (!mTimeout.getEditText()
                                     .getText()
                                     .toString()
                                     .equals(""))
                            seconds = Integer.valueOf(mTimeout.getEditText()
                                                              .getText()
                                                              .toString());

                        client.sendMessage(mMessageValue.getText()
                                                        .toString(), seconds);
                    }
                    // Closes only after every target has been handed the message.
                    ActivityUtils.hideKeyboard(getActivity());
                    getTutorActivity().popBackstack();
                }
            }
        });

        mMessageValue = view.findViewById(R.id.messageValue);
        mTimeout = view.findViewById(R.id.timeoutValue);
        mMessageValidation = view.findViewById(R.id.messageValidation);

        view.findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.hideKeyboard(getActivity());
                getTutorActivity().popBackstack();
            }
        });

        // Focus is requested only on first creation, not when the view is rebuilt from saved
        // state.
        if (savedInstanceState == null)
            mMessageValue.requestFocus();

        return view;
    }

    /**
     * An empty message shows the validation text and blocks sending. Any non-empty text, even
     * spaces, hides it and passes.
     */
    private boolean isValid() {
        boolean valid = true;

        if (mMessageValue.getText().toString().equals("")) {
            mMessageValidation.setVisibility(View.VISIBLE);
            return false;
        } else
            mMessageValidation.setVisibility(View.GONE);

        return valid;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshIcons();
    }

    /**
     * Enables the send button at full opacity when there are chosen students or group client
     * tokens, and otherwise dims it to 0.2 and disables it. It returns early if onCreateView
     * closed the overlay before setting the button.
     */
    public void refreshIcons() {
        if (mSendButton == null)
            return;

        if ((mTargets.size() > 0) || (mSelectedGroup.getClientTokenListDuplicate().size() > 0)) {
            mSendButton.setAlpha(1);
            mSendButton.setEnabled(true);
        } else {
            mSendButton.setAlpha(0.2f);
            mSendButton.setEnabled(false);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public boolean isFragmentInBackStack() {
        return false;
    }
}
