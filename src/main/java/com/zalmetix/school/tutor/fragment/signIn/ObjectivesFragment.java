/*
 * Lets the tutor edit the lesson title, tutor name, objectives and outcomes of the signed-in room,
 * save them, and go on to the main navigation, or sign out of the room instead. onCreateView fills
 * the four fields from the tutor object got from NativeService. The resume button saves them
 * through saveRoomInformation and then starts MainNavigationActivity. onResume fetches the room,
 * register and survey and registers a sign-in status listener, which onPause removes. Sign-out
 * runs the room's signOut on a background thread alongside a 2-second timeout thread. If no
 * signed-out status has come by then, the timeout thread sets it, and the listener then removes
 * this fragment.
 */
package com.zalmetix.school.tutor.fragment.signIn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.material.textfield.TextInputLayout;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreRegister;
import com.zalmetix.decatur.object.CoreRoom;
import com.zalmetix.decatur.object.CoreSurvey;
import com.zalmetix.decatur.object.CoreTutor;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.activity.MainNavigationActivity;
import com.zalmetix.school.tutor.activity.SplashActivity;
import com.zalmetix.school.tutor.fragment.TutorFragment;
import com.zalmetix.school.tutor.fragment.settings.ApplicationSettingsFragment;
import com.zalmetix.school.tutor.service.NativeService;

public class ObjectivesFragment extends TutorFragment {

    /**
     * Set once in onCreateView; it stays null if the service was missing then, which onResume
     * checks before use.
     */
    CoreTutor mCurrentTutor;
    CoreRoom mCoreRoom;
    CoreRegister mCoreRegister;
    CoreSurvey mCoreSurvey;


    View mTutorNameValidation;
    TextInputLayout mLessonTitle;
    TextInputLayout mTutorName;
    TextInputLayout mObjectives;
    TextInputLayout mOutcomes;


    private ImageView mStartStopIcon;
    private ProgressBar mStartStopProgress;
    /**
     * Non-null only from the start of a sign-out until the listener sees the signed-out status,
     * which interrupts and clears it.
     */
    private SignOutTimeOutThread mSignOutTimeOut;

    private View mResumeRoom;
    private View mStopRoom;
    private View mSettings;

