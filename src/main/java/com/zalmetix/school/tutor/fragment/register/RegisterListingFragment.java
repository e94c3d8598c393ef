/*
 * Shows a register as a one-column list of a group's members, under a header row whose columns
 * follow the fields the current register displays, plus a count of how many recipients have
 * responded. It builds on ResultsFragment, reusing its grid, tab adapter, handler and zoom
 * controls, but hides the manage and zoom buttons. On each resume it attaches a survey listener to
 * the register held by NativeService and resizes and shows or hides the header columns; on pause
 * it detaches the listeners. When the register-in-progress activity returns OK, it cancels the
 * survey and stores the navigation step in a one-shot listener that the next onResume runs instead
 * of redrawing the register.
 */
package com.zalmetix.school.tutor.fragment.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreGroup;
import com.zalmetix.decatur.object.CoreRegister;
import com.zalmetix.decatur.object.CoreSurvey;
import com.zalmetix.decatur.object.GroupList;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.activity.MainNavigationActivity;
import com.zalmetix.school.tutor.adapter.RegisterTabAdapter;
import com.zalmetix.school.tutor.adapter.clients.RegisterAdapter;
import com.zalmetix.school.tutor.fragment.results.ResultsFragment;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.utils.BundleUtils;

import java.util.ArrayList;
import java.util.List;

public class RegisterListingFragment extends ResultsFragment
{
    /**
     * Above the threshold, the displayed fields share the space that (MAX_REGISTER_DISPLAY_FIELDS
     * - fields) unused columns would take, each unused column being worth COMMON_FIELD_WIDTH of
     * layout weight.
     */
    private static final int MAX_REGISTER_DISPLAY_FIELDS = 7;
    private static final float COMMON_FIELD_WIDTH = 2.0f;
    /**
     * With this many displayed fields or fewer, the widths are fixed (4.5 for the client name, 3.0
     * for each other field), and no division by the field count happens.
     */
    private static final int FEW_REGISTER_DISPLAY_FIELDS_THRESHOLD = 4;

    /**
     * Each optional header column is paired with a separator image, and showRegister always shows
     * or hides the two together.
     */
    private TextView mHeaderClientName;
    private TextView mHeaderLoggedOnUserName;
    private ImageView mHeaderLoggedOnUserNameSeparator;
    private TextView mHeaderFirstname;
    private ImageView mHeaderFirstnameSeparator;
    private TextView mHeaderSurname;
    private ImageView mHeaderSurnameSeparator;
    private TextView mHeaderClassName;
    private ImageView mHeaderClassNameSeparator;
    private TextView mHeaderStudentNo;
    private ImageView mHeaderStudentNoSeparator;
    private TextView mHeaderCustomField1;
    private ImageView mHeaderCustomField1Separator;
    private TextView mHeaderCustomField2;
    private ImageView mHeaderCustomField2Separator;
    private TextView mRegisterResponse;

    /**
     * Holds the register description last read in showRegister; it becomes an empty Register if
     * reading it throws.
     */
    private CoreRegister.Register mRegister;
    /**
     * One-shot step set by onActivityResult; onResume clears it and runs it in place of
     * showRegister.
     */
    private OnLayoutFinishedListener mOnLayoutListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mHeaderClientName = view.findViewById(R.id.headerClientName);
        mHeaderLoggedOnUserName = view.findViewById(R.id.headerLoggedOnUserName);
        mHeaderLoggedOnUserNameSeparator = view.findViewById(R.id.headerLoggedOnUserNameSeparator);
        mHeaderFirstname = view.findViewById(R.id.headerFirstname);
        mHeaderFirstnameSeparator = view.findViewById(R.id.headerFirstnameSeparator);
        mHeaderSurname = view.findViewById(R.id.HeaderSurname);
        mHeaderSurnameSeparator = view.findViewById(R.id.headerSurnameSeparator);
        mHeaderClassName = view.findViewById(R.id.headerClassName);
        mHeaderClassNameSeparator = view.findViewById(R.id.headerClassNameSeparator);
        mHeaderStudentNo = view.findViewById(R.id.headerStudentNo);
        mHeaderStudentNoSeparator = view.findViewById(R.id.headerStudentNoSeparator);
        mHeaderCustomField1 = view.findViewById(R.id.headerCustomField1);
        mHeaderCustomField1Separator = view.findViewById(R.id.headerCustomField1Separator);
        mHeaderCustomField2 = view.findViewById(R.id.headerCustomField2);
        mHeaderCustomField2Separator = view.findViewById(R.id.headerCustomField2Separator);
        mRegisterResponse = view.findViewById(R.id.registerResponse);

