/*
 * Edits the rules of the current QandASession through checkboxes, a text field and seek bars:
 * rewards, exclusions, how many placed results to show, result ordering, and sound on/off and
 * volume for tutor and student. On a fresh creation the form is filled from the session. Save
 * copies every control back into the session and leaves, while Back or a tap on the background
 * leaves without writing. Two controls act at once instead of waiting for Save: the tutor-sound
 * box writes the core's PlaySounds setting, and dragging the tutor seek bar stores its value in
 * the VOLUME shared preferences. While a Q&A is running, onResume disables the rule controls.
 */
package com.zalmetix.school.tutor.fragment.qanda;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.google.android.material.textfield.TextInputLayout;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.QandASession;
import com.zalmetix.library.common.util.ActivityUtils;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.fragment.TutorFragment;
import com.zalmetix.school.tutor.service.NativeService;

public class QandAOptionsFragment extends TutorFragment {
    private CheckBox mOnCorrectReward;
    private CheckBox mOnCorrectExclude;
    private CheckBox mOnIncorrectPunish;
    private CheckBox mOnIncorrectExclude;
    private TextInputLayout mResultsToDisplay;
    private CheckBox mOrderResultsList;
    private CheckBox mOnlyShowTopResults;
    private CheckBox mTutorSound;
    private CheckBox mStudentSound;
    private SeekBar mTutorProgressBar;
    private SeekBar mStudentProgressBar;

