/*
 * Shows the splash-screen room picker: a grid of rooms from IconRoomAdapter where rooms can be
 * added, renamed and deleted, and the selected one signed in. The adapter's selection callbacks
 * drive mChoosenRoom. onSomethingSelected takes the adapter's selected room, listens to its
 * sign-in status and loads its name into the editor. onNothingSelected clears mChoosenRoom and
 * disables delete. The start button signs in a signed-out room, or else opens ObjectivesFragment
 * directly. After a sign-in started here, the signed-in status callback opens ObjectivesFragment.
 * onCreateView restores the selection from saved state, the open room, or the last room signed in.
 * A text watcher validates each name edit and writes valid names to the room.
 */
package com.zalmetix.school.tutor.fragment.signIn;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreRoom;
import com.zalmetix.library.common.adapter.MultiSelectAdapter;
import com.zalmetix.library.common.service.NativeWrappingService;
import com.zalmetix.library.common.util.ActivityUtils;
import com.zalmetix.library.common.util.BundleUtils;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.activity.SplashActivity;
import com.zalmetix.school.tutor.adapter.IconRoomAdapter;
import com.zalmetix.school.tutor.fragment.TutorFragment;
import com.zalmetix.school.tutor.fragment.settings.ApplicationSettingsFragment;
import com.zalmetix.school.tutor.service.NativeService;

public class SignInFragment extends TutorFragment implements CoreRoom.SignInStatusChangedListenable, MultiSelectAdapter.OnSelectionChangedListener {

    private View mTouchCatcher;
    private TextView mRoomNameValidation;
    private ImageView mDeleteRoom;
    private ImageView mAddRoom;
    private EditText mRoomName;
    private IconRoomAdapter mRoomAdapter;
    private GridView mGridView;
    private View mStartStopContainer;
    private ImageView mStartStopIcon;
    private ProgressBar mStartStopProgress;
    private View mAddRoomShadow;
    private View mSettingsIcon;
    private View mHelpIcon;
    /**
     * The room the name editor, start button and delete button act on; null when nothing is
     * selected.
     */
    private CoreRoom mChoosenRoom;
    /** The room name's watcher, added on each resume in place of the one before. */
    private TextWatcher mRoomNameWatcher;
    View mNoRoomSelectedContainer;


    /**
     * Set only when this fragment's start button calls signIn, so a signed-in status opens
     * ObjectivesFragment only after such a call.
     */
    private boolean mSignInCalled = false;
    /**
     * Static, so the numbering of default room names is shared by every instance and carries over
     * until recycle() resets it.
     */
    private static int sRoomCount = 0;