        // The register screen has no manage action, so the inherited button is hidden once the
        // view exists.
        mManageButton.setVisibility(View.GONE);

        return view;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_register;
    }

    @Override
    protected void setAdapter(int position)
    {
        // Locks on the fragment so two calls cannot interleave building, configuring and attaching
        // the adapter.
        synchronized(this)
        {
            CoreGroup group = new CoreGroup(mAllList, mTabAdapter.getSelectedGroup());

            // The group handed to the adapter is this second one, derived from the first with the
            // argument -2, not the tab's group itself.
            group = new CoreGroup(group, -2);

            super.setAdapter(new RegisterAdapter(mHandler, RegisterListingFragment.this.getActivity(), group)
            {
                // Each adapter built here has its own empty selection list, so switching tabs
                // drops any selected tokens.
                private List<Integer> mSelectedTokens = new ArrayList<>();

                @Override
                protected List<Integer> getModifiableSelectedTokens()
                {
                    return mSelectedTokens;
                }
            });

            // The register always lays out one row per line, whatever column count the inherited
            // grid was set up with, and the zoom buttons are hidden with it.
            mGridView.setNumColumns(1);

            mZoomIn.setVisibility(View.GONE);
            mZoomOut.setVisibility(View.GONE);
            mZoomAuto.setVisibility(View.GONE);

            attachAdapter();
        }
    }

    @Override
    public String getActionBar()
    {
        return RegisterListingActionBar.class.getCanonicalName();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        getTutorActivity().setSelectedMenuIcon(6);
    }

    /**
     * Receives the register's survey events; each refreshes the list, then recounts or clears the
     * response text, with the text change posted through mHandler. showRegister adds it and
     * onPause removes it.
     */
    private CoreSurvey.SurveyListener mRegisterListener = new CoreSurvey.SurveyListener()
    {
        @Override
        public void inProgress()
        {
            mAdapter.notifyDataSetChangedSafe();
            // The register form is shown over this screen, which stays resumed, so the headers of
            // the new register's fields are set here.
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    showRegister();
                }
            });
        }

        @Override
        public void onResponseReceived()
        {
            mAdapter.notifyDataSetChangedSafe();
            // A new response changes the pending count, so the "registered" text is recomputed.
            updateRegisterResponseTextInProgress();
        }

        @Override
        public void onComplete()
        {
            mAdapter.notifyDataSetChangedSafe();
            updateRegisterResponseTextInProgress();
        }

        @Override
        public void onCancelled()
        {
            mAdapter.notifyDataSetChangedSafe();
            // A cancelled register has no meaningful count, so the text is emptied.
            resetRegisterResponseText();
        }

        @Override
        public void onDropOut()
        {
            mAdapter.notifyDataSetChangedSafe();
            updateRegisterResponseTextInProgress();
        }

        @Override
        public void onClosed()
        {
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();

        // The field is cleared before the listener runs, so the step runs once even if it causes
        // another resume; on that resume the register is not redrawn.
        if (mOnLayoutListener != null)
        {
            OnLayoutFinishedListener listener = mOnLayoutListener;
            mOnLayoutListener = null;
            listener.onLayoutFinished();
        }
        else
        {
            showRegister();
        }
    }

    /**
     * Adds the register listener, sets the column headers for the fields the register displays
     * and shows the response count.
     */
    private void showRegister()
    {
        // If NativeService reports the core missing, the error is logged and the headers and count
        // are left as they were.
        try
        {
            CoreRegister register = NativeService.getRegister();
            if (register != null)
            {
                register.addListener(mRegisterListener);

                try
                {
                    // Falling back to an empty Register lets the header layout below still run
                    // instead of aborting.
                    mRegister = register.getRegister();
                }
                catch (Exception e)
                {
                    Log.e(e);
                    mRegister = new CoreRegister.Register();
                }

                // The field count sets the column weights: 4 fields give 4.5 for the client name
                // and 3.0 for each other field; 5 fields give diff (7-5)*2 = 4, so 4/5+3 = 3.8 and
                // 4/5+2 = 2.8; 7 fields give 3.0 and 2.0.
                int fields = mRegister.getNumberOfDisplayedFields();

                // change column widths depending on number of fields
                float widthClientName = getClientNameWidth(fields);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, widthClientName);
                layoutParams.setMargins(5, 0, 0, 0);
                mHeaderClientName.setLayoutParams(layoutParams);

                float widthFields = getCommonFieldWidth(fields);
                // One LayoutParams instance with the common weight is shared by every visible
                // field header, so all field columns get the same width; a hidden header keeps
                // whatever params it had before.
                layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, widthFields);
                layoutParams.setMargins(5, 0, 0, 0);

                if (mRegister.useLoggedOnUserName())
                {
                    mHeaderLoggedOnUserName.setVisibility(View.VISIBLE);
                    mHeaderLoggedOnUserName.setLayoutParams(layoutParams);
                    mHeaderLoggedOnUserNameSeparator.setVisibility(View.VISIBLE);
                }
                else
                {
                    mHeaderLoggedOnUserName.setVisibility(View.GONE);
                    mHeaderLoggedOnUserNameSeparator.setVisibility(View.GONE);
                }

                if (mRegister.useFirstname())
                {
                    mHeaderFirstname.setVisibility(View.VISIBLE);
                    mHeaderFirstname.setLayoutParams(layoutParams);
                    mHeaderFirstnameSeparator.setVisibility(View.VISIBLE);
                }
                else
                {
                    mHeaderFirstname.setVisibility(View.GONE);
                    mHeaderFirstnameSeparator.setVisibility(View.GONE);
                }

                if (mRegister.useSurname())
                {
                    mHeaderSurname.setVisibility(View.VISIBLE);
                    mHeaderSurname.setLayoutParams(layoutParams);
                    mHeaderSurnameSeparator.setVisibility(View.VISIBLE);
                }
                else
                {
                    mHeaderSurname.setVisibility(View.GONE);
                    mHeaderSurnameSeparator.setVisibility(View.GONE);
                }

                if (mRegister.useClassname())
                {
                    mHeaderClassName.setVisibility(View.VISIBLE);
                    mHeaderClassName.setLayoutParams(layoutParams);
                    mHeaderClassNameSeparator.setVisibility(View.VISIBLE);
                }
                else
                {
                    mHeaderClassName.setVisibility(View.GONE);
                    mHeaderClassNameSeparator.setVisibility(View.GONE);
                }

                if (mRegister.useStudentNo())
                {
                    mHeaderStudentNo.setVisibility(View.VISIBLE);
                    mHeaderStudentNo.setLayoutParams(layoutParams);
                    mHeaderStudentNoSeparator.setVisibility(View.VISIBLE);
                }
                else
                {
                    mHeaderStudentNo.setVisibility(View.GONE);
                    mHeaderStudentNoSeparator.setVisibility(View.GONE);
                }

                // The two custom columns also take their header text from the register, unlike the
                // fixed columns whose text comes from the layout.
                if (mRegister.useField1())
                {
                    mHeaderCustomField1.setVisibility(View.VISIBLE);
                    mHeaderCustomField1.setLayoutParams(layoutParams);
                    mHeaderCustomField1.setText(mRegister.getField1Text());
                    mHeaderCustomField1Separator.setVisibility(View.VISIBLE);
                }
                else
                {
                    mHeaderCustomField1.setVisibility(View.GONE);
                    mHeaderCustomField1Separator.setVisibility(View.GONE);
                }

                if (mRegister.useField2())
                {
                    mHeaderCustomField2.setVisibility(View.VISIBLE);
                    mHeaderCustomField2.setLayoutParams(layoutParams);
                    mHeaderCustomField2.setText(mRegister.getField2Text());
                    mHeaderCustomField2Separator.setVisibility(View.VISIBLE);
                }
                else
                {
                    mHeaderCustomField2.setVisibility(View.GONE);
                    mHeaderCustomField2Separator.setVisibility(View.GONE);
                }

                // The count is shown only once the register has started or completed; otherwise
                // the text is emptied so a previous register's count does not linger.
                if (register.inProgress() || register.isComplete())
                {
                    updateRegisterResponseTextInProgress();
                }
                else
                {
                    resetRegisterResponseText();
                }
            }
        }
        catch (CoreMissingException e)
        {
            Log.e(e);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Detaching on pause stops survey callbacks from reaching a paused fragment; showRegister
        // attaches the listener again on the next resume.
        try
        {
            CoreRegister register = NativeService.getRegister();
            if (register != null)
            {
                register.removeListener(mRegisterListener);
                // After removing this fragment's listener, clearListeners is also called on the
                // register.
                register.clearListeners();
            }
        }
        catch (CoreMissingException e)
        {
            Log.e(e);
        }
    }

    @Override
    protected void setTabAdapter()
    {
        try
        {
            // The tab adapter is built only once and filled from the groups of NativeService's
            // current room; later calls go straight to the superclass.
            if (mTabAdapter == null)
            {
                mTabAdapter = new RegisterTabAdapter(mHandler, getActivity());

                mTabAdapter.setBackingList(GroupList.getGroupListFromRoom(NativeService.getInstance(),
                                                                          NativeService.getRoom().getToken()));
            }
        }
        catch (CoreMissingException e)
        {
            Log.e(e);
            // Without the core the screen cannot list groups, so the activity is finished and the
            // superclass setup is skipped.
            getActivity().finish();
            return;
        }

        super.setTabAdapter();
    }

    private void updateRegisterResponseTextInProgress()
    {
        try
        {
            CoreRegister register = NativeService.getRegister();
            if (register != null)
            {
                // Counts are read now and captured for the posted task; responses = recipients -
                // pending, so 30 recipients with 4 pending show 26 of 30.
                final int recipientCount = register.getRecipientCount();
                final int responsesCount = recipientCount - register.getPendingCount();
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The task can run after the fragment is detached, and getResources on a
                        // detached fragment throws, so the text is set only while added.
                        if(isAdded())
                        {
                            mRegisterResponse.setText(String.format(getResources().getString(R.string.sSstudentsHaveRegistered),
                                                                    responsesCount,
                                                                    recipientCount));
                        }
                    }
                });
            }
        }
        catch (CoreMissingException e)
        {
            Log.e(e);
        }
    }

    private void resetRegisterResponseText()
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mRegisterResponse.setText("");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        // Only an OK result carrying data for the register-in-progress request is handled here;
        // every other result goes to the superclass.
        if (requestCode == MainNavigationActivity.REQUEST_CODE_REGISTER_IN_PROGRESS && resultCode == Activity.RESULT_OK && data != null)
        {
            try
            {
                if (NativeService.getRegister() != null)
                {
                    // The survey is cancelled before the next screen is chosen.
                    NativeService.getRegister().cancelSurvey();
                }
            }
            catch (CoreMissingException e)
            {
                Log.e(e);
            }

            // Navigation is deferred to the next onResume rather than done inside this callback;
            // data is captured for use then.
            mOnLayoutListener = new OnLayoutFinishedListener()
            {
                @Override
                public void onLayoutFinished()
                {
                    String action = BundleUtils.getActionFromBundle(data.getExtras());

                    // The special action finishes the whole activity; any other action is passed
                    // with the result's extras to setContentFragment.
                    if (action.equals(MainNavigationActivity.REQUEST_REGISTER_CANCEL_SPECIAL_FINSIH))
                    {
                        getTutorActivity().finish();
                    }
                    else
                    {
                        getTutorActivity().setContentFragment(action, data.getExtras());
                    }
                }
            };
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns the layout weight of the client name column: 4.5 up to the threshold, else the
     * unused columns' weight spread over the displayed fields plus COMMON_FIELD_WIDTH + 1, so 6
     * fields give (1*2)/6 + 3 ≈ 3.33.
     */
    private float getClientNameWidth(final int fields)
    {
        float width;

        if (fields <= FEW_REGISTER_DISPLAY_FIELDS_THRESHOLD)
        {
            width = 4.5f;
        }
        else
        {
            float diff = ((float)MAX_REGISTER_DISPLAY_FIELDS - (float)fields) * COMMON_FIELD_WIDTH;
            width = (diff / (float)fields) + (COMMON_FIELD_WIDTH + 1.0f);
        }

        return width;
    }

    /**
     * Returns the weight shared by every other visible column: 3.0 up to the threshold, else the
     * same spread plus COMMON_FIELD_WIDTH, so 6 fields give (1*2)/6 + 2 ≈ 2.33; with more than 7
     * fields the spread is negative, e.g. 8 fields give -2/8 + 2 = 1.75.
     */
    private float getCommonFieldWidth(final int fields)
    {
        float width;

        if (fields <= FEW_REGISTER_DISPLAY_FIELDS_THRESHOLD)
        {
            width = 3.0f;
        }
        else
        {
            float diff = ((float)MAX_REGISTER_DISPLAY_FIELDS - (float)fields) * COMMON_FIELD_WIDTH;
            width = (diff / (float)fields) + COMMON_FIELD_WIDTH;
        }

        return width;
    }

    /**
     * Callback for a step held back until the fragment resumes; onActivityResult stores it and
     * onResume runs it once.
     */
    public interface OnLayoutFinishedListener
    {
        void onLayoutFinished();
    }
}