    /**
     * Obtained from NativeService in onCreateView, then read by fillValuesFromSession and written
     * by fillSessionFromValues; if it cannot be obtained, the fragment leaves before any buttons
     * are wired.
     */
    private QandASession mSession;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_qanda_options, container, false);
        mOnCorrectReward = v.findViewById(R.id.studentGetsReward);
        mOnCorrectExclude = v.findViewById(R.id.onCorrectStudentExcluded);
        mOnIncorrectPunish = v.findViewById(R.id.studentLosesAReward);
        mOnIncorrectExclude = v.findViewById(R.id.onInCorrectStudentExcluded);
        mResultsToDisplay = v.findViewById(R.id.numberOfResultsToDisplay);
        mOrderResultsList = v.findViewById(R.id.showOrderedResultsListAtStudent);
        mOnlyShowTopResults = v.findViewById(R.id.onlyShowTopResultsInList);
        mTutorSound = v.findViewById(R.id.tutorSound);
        mStudentSound = v.findViewById(R.id.studentSound);
        mTutorProgressBar = v.findViewById(R.id.tutorSoundProgressBar);
        mStudentProgressBar = v.findViewById(R.id.studentSoundProgressBar);

        View backButton = v.findViewById(R.id.back);
        View saveButton = v.findViewById(R.id.save);


        // Toggling tutor sound also enables or disables its volume bar and pushes the value to the
        // core right away, independent of Save; a missing core is only logged, and the box stays
        // changed.
        mTutorSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mTutorProgressBar.setEnabled(isChecked);

                try {
                    NativeService.getInstance().getCoreMod().setConfigBool("General", "PlaySounds", isChecked);
                } catch (CoreMissingException e) {
                    Log.e(e);
                }
            }
        });


        mStudentSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mStudentProgressBar.setEnabled(isChecked);
            }
        });

        mTutorProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Non-null only between onStartTrackingTouch and onStopTrackingTouch, so it serves as
            // a flag meaning the user is dragging the thumb.
            AudioManager am;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                am = null;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Programmatic setProgress calls, such as those in fillValuesFromSession, run
                // while am is null and so do not overwrite the stored preference; only user drags
                // are saved, with commit() writing synchronously on each progress step.
                if (am == null) return;

                getActivity().getApplicationContext()
                        .getSharedPreferences("VOLUME", Context.MODE_PRIVATE).edit()
                        .putInt("VOLUME", progress).commit();
            }
        });

        // Keeps the top-results box dependent on this one, through
        // refreshShowOrderedResulstCheckbox.
        mOrderResultsList.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                try {
                    refreshShowOrderedResulstCheckbox(isChecked);
                } catch (CoreMissingException e) {
                    Log.e(e);
                }
            }
        });

        try {
            mSession = NativeService.getInstance().getQandASession();
            // The form is filled only on first creation; when state is being restored, the session
            // values are not reapplied and the controls keep their restored values.
            if (savedInstanceState == null) fillValuesFromSession();
        } catch (Exception e) {
            Log.e(e);
            getTutorActivity().popBackstack();
            return v;
        }


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.hideKeyboard(getActivity());
                getTutorActivity().popBackstack();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The session is written before leaving; if the core is missing, the exception
                    // is logged and the fragment stays open, so the form keeps its values.
                    fillSessionFromValues();
                    ActivityUtils.hideKeyboard(getActivity());
                    getTutorActivity().popBackstack();
                } catch (CoreMissingException e) {
                    Log.e(e);
                }
            }
        });

        // A tap anywhere on the form background behaves like Back: the form closes without saving.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.hideKeyboard(getActivity());
                getTutorActivity().popBackstack();
            }
        });

        // Prevents values below 1 in the number of results to display
        mResultsToDisplay.getEditText().addTextChangedListener(new TextWatcher() {
            // Empty text is let through so the user can clear the field before typing. Anything
            // that parses below 1, or fails to parse (such as a lone '-' or a number beyond int
            // range), is replaced with '1'. That setText re-enters this method with '1', which
            // passes, so the recursion stops. Example: typing '0' gives 0 < 1, so the field
            // becomes '1'.
            public void afterTextChanged(Editable s) {
                try {
                    if (s.toString().equals("")) return;

                    int val = Integer.parseInt(s.toString());
                    if (val < 1) mResultsToDisplay.getEditText().setText("1");
                } catch (NumberFormatException e) {
                    mResultsToDisplay.getEditText().setText("1");
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        return v;
    }

    /**
     * Has effect only when no Q&A is running, which matches onResume disabling these controls
     * during a run. The top-results box is enabled only while ordered results are on, and
     * unchecking ordered results also unchecks top results, so the two cannot be saved as
     * top-results on with ordering off.
     */
    private void refreshShowOrderedResulstCheckbox(boolean isChecked) throws CoreMissingException {
        if (!NativeService.getInstance().isQandARunning()) {
            mOnlyShowTopResults.setEnabled(isChecked);
            if (!isChecked) mOnlyShowTopResults.setChecked(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Re-evaluated on each resume, so the rule controls reflect whether a Q&A started or
            // stopped while this fragment was paused; a missing service is logged and leaves their
            // enabled state as it was. Sound controls are not touched here.
            boolean enableItems = !NativeService.getInstance().isQandARunning();

            mOnCorrectReward.setEnabled(enableItems);
            mOnCorrectExclude.setEnabled(enableItems);
            mOnIncorrectPunish.setEnabled(enableItems);
            mOnIncorrectExclude.setEnabled(enableItems);
            mResultsToDisplay.setEnabled(enableItems);
            mOrderResultsList.setEnabled(enableItems);
            mOnlyShowTopResults.setEnabled(enableItems);

        } catch (NativeService.ServiceMissingException e) {
            Log.e(e);
        }
    }

    @Override
    public boolean isFragmentInBackStack()
    {
        return false;
    };

    /**
     * Called only from onCreateView on a fresh creation, after the listeners are attached, so a
     * setChecked that changes a box's state also fires its listener; for example, the tutor-sound
     * listener writes PlaySounds back to the core.
     */
    private void fillValuesFromSession() throws CoreMissingException {
        mOnCorrectReward.setChecked(mSession.getRewardForCorrect());
        mOnCorrectExclude.setChecked(mSession.getExcludeIfCorrect());
        mOnIncorrectPunish.setChecked(mSession.getPunishForIncorrect());
        mOnIncorrectExclude.setChecked(mSession.getExcludeIfIncorrect());
        mResultsToDisplay.getEditText().setText(mSession.getPlacedStudentCount() + "");
        mOrderResultsList.setChecked(mSession.getShowResultAtStudent());

        // Posted so it runs after this method has also set the top-results box below. A
        // checked-change listener fires only on a real state change, so this call also covers the
        // case where setting the ordered box above changed nothing.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    refreshShowOrderedResulstCheckbox(mOrderResultsList.isChecked());
                } catch (CoreMissingException e) {
                    Log.e(e);
                }
            }
        });

        mOnlyShowTopResults.setChecked(mSession.getOnlyShowPlacedStudents());
        mTutorSound.setChecked(mSession.getTutorSoundEnabled());
        mTutorProgressBar.setEnabled(mSession.getTutorSoundEnabled());
        // The stored preference is applied first and then replaced by the session's tutor volume
        // on the next line, so the bar ends at the session value.
        mTutorProgressBar.setProgress(getActivity().getApplicationContext().getSharedPreferences("VOLUME", Context.MODE_PRIVATE).getInt("VOLUME", 50));
        mTutorProgressBar.setProgress(mSession.getTutorSoundVolume());
        mStudentSound.setChecked(mSession.getStudentSoundEnabled());
        mStudentProgressBar.setProgress(mSession.getStudentSoundVolume());
        mStudentProgressBar.setEnabled(mSession.getStudentSoundEnabled());
    }

    /**
     * Writes every control back into the session, in the same order that fillValuesFromSession
     * reads them.
     */
    private void fillSessionFromValues() throws CoreMissingException {
        mSession.setRewardForCorrect(mOnCorrectReward.isChecked());
        mSession.setExcludeIfCorrect(mOnCorrectExclude.isChecked());
        mSession.setPunishForIncorrect(mOnIncorrectPunish.isChecked());
        mSession.setExcludeIfIncorrect(mOnIncorrectExclude.isChecked());

        // An empty field is saved as 1, the same minimum the text watcher enforces; any other text
        // is expected to be a whole number of at least 1, because the watcher replaces anything
        // else.
        if(mResultsToDisplay.getEditText().getText().toString().equals("")) {
            mSession.setPlacedStudentCount(1);
        } else {
            mSession.setPlacedStudentCount(Integer.parseInt
                    (mResultsToDisplay.getEditText().getText().toString()));
        }

        mSession.setShowResultAtStudent(mOrderResultsList.isChecked());
        mSession.setOnlyShowPlacedStudents(mOnlyShowTopResults.isChecked());
        mSession.setTutorSoundEnabled(mTutorSound.isChecked());
        mSession.setTutorSoundVolume(mTutorProgressBar.getProgress());
        mSession.setStudentSoundEnabled(mStudentSound.isChecked());
        mSession.setStudentSoundVolume(mStudentProgressBar.getProgress());
    }
}