    public SignInFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);

        mTouchCatcher = view.findViewById(R.id.touchCatcher);
        mGridView = view.findViewById(R.id.gridView);
        mDeleteRoom = view.findViewById(R.id.deleteRoom);
        mAddRoomShadow = view.findViewById(R.id.addRoomShadow);
        mAddRoom = view.findViewById(R.id.addRoom);
        mRoomName = view.findViewById(R.id.roomName);
        mRoomNameValidation = view.findViewById(R.id.roomNameValidation);
        mStartStopContainer = view.findViewById(R.id.signInContainer);
        mStartStopIcon = view.findViewById(R.id.startStopIcon);
        mStartStopProgress = view.findViewById(R.id.startStopProgressBar);
        mNoRoomSelectedContainer = view.findViewById(R.id.noSelectionContiner);
        mSettingsIcon = view.findViewById(R.id.settings);
        mHelpIcon = view.findViewById(R.id.help);


        mStartStopContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityUtils.hideKeyboard(getActivity());
                // With no room chosen, a click only hides the keyboard.
                if (mChoosenRoom == null)
                    return;

                try
                {
                    // A signed-out room is signed in. A room in any other state goes straight to
                    // ObjectivesFragment without a new sign-in.
                    if (mChoosenRoom.isSignedOut()) {
                        mSignInCalled = true;
                        mChoosenRoom.signIn();
                    }
                    else
                    {
                        ((SplashActivity)getActivity()).setContentFragment(new ObjectivesFragment());
                    }
                }
                catch (CoreMissingException e)
                {
                    Log.e(e);
                    ((SplashActivity)getActivity()).onServiceMissing();
                }

            }
        });

        // Stops touches from propagating to the fragment below
        mTouchCatcher.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The adapter is also the grid's item click listener, so taps change the selection inside
        // the adapter, which reports back through OnSelectionChangedListener.
        mRoomAdapter = new IconRoomAdapter(mHandler, getActivity());

        // AUTO_FIT with a fixed column width lets the column count follow the grid's width.
        mGridView.setNumColumns(GridView.AUTO_FIT);
        mGridView.setColumnWidth((int) getResources().getDimension(R.dimen.gridview_iconsize));

        mGridView.setOnItemClickListener(mRoomAdapter);
        mGridView.setAdapter(mRoomAdapter);

        mAddRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newName;

                // Increments sRoomCount until the formatted name matches no existing room, ignoring
                // case. Each clash bumps the counter twice. For example, starting from 0 it tries
                // 1, and if that name exists the next try is 3.
                for (;;) {

                    sRoomCount++;

                    newName = String.format(getResources().getString(R.string.newRoomS), "" + sRoomCount);

                    boolean roomAlreadyExists = false;

                    for (int i = 0; i < mRoomAdapter.getCount(); i++) {
                        CoreRoom room = (CoreRoom) mRoomAdapter.getItem(i);
                        // Null items are skipped. A room whose name can't be read is logged and
                        // not counted as a clash.
                        if (room == null)
                            continue;

                        try {
                            if (room.getName().equalsIgnoreCase(newName))
                                roomAlreadyExists = true;
                        } catch (CoreMissingException e) {
                            Log.e(e);
                        }
                    }

                    if (!roomAlreadyExists)
                        break;

                    sRoomCount++;
                }




                // The new room becomes the only selection: clear first, then add its token.
                // onListSizeChanged stops the pulse now that the list is not empty.
                CoreRoom newRoom = mRoomAdapter.addRoom(newName);
                mRoomAdapter.clearSelections();
                mRoomAdapter.addSelectedToken(newRoom.getToken());
                mRoomAdapter.notifyDataSetChanged();
                onListSizeChanged();
            }
        });

        mDeleteRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After deletion the chosen room and the selection are both cleared, leaving the
                // editor and start button with no room.
                mRoomAdapter.deleteRoom(mChoosenRoom);
                mChoosenRoom = null;
                mRoomAdapter.clearSelections();
                mRoomAdapter.notifyDataSetChanged();
                onListSizeChanged();
            }
        });

        mSettingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityUtils.hideKeyboard(getActivity());
                ApplicationSettingsFragment frag = new ApplicationSettingsFragment();
                Bundle b = BundleUtils.getBundleFromBoolean(true);
                frag.setArguments(b);
                ((SplashActivity)getActivity()).setContentFragmentFromLeft(frag);
            }
        });

        mHelpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityUtils.hideKeyboard(getActivity());
                SplashWebContainerFragment frag = new SplashWebContainerFragment();
                // The help page is passed to the web container by file name inside the bundle.
                Bundle b = BundleUtils.getBundleFromString("Setup_and_Configuration.htm");
                frag.setArguments(b);
                ((SplashActivity)getActivity()).setContentFragmentFromLeft(frag);
            }
        });


        try
        {

            // If SignInFragment created from rotation.
            int selectedToken = 0;
            if (savedInstanceState != null){
                selectedToken = BundleUtils.getIntFromBundle(savedInstanceState);
                if (selectedToken != 0 ){
                    // Rebuilds the room from the token saved in onSaveInstanceState; a saved token
                    // of 0 leaves mChoosenRoom unset.
                    mChoosenRoom = CoreRoom.getCoreRoom(NativeService.getInstance(), selectedToken);
                }
            // If SignInFragment opens whilst CoreRoom is open.
            }else if (NativeService.doesRoomExist()){
                mChoosenRoom = NativeService.getRoom();
                selectedToken = mChoosenRoom.getToken();
            }


            // A positive token is selected directly. Otherwise every room flagged as last signed
            // in is selected, since the loop does not stop at the first match.
            if (selectedToken > 0)
            {
                mRoomAdapter.addSelectedToken(selectedToken);
            }
            else
            {

                // If SignInFragment starts up fresh from the app point of view, choose the
                // room that was last signed in.
                for (int i=0; i<mRoomAdapter.getCount(); i++)
                {
                    CoreRoom room = (CoreRoom)mRoomAdapter.getItem(i);

                    if (room.isLastRoomToBeSignedIn())
                        mRoomAdapter.addSelectedToken(room.getToken());
                }
            }

            // Fills the editor and enables delete when the steps above selected something.
            if (mRoomAdapter.getSelectedTokens().size() > 0)
            {
                onSomethingSelected();
            }


        }
        catch (CoreMissingException e)
        {
            Log.e(getLoggingName(), "Core is missing. Restarting Service and app");

            // Restarts the service; once it is created, the first activity is launched again from
            // the new service instance.
            NativeService.startService(getActivity(), new NativeWrappingService.ServiceStartedLifecycleListener() {
                @Override
                public void onCreated() {
                    try
                    {
                        NativeService.startFirstActivity(NativeService.getInstance());
                    } catch (NativeService.ServiceMissingException e) {
                        Log.e(getLoggingName(), "Can't restart service - stop trying.");
                        Log.e(e);
                    }
                }
            }, NativeService.class);
            // The current activity finishes at once without waiting for the restart callback.
            getActivity().finish();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Selection callbacks are attached only while resumed; onPause detaches them.
        mRoomAdapter.setOnSelectionChangedListener(this);

        // Re-applies the adapter's selection to the views on every resume.
        if (mRoomAdapter.getSelectedTokens().size() > 0)
            onSomethingSelected();
        else
            onNothingSelected();

        // Falls back to the open room when no selection supplied one.
        if (mChoosenRoom == null && NativeService.doesRoomExist())
        {
            try {
                mChoosenRoom = NativeService.getRoom();
            } catch (NativeService.ServiceMissingException me) {
                Log.e(me);
            }
        }

        // Removing the previous watcher first keeps exactly one watcher attached however many
        // times the fragment resumes.
        mRoomName.removeTextChangedListener(mRoomNameWatcher);
        mRoomName.addTextChangedListener(mRoomNameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Edits made with no chosen room are not validated or saved.
                if (mChoosenRoom != null) {
                    try {

                        // The chosen room's own token is excluded, so keeping its current name is
                        // not a clash.
                        boolean alreadyExists = NativeService.getRoomList().doesRoomNameExistOtherThanInToken(editable.toString(), mChoosenRoom.getToken());

                        // Only space characters are stripped, and only for the blank test; the
                        // saved name keeps them. For example, "   " becomes "" and is rejected as
                        // blank, while " A " passes and is saved as " A ".
                        String modifiedString = editable.toString().replace(" ","");


                        // An invalid name disables the start button and dims it to 0.2. The blank
                        // message takes precedence when the text is blank.
                        if (modifiedString.equals("") || alreadyExists) {
                            mStartStopContainer.setEnabled(false);
                            mStartStopContainer.setAlpha(0.2f);
                            mRoomNameValidation.setVisibility(View.VISIBLE);
                            if (modifiedString.equals(""))
                            {
                                mRoomNameValidation.setText(getResources().getString(R.string.fieldCannotBeBlank));
                            }
                            else
                            {
                                mRoomNameValidation.setText(getResources().getString(R.string.roomExistsSameName));
                            }
                        } else {
                            mRoomNameValidation.setVisibility(View.GONE);
                            mStartStopContainer.setEnabled(true);
                            mStartStopContainer.setAlpha(1f);
                            // A valid name is written to the room on every change, not only when
                            // editing ends.
                            mChoosenRoom.setName(editable.toString());
                        }

                    } catch (CoreMissingException e) {
                        e.printStackTrace();
                        ((SplashActivity) getActivity()).onServiceMissing();
                    }
                }
            }
        });

        // Redraws the grid after a resume, then updates the add-button pulse for the current room
        // count.
        mRoomAdapter.notifyDataSetChanged();

        onListSizeChanged();

    }

    // Pulses the add room button if there are
    // no rooms in the list.
    private void onListSizeChanged() {

        int count = mRoomAdapter.getCount();

        if (count == 0)
            pulse(mAddRoom, mAddRoomShadow);
        else
            cancelPulse(mAddRoom, mAddRoomShadow);
    }


    /**
     * The button gets the normal pulse and its shadow the larger one, loaded fresh on each call.
     */
    private void pulse(View v, View shadow) {
        Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);
        Animation b = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse_large);
        v.startAnimation(a);
        shadow.startAnimation(b);
    }


    /**
     * Clearing both animations stops the pulse started by pulse().
     */
    public void cancelPulse(View v, View shadow) {
        v.clearAnimation();
        shadow.clearAnimation();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Status and selection callbacks stop while paused; onResume re-attaches the selection
        // listener, and onSomethingSelected re-adds the status listener.
        CoreRoom.removeSignInStatusListener(this);
        mRoomAdapter.setOnSelectionChangedListener(null);
    }

    // Store the current room to bundle.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a chosen room's token is stored; otherwise the bundle gets nothing, and
        // onCreateView then does not restore a room from it.
        if (mChoosenRoom != null)
            BundleUtils.addIntToBundle(outState, mChoosenRoom.getToken());
    }



    @Override
    public void onSomethingSelected() {

        onListSizeChanged();

        // Returns before touching views if onCreateView has not bound them yet.
        if(mRoomName == null)
            return;

        // mChoosenRoom is set before setText below, so the text watcher validates the name against
        // this room and excludes this room's own token.
        mChoosenRoom = mRoomAdapter.getSelectedRoom();
        mChoosenRoom.addSignInStatusListener(this);

        try {
            // Any failure reading the name is logged and the editor keeps its previous text.
            mRoomName.setText(mChoosenRoom.getName());
        } catch (Exception e){
            Log.e(e);
        }

        mRoomName.requestFocus();
        // Puts the cursor at the end of the loaded name.
        mRoomName.setSelection(mRoomName.getText().length());

        mDeleteRoom.setEnabled(true);
        mDeleteRoom.setAlpha(1f);

        if (mNoRoomSelectedContainer != null) {
            // The no-selection overlay is hidden and its click listener removed, so taps reach the
            // views beneath it.
            mNoRoomSelectedContainer.setVisibility(View.INVISIBLE);
            mNoRoomSelectedContainer.setOnClickListener(null);
        }

    }


    @Override
    public void onNothingSelected() {
        mChoosenRoom = null;
        onListSizeChanged();
        mDeleteRoom.setEnabled(false);
        mDeleteRoom.setAlpha(0.2f);

        if (mNoRoomSelectedContainer != null) {
            mNoRoomSelectedContainer.setVisibility(View.VISIBLE);
            // An empty click listener makes the overlay clickable, so it takes taps instead of the
            // views beneath it while nothing is selected.
            mNoRoomSelectedContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    @Override
    public void onSignInStatusChanged(final int status) {

        // Status can be reported from another thread, so the view changes are posted to mHandler.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (status == CoreRoom.STATUS_SIGNED_IN) {
                    mStartStopIcon.setVisibility(View.VISIBLE);
                    mStartStopProgress.setVisibility(View.INVISIBLE);
                    mRoomAdapter.notifyDataSetChanged();

                    // A sign-in not started by this fragment only refreshes the grid.
                    if (mSignInCalled) {
                        ((SplashActivity) getActivity()).setContentFragment(new ObjectivesFragment());
                    }
                } else if (status == CoreRoom.STATUS_SIGNING_IN) {
                    mStartStopProgress.setVisibility(View.VISIBLE);
                    mStartStopIcon.setVisibility(View.INVISIBLE);
                } else if (status == CoreRoom.STATUS_SIGNED_OUT) {
                    mRoomAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Resets the shared counter, so the next added room is numbered from 1 again.
     */
    public static void recycle() {
        sRoomCount = 0;
    }
}
