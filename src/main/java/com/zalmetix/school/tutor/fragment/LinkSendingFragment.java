/*
 * Builds Client targets and an optional CoreGroup from the argument tokens, titles the overlay
 * from them, and on Send wraps the typed link in a JSON object under the key "URL" and passes it
 * to the core module once per target whose session is connected. The target list and group are
 * shared by onCreateView, the send handler and refreshIcons, which sets the send button state from
 * them. Send and a tap on the background both hide the keyboard and pop the back stack. When the
 * arguments name no students and no group, onCreateView pops the back stack at once.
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
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overlay that sends one web link to the chosen students, or to the group's students when none
 * are chosen. It overrides isFragmentInBackStack to return false.
 */
public class LinkSendingFragment extends TutorFragment {
    /**
     * Chosen students, one Client per token from the arguments. When it is empty at send time, the
     * group's clients are added to it.
     */
    private List<Client> mTargets = Collections.synchronizedList(new ArrayList<>());
    private View mSendButton;
    /**
     * Stays null when the group token is 0 or the service was missing.
     */
    private CoreGroup mSelectedGroup;
    private EditText mLinkValue;
    /**
     * Shown only while the link field is empty when Send is pressed.
     */
    private TextView mLinkValidation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_link, container, false);

        // If the service is missing partway through, the clients added so far are kept and the
        // group stays unset, and the heading below works with whatever was filled in.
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
        // With 3 targets, the plural string is formatted with "3". With one target it uses that
        // student's name, and with none it uses the group's name.
        if (mTargets.size() > 1)
            heading.setText(String.format(getResources().getString(R.string.sendingToSStudents), mTargets.size() + ""));
        else if (mTargets.size() == 1) {
            String text = getResources().getString(R.string.sendingToSStudent);

            try {
                // If the name lookup fails, the heading shows the string unformatted.
                text = String.format(text, mTargets.get(0).getName() + "");
            } catch (CoreMissingException e) {
                Log.e(e);
            }
            heading.setText(text);
        } else if (mSelectedGroup != null) {
            String text = getResources().getString(R.string.sendLinkToGroupS);

            try {
                //Do we really want to do this in the UI thread?
                text = String.format(text, mSelectedGroup.getName() + "");
            } catch (CoreMissingException e) {
                Log.e(e);
            }
            heading.setText(text);
        } else {
            // There is no student and no group to send to, so the overlay closes and none of the
            // listeners below is set.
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
                    for (Client client : mTargets) {
                        // Clients without a connected session are skipped silently.
                        if (!client.isSessionConnected())
                            continue;

                        String link = mLinkValue.getText().toString();
                        String scheme = link.toLowerCase(Locale.ROOT);
                        if (!scheme.startsWith("http://") && !scheme.startsWith("https://") && !scheme.startsWith("ftp://"))
                            link = "http://" + link;

                        JSONObject json = new JSONObject();
                        try {
                            json.put("URL", link);
                            // A JSON or core failure for one client is logged, and the loop goes
                            // on to the next client.
                            NativeService.getInstance().getCoreMod().sendQuickLaunchItem(1, json.toString(), client.getSessionToken());
                        } catch (JSONException e) {
                            Log.e(e);
                        } catch (CoreMissingException e) {
                            Log.e(e);
                        }
                    }
                    // Runs once the loop ends, whether or not any client was reached.
                    ActivityUtils.hideKeyboard(getActivity());
                    getTutorActivity().popBackstack();
                }
            }
        });

        mLinkValue = view.findViewById(R.id.linkValue);
        mLinkValidation = view.findViewById(R.id.linkValidation);

        view.findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.hideKeyboard(getActivity());
                getTutorActivity().popBackstack();
            }
        });

        mLinkValue.requestFocus();

        return view;
    }

    /**
     * An empty field shows the validation text and returns false. Any other text, even spaces,
     * hides the text and passes.
     */
    private boolean isValid() {
        boolean valid = true;

        if (mLinkValue.getText().toString().equals("")) {
            mLinkValidation.setVisibility(View.VISIBLE);
            return false;
        } else
            mLinkValidation.setVisibility(View.GONE);

        return valid;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshIcons();
    }

    /**
     * Shows the send button at full opacity and enables it when there are chosen students or the
     * group has client tokens. Otherwise it dims the button to 0.2 and disables it.
     */
    public void refreshIcons() {
        // The button is still null when onCreateView closed the overlay early or has not run yet.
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