    public ObjectivesFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_objectives, container, false);

        mLessonTitle = view.findViewById(R.id.lessonTitle);
        mTutorName = view.findViewById(R.id.tutorName);
        mTutorNameValidation = view.findViewById(R.id.tutorNameValidation);
        mObjectives = view.findViewById(R.id.objectives);
        mOutcomes = view.findViewById(R.id.outcomes);

        mStartStopIcon = view.findViewById(R.id.startStopIcon);
        mStartStopProgress = view.findViewById(R.id.startStopProgressBar);

        mResumeRoom = view.findViewById(R.id.resumeRoom);
        mStopRoom = view.findViewById(R.id.stopRoom);

        mSettings = view.findViewById(R.id.settings);

        mResumeRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Only an exactly empty name is rejected, so a name made only of spaces passes
                    // and is saved.
                    if ( mTutorName.getEditText().getText().toString().equals("")){
                        mTutorNameValidation.setVisibility(View.VISIBLE);

                    }else{
                        mTutorNameValidation.setVisibility(View.GONE);
                        // The edits are written to the tutor before the next activity starts.
                        saveRoomInformation();
                        startActivity();
                    }

                } catch (CoreMissingException e) {
                    // A failure in updateObjectives hands control to the host's service-missing
                    // handling; the cast requires the host to be a SplashActivity.
                    Log.e(e);
                    ((SplashActivity)getActivity()).onServiceMissing();
                }
            }
        });

        mStopRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signOutOfRoom();
            }
        });

        mSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SplashActivity)getActivity()).setContentFragment(new ApplicationSettingsFragment());
            }
        });

        try{
            mCurrentTutor = NativeService.getTutor();
        } catch (NativeService.ServiceMissingException me){
            Log.e("ObectivesFragment", "Core missing, closing");
            ((SplashActivity)getActivity()).onServiceMissing();
            // The view is returned with empty fields and mCurrentTutor left null.
            return view;
        }

        mLessonTitle.getEditText().setText(mCurrentTutor.getLessonTitle());
        mTutorName.getEditText().setText(mCurrentTutor.getTutorName());
        mObjectives.getEditText().setText(mCurrentTutor.getObjectives());
        mOutcomes.getEditText().setText(mCurrentTutor.getOutcomes());

        return view;
    }

    private void startActivity(){
        MainNavigationActivity.startActivity(getActivity(), new Bundle());
        // Sets the fade-in enter animation and the shrink-to-top-left exit animation for the
        // activity just started.
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.shrink_to_top_left);
    }

    /**
     * Copies the current text of all four fields into the tutor, then calls updateObjectives. Any
     * CoreMissingException goes to the caller.
     */
    public void saveRoomInformation() throws CoreMissingException {
        mCurrentTutor.setLessonTitle(mLessonTitle.getEditText().getText().toString());
        mCurrentTutor.setTutorName(mTutorName.getEditText().getText().toString());
        mCurrentTutor.setObjectives(mObjectives.getEditText().getText().toString());
        mCurrentTutor.setOutcomes(mOutcomes.getEditText().getText().toString());
        mCurrentTutor.updateObjectives();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Arguments go in the order title, objectives, outcomes, then tutor name, which differs
        // from the order of the setters in saveRoomInformation.
        // mCurrentTutor is null when the service was missing as the view was made.
        if (mCurrentTutor != null)
            mCurrentTutor.isModified(
                mLessonTitle.getEditText().getText().toString(),
                mObjectives.getEditText().getText().toString(),
                mOutcomes.getEditText().getText().toString(),
                mTutorName.getEditText().getText().toString());

        try{
            // If any lookup throws, the later ones are skipped and no listener is added.
            mCoreRoom = NativeService.getRoom();
            mCoreRegister = NativeService.getRegister();
            mCoreSurvey = NativeService.getSurvey();
            mCoreRoom.addSignInStatusListener(mStatusChangeListener);
        }catch (NativeService.ServiceMissingException se){
            ((SplashActivity)getActivity()).onServiceMissing();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed only if onResume got a room.
        if (mCoreRoom != null) {
            CoreRoom.removeSignInStatusListener(mStatusChangeListener);
        }
    }


    private CoreRoom.SignInStatusChangedListenable mStatusChangeListener = new CoreRoom.SignInStatusChangedListenable() {
        @Override
        public void onSignInStatusChanged(final int status) {
            // The callback's work is posted to mHandler so the view changes run there; status is
            // final so the Runnable can capture it.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == CoreRoom.STATUS_SIGNED_OUT) {

                        // Stopping the timeout keeps it from setting the signed-out status a
                        // second time.
                        if (mSignOutTimeOut != null) {
                            mSignOutTimeOut.interrupt();
                            mSignOutTimeOut = null;
                        }

                        // No activity means the fragment is detached, so there is nothing to
                        // remove it from.
                        if (getActivity() == null)
                            return;

                        ((SplashActivity) getActivity()).removeContentFragment(ObjectivesFragment.this);

                    } else if (status == CoreRoom.STATUS_SIGNING_OUT) {

                        mStartStopProgress.setVisibility(View.VISIBLE);
                        mStartStopIcon.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    };

    @Override
    public boolean onBackPressed()
    {
        // Back is always reported as handled, so the default back behaviour never runs here; it
        // starts a sign-out instead.
        signOutOfRoom();

        return true;
    }



    private void signOutOfRoom()
    {
        // The room's sign-out and its timeout run only for a signed-in room. The register and
        // survey are closed whenever they are in progress or complete, whatever the room's state.
        if (mCoreRoom.isSignedIn()) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        mCoreRoom.signOut();
                    } catch (CoreMissingException e) {
                        Log.e(e);
                        ((SplashActivity)getActivity()).onServiceMissing();
                    }
                }
            };
            t.start();
            // Started right after the sign-out thread, so the 2-second window counts from the
            // sign-out request.
            mSignOutTimeOut = new SignOutTimeOutThread();
            mSignOutTimeOut.start();
        }
        if (mCoreRegister.isComplete() || mCoreRegister.inProgress())
            mCoreRegister.signOut();
        if (mCoreSurvey.inProgress() || mCoreSurvey.isComplete())
            mCoreSurvey.closeSurvey();

    }


    private class SignOutTimeOutThread extends Thread {

        @Override
        public void run() {

            // wait a little bit for any outstanding messages to be processed
            try {
                // An interrupt during this sleep means the real signed-out status arrived, so the
                // thread returns without acting.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }

            // If we have reached here, then we know that the signout has not been received and we need to fake it
            try {
                CoreRoom room = NativeService.getRoom();
                room.setSignedInStatus(CoreRoom.STATUS_SIGNED_OUT);
            } catch (NativeService.ServiceMissingException me) {
                // If the room is gone when the timer fires, only a warning is logged.
                Log.w(getLoggingName(), "SignOut timer fired but the room has been unhooked");
            }

        }
    }
}
