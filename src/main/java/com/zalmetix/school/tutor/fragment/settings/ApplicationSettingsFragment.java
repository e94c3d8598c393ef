/*
 * Settings screen that edits the tutor's reconnect, sound, thumbnail, security key, port, gateway,
 * broadcast and subnet options, and shows licence details. Controls are filled from a static
 * working Configuration, and most control listeners compare the control's value with a static
 * snapshot read from the service, setting one flag per field; onChangedStateChanged enables the
 * save button while any flag is set. Before the subnet and manual licence screens replace this
 * fragment in SplashActivity, the page is copied into the working copy; key dialogs and the
 * licensing activity report back through onActivityResult. Saving cancels active file transfers,
 * signs out of a signed-in room, saves the working copy, re-reads the snapshot, then stops the
 * native service and relaunches the app's launch activity.
 */
package com.zalmetix.school.tutor.fragment.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Configuration;
import com.zalmetix.decatur.object.CoreLicenseManual;
import com.zalmetix.decatur.object.CoreLicenseServer;
import com.zalmetix.decatur.object.CoreList;
import com.zalmetix.decatur.object.FileTransfer;
import com.zalmetix.library.common.adapter.SubnetAdapter;
import com.zalmetix.library.common.service.NativeWrappingService;
import com.zalmetix.library.view.LinearListView;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.activity.JavascriptLicensingActivity;
import com.zalmetix.school.tutor.activity.SplashActivity;
import com.zalmetix.school.tutor.activity.TutorDialogActivity;
import com.zalmetix.school.tutor.adapter.SimpleSpinnerAdapter;
import com.zalmetix.school.tutor.fragment.InputValidationFragment;
import com.zalmetix.school.tutor.fragment.TutorFragment;
import com.zalmetix.school.tutor.fragment.license.ManualLicenseFragment;
import com.zalmetix.school.tutor.fragment.license.ManualLicenseSettingsFragment;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.utils.BundleUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ApplicationSettingsFragment extends TutorFragment {

    /**
     * Log tag, used when the activity is finished after a save.
     */
    private static final String TAG = "ApplicationSettingsFragment";

    /**
     * Both configurations are static so they outlive a recreated fragment: they are only built
     * when savedInstanceState is null and this instance made no view before, so after a rotation
     * or restore, or on return from the subnet or licence screen, it keeps editing the same
     * working copy and comparing it against the same snapshot.
     */
    private static Configuration mConfiguration;
    private static Configuration mUnchangedConfiguration;

    /**
     * Set once the view reaches the save-button step, so it also tells later calls whether a full
     * view was built; it stays null when the activity was finishing or the service was missing.
     */
    private View mSaveButton;
    private View mCancelButton;

    private CheckBox mAutomaticallyReconnect;
    private CheckBox mAcknowledgeRoamingStudents;
    private CheckBox mPlayStudent;
    private Spinner mThumbnailUpdateSpeed;

    /**
     * Each flag is true while its control differs from mUnchangedConfiguration;
     * onChangedStateChanged ORs all of them to decide whether saving is offered.
     */
    private boolean mAutomaticallyReconnectChanged = false;
    private boolean mAcknowledgeRoamingStudentsChanged = false;
    private boolean mPlayStudentChanged = false;
    private boolean mThumbnailUpdateSpeedChanged = false;

    private Button mSetSecurityKey;
    private TextInputLayout mSecurityKey;
    private TextInputLayout mDefaultPort;

    private boolean mSecurityKeyChanged = false;
    private boolean mDefaultPortChanged = false;

    private CheckBox mUseGateway;
    private TextInputLayout mGatewayAddress;
    private Button mSetGatewayKey;
    private TextInputLayout mGatewayKey;

    private boolean mUseGatewayChanged = false;
    private boolean mGatewayAddressChanged = false;
    private boolean mGatewayKeyChanged = false;

    private CheckBox mEnableBroadcastShow;
    private TextInputLayout mBroadcastPort;
    private RadioButton mUseMulticast;
    private TextInputLayout mMulticastAddress;
    private RadioButton mUseBroadcast;
    private TextInputLayout mBroadcastAddress;
    private Spinner mMaximumThroughput;
    /**
     * Maps spinner positions to the throughput numbers from the broadcastSpeed resource array and
     * back.
     */
    private SimpleSpinnerAdapter mMaximumThroughputAdapter;
    private ImageView mAddSubnet;
    private ImageView mRemoveSubnet;
    private LinearListView mSubnetList;
    private TextView mNoSubnets;
    
    /**
     * Holds the subnet rows, their selection and the comma-joined subnet string written into the
     * working configuration.
     */
    private SubnetAdapter mSubnetAdapter;

    private boolean mEnableBroadcastShowChanged = false;
    private boolean mBroadcastPortChanged = false;
    private boolean mUseMulticastChanged = false;
    private boolean mMulticastAddressChanged = false; 
    private boolean mUseBroadcastChanged = false;
    private boolean mBroadcastAddressChanged = false;
    private boolean mMaximumThroughputChanged = false;
    private boolean mSubnetsChanged = false;

    /**
     * Request codes told apart in onActivityResult: the first two come back with a key typed in a
     * dialog, the third after the licensing activity.
     */
    private static final int REQUEST_CODE_SECURITY_CODE = 0;
    private static final int REQUEST_CODE_GATEWAY_CODE = 1;
    private static final int REQUEST_CODE_LICENSE_CHECK = 2;
    
    /**
     * Set as the action of the relaunch intent after a save.
     */
    private static final String NOT_MAIN_ACTIVITY = "NOT_MAIN_ACTIVITY";

    private ArrayAdapter<String> mThumbnailUpdateIntervalAdapter;
    /**
     * Seconds for each thumbnail spinner position, in the same order as the labels built in
     * onCreateView: position 3 holds 60, shown as one minute.
     */
    private static final int[] THUMBNAIL_UPDATE_INTERVALS_IN_SECONDS = {5,10,30,60,120,300,600};

    /**
     * Read-only licence fields; the first seven are filled when licenceType is 1, the rest when it
     * is 2.
     */
    private TextInputLayout mLicenseEmail;
    private TextInputLayout mLicenseName;
    private TextInputLayout mLicenseOrganisation;
    private TextInputLayout mLicenseServerExpiry;
    private TextInputLayout mLicenseServerLicensee;
    private TextInputLayout mLicenseServerSerialNumber;
    private TextInputLayout mLicenseCount;
    private TextInputLayout mLicenseManualSerialNumber;
    private TextInputLayout mLicenseManualLicensee;
    private TextInputLayout mLicenseClients;
    private TextInputLayout mLicenseManualExpiry;
    private TextInputLayout mLicenseDaysRemaining;
    private TextView mRegisterFullLicenceText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_settings_general, container, false);
        // A finishing activity gets the bare inflated layout with no fields bound, listeners set
        // or configuration built.
        if(getActivity() != null && getActivity().isFinishing()) {
            return v;
        }

        mAutomaticallyReconnect = v.findViewById(R.id.automaticallyReconnect);
        mAcknowledgeRoamingStudents = v.findViewById(R.id.acknowledgeRoamingStudents);
        mPlayStudent = v.findViewById(R.id.playStudent);
        mThumbnailUpdateSpeed = v.findViewById(R.id.thumbnailInterval);

        mSecurityKey = v.findViewById(R.id.securityKey);
        mDefaultPort = v.findViewById(R.id.defaultPort);
        mUseGateway = v.findViewById(R.id.useGateway);
        mGatewayAddress = v.findViewById(R.id.gatewayAddress);
        mGatewayKey = v.findViewById(R.id.gatewayKey);
        mEnableBroadcastShow = v.findViewById(R.id.enableBroadcast);
        mBroadcastPort = v.findViewById(R.id.port);
        mUseMulticast = v.findViewById(R.id.useMulticast);
        mMulticastAddress = v.findViewById(R.id.multicastAddress);
        mUseBroadcast = v.findViewById(R.id.useBroadcast);
        mBroadcastAddress = v.findViewById(R.id.broadcastAddress);
        mMaximumThroughput = v.findViewById(R.id.maximumThroughput);
        mAddSubnet = v.findViewById(R.id.add);
        mRemoveSubnet = v.findViewById(R.id.remove);
        mSubnetList = v.findViewById(R.id.subnetList);
        mNoSubnets = v.findViewById(R.id.noSubnets);
        mSetSecurityKey = v.findViewById(R.id.setSecurityKey);
        mSetGatewayKey = v.findViewById(R.id.setGatewayKey);

        // A resource integer that chooses the licence behaviour: 0 hides the licence section, 1
        // shows the server details and opens JavascriptLicensingActivity, 2 shows the manual
        // details and opens ManualLicenseSettingsFragment.
        final int licenseType = getResources().getInteger(R.integer.licenceType);

        View registerFullLicence = v.findViewById(R.id.registerFullLicence);
        registerFullLicence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Its result arrives as REQUEST_CODE_LICENSE_CHECK, which refreshes the licence
                // fields.
                if(licenseType == 1) {
                    Intent intent = new Intent(getActivity(), JavascriptLicensingActivity.class);
                    intent.putExtra("UPGRADE_LICENSE", true);
                    startActivityForResult(intent, REQUEST_CODE_LICENSE_CHECK);
                } else if(licenseType == 2) {
                    // The page is copied into the static working copy first, so edits not yet
                    // saved are shown again when this screen is rebuilt after the licence screen.
                    fillConfigurationFromPage();
                    ManualLicenseFragment manualLicenseFragment = new ManualLicenseSettingsFragment();
                    manualLicenseFragment.setLicenseUpdatedListener(new ManualLicenseFragment.OnLicenseUpdatedListenable() {
                        @Override
                        public void onLicenseUpdated() {
                            // Runs once the manual licence screen reports an update, reloading the
                            // shown serial, licensee, clients, expiry and days remaining.
                            refreshLicenceInformation();
                        }
                    });
                    ((SplashActivity) getActivity()).setContentFragment(manualLicenseFragment);
                }
            }
        });

        View manageLicense = v.findViewById(R.id.manageLicense);
        manageLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String webpage = getResources().getString(R.string.licenseManagementLink);
                if (!webpage.startsWith("http://") && !webpage.startsWith("https://")) {
                    webpage = "http://" + webpage;
                }
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(webpage));
                startActivity(browser);
            }
        });

        View licenseServerContainer = v.findViewById(R.id.licenseServerContainer);
        View licenseManualContainer = v.findViewById(R.id.licenseManualContainer);
        View licenseHeader = v.findViewById(R.id.licenseContainerHeader);

        View licenseButtons = v.findViewById(R.id.licenceButtons);
        View manageLicenseContainer = v.findViewById(R.id.manageLicenceContainer);
        // Any other licenceType value leaves every licence container visible.
        if(licenseType == 0) {
            licenseServerContainer.setVisibility(View.GONE);
            licenseManualContainer.setVisibility(View.GONE);
            licenseHeader.setVisibility(View.GONE);
            licenseButtons.setVisibility(View.GONE);
        } else if(licenseType == 1) {
            licenseManualContainer.setVisibility(View.GONE);
        } else if(licenseType == 2) {
            licenseServerContainer.setVisibility(View.GONE);
            manageLicenseContainer.setVisibility(View.GONE);
        }

        mLicenseEmail = (TextInputLayout) v.findViewById(R.id.licenseEmail);
        mLicenseName = (TextInputLayout) v.findViewById(R.id.licenseName);
        mLicenseOrganisation = (TextInputLayout) v.findViewById(R.id.licenseOrganisation);
        mLicenseServerExpiry = (TextInputLayout) v.findViewById(R.id.licenseServerExpiry);
        mLicenseServerLicensee = (TextInputLayout) v.findViewById(R.id.licenseServerLicensee);
        mLicenseServerSerialNumber = (TextInputLayout) v.findViewById(R.id.licenseServerSerialNumber);
        mLicenseCount = (TextInputLayout) v.findViewById(R.id.licenseCount);

        mLicenseManualSerialNumber = (TextInputLayout) v.findViewById(R.id.licenseManualSerialNumber);
        mLicenseManualLicensee = (TextInputLayout) v.findViewById(R.id.licenseManualLicensee);
        mLicenseClients = (TextInputLayout) v.findViewById(R.id.licenseClients);
        mLicenseManualExpiry = (TextInputLayout) v.findViewById(R.id.licenseManualExpiry);
        mLicenseDaysRemaining = (TextInputLayout) v.findViewById(R.id.licenseDaysRemaining);

        mRegisterFullLicenceText = (TextView) v.findViewById(R.id.registerFullLicenceText);

        // Fills the licence fields as soon as they are bound; this needs only the service, not the
        // configurations built further down.
        refreshLicenceInformation();

        mSetSecurityKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key is typed in InputValidationFragment, shown inside TutorDialogActivity by
                // action name; onActivityResult turns the returned text into a security key.
                Intent dialogIntent = new Intent(getActivity(), TutorDialogActivity.class);
                dialogIntent.setAction(InputValidationFragment.class.getCanonicalName());
                dialogIntent.putExtras(BundleUtils.getBundleFromInt(0));
                startActivityForResult(dialogIntent, REQUEST_CODE_SECURITY_CODE);
            }
        });

        mSetGatewayKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gateway key comes back through the same dialog, and onActivityResult puts
                // the returned text in unchanged.
                Intent dialogIntent = new Intent(getActivity(), TutorDialogActivity.class);
                dialogIntent.setAction(InputValidationFragment.class.getCanonicalName());
                dialogIntent.putExtras(BundleUtils.getBundleFromInt(1));
                startActivityForResult(dialogIntent, REQUEST_CODE_GATEWAY_CODE);
            }
        });

        View link = v.findViewById(R.id.link);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                linkIntent.setData(Uri.parse(getResources().getString(R.string.vendorWebsite)));
                startActivity(linkIntent);
            }
        });

        View sendFeedback = v.findViewById(R.id.sendFeedback);
        sendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TutorDialogActivity.class);
                intent.setAction(SendFeedbackDialogFragment.class.getCanonicalName());
                getActivity().startActivity(intent);
            }
        });

        // The adapter is both the list's click and long-click listener, and tracks the selected
        // rows that the remove button reads.
        mSubnetAdapter = new SubnetAdapter(mHandler);
        mSubnetList.setAdapter(mSubnetAdapter);
        mSubnetList.setOnItemClickListener(mSubnetAdapter);
        mSubnetList.setOnItemLongClickListener(mSubnetAdapter);
        mAddSubnet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The default address is read from a fresh Configuration built from the
                    // service, not from the page's multicast field, and falls back to the literal
                    // below when that address is empty.
                    String multiCast = new Configuration(NativeService.getInstance()).getMulticastAddress();
                    if (multiCast.equals("")) {
                        multiCast = "225.16.8.68";
                    }
                    // Saves the page into the working copy before this fragment is replaced, for
                    // the same reason as the licence button.
                    fillConfigurationFromPage();
                    AddRemoveSubnetFragment addSubnetFragment = new AddRemoveSubnetFragment();
                    // When the default address is already a row, the add screen gets a true
                    // boolean argument; with no match it gets no arguments at all.
                    for (int i = 0; i < mSubnetAdapter.getCount(); i++) {
                        if (((String) mSubnetAdapter.getItem(i)).equals(multiCast)) {
                            // The multicast address is already in the subnet list
                            addSubnetFragment.setArguments(BundleUtils.getBundleFromBoolean(true));
                        }
                    }
                    addSubnetFragment.setSubnetListener(new AddRemoveSubnetFragment.OnSubnetAddedListenable() {
                        @Override
                        public void onSubnetAdded(String subnet) {
                            // After adding, the joined subnet string is written into the working
                            // copy before notifying, because the notify listener below compares
                            // that string with the snapshot.
                            mSubnetAdapter.addSubnet(subnet);
                            mConfiguration.setSubnetsForBrowse(mSubnetAdapter.getSubnetString());
                            mSubnetAdapter.notifyDataSetChanged();
                        }
                    });
                    ((SplashActivity) getActivity()).setContentFragment(addSubnetFragment);
                } catch (CoreMissingException e) {
                    Log.e(e);
                }
            }
        });
        mSubnetAdapter.setOnNotififyDataSetChangedListener(new SubnetAdapter.OnNotififyDataSetChangedListener() {
            @Override
            public void onNotifyDataSetChanged() {
                // Shows the "no subnets" text only while the list is empty.
                if (mSubnetAdapter.getCount() == 0) {
                    mNoSubnets.setVisibility(View.VISIBLE);
                } else {
                    mNoSubnets.setVisibility(View.GONE);
                }
                // Compares the working copy's subnet string, not the adapter rows, with the
                // snapshot, and only rechecks the save button when the flag actually flips.
                boolean changed = !mConfiguration.getSubnetsForBrowse().equals(mUnchangedConfiguration.getSubnetsForBrowse());
                if (changed != mSubnetsChanged) {
                    mSubnetsChanged = changed;
                    onChangedStateChanged();
                }
            }
        });
        mRemoveSubnet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected positions are turned into strings before any removal, so removing one
                // row cannot shift the positions still to be read; rows are then removed by value.
                ArrayList<String> selectedSubnets = new ArrayList<String>();
                for (int i : mSubnetAdapter.getSelectedTokensAsList()) {
                    selectedSubnets.add((String) mSubnetAdapter.getItem(i));
                }
                for (String s : selectedSubnets){
                    mSubnetAdapter.removeSubnet(s);
                }
                // As with adding, the working copy is updated before notifying so the
                // changed-state check sees the new string.
                mConfiguration.setSubnetsForBrowse(mSubnetAdapter.getSubnetString());
                mSubnetAdapter.notifyDataSetChanged();
            }
        });

        ArrayList<String> thumbnailUpdateIntervals = new ArrayList<String>();
        // Labels follow THUMBNAIL_UPDATE_INTERVALS_IN_SECONDS entry by entry, so a spinner
        // position indexes that array directly.
        thumbnailUpdateIntervals.add(String.format(getResources().getString(R.string.dSeconds), 5));
        thumbnailUpdateIntervals.add(String.format(getResources().getString(R.string.dSeconds), 10));
        thumbnailUpdateIntervals.add(String.format(getResources().getString(R.string.dSeconds), 30));
        thumbnailUpdateIntervals.add(String.format(getResources().getString(R.string.dMinute), 1));
        thumbnailUpdateIntervals.add(String.format(getResources().getString(R.string.dMinutes), 2));
        thumbnailUpdateIntervals.add(String.format(getResources().getString(R.string.dMinutes), 5));
        thumbnailUpdateIntervals.add(String.format(getResources().getString(R.string.dMinutes), 10));
        mThumbnailUpdateIntervalAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, thumbnailUpdateIntervals);
        mThumbnailUpdateSpeed.setAdapter(mThumbnailUpdateIntervalAdapter);

        mMaximumThroughputAdapter = new SimpleSpinnerAdapter(getResources().getIntArray(R.array.broadcastSpeed));
        mMaximumThroughput.setAdapter(mMaximumThroughputAdapter);

        // A process started again with saved state has no working copy yet, so it is made too.
        if ((savedInstanceState == null && mSaveButton == null) || mConfiguration == null) {
            try {
                // Both objects are read from the same service, so they start equal; only
                // mConfiguration is edited, and mUnchangedConfiguration serves as the baseline
                // every changed flag is measured against.
                mConfiguration = new Configuration(NativeService.getInstance());
                mUnchangedConfiguration = new Configuration(NativeService.getInstance());
            } catch (NativeService.ServiceMissingException e) {
                Log.e(e);
                ((SplashActivity) getActivity()).onServiceMissing();
                return v;
            }
        }

        mSaveButton = v.findViewById(R.id.save);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flags are cleared first, so the onChangedStateChanged call after the save
                // dims and disables the button.
                resetChangedStates();
                fillConfigurationFromPage();
                try {
                    // Every active file transfer is cancelled, and a signed-in room is signed out,
                    // before the new configuration is saved.
                    CoreList activeTransferList = NativeService.getActiveTransferList();
                    int count = activeTransferList.getCount();
                    if (activeTransferList != null && count > 0) {
                        for (int i = 0; i < count; i++) {
                            FileTransfer fileTransfer  = FileTransfer.getFileTransfer(activeTransferList,activeTransferList.getTokenAtIndex(i));
                            fileTransfer.cancel();
                        }
                    }

                    if(NativeService.doesRoomExist() && NativeService.getRoom().isSignedIn()) {
                        NativeService.getRoom().signOut();
                    }

                    mConfiguration.save();
                    // The snapshot is rebuilt from the service after saving, so later comparisons
                    // are made against the values just stored.
                    mUnchangedConfiguration = new Configuration(NativeService.getInstance());
                } catch (CoreMissingException e) {
                    Log.e(e);
                }
                onChangedStateChanged();
                // The application context is taken now because the fragment may be detached by the
                // time the service reports it has stopped, as the null check inside the callback
                // allows.
                final Context context = getActivity().getApplicationContext();

                // The service is stopped after the save; only once it is destroyed is the app's
                // launch activity started again and this activity finished.
                NativeService.stopService(new NativeWrappingService.ServiceFinishedLifecycleListener() {
                    @Override
                    public void onDestroyed() {
                        Intent launchIntent = context.getPackageManager()
                                .getLaunchIntentForPackage(context.getPackageName());
                        // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from an
                        // application context rather than an activity.
                        launchIntent.setAction(NOT_MAIN_ACTIVITY);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(launchIntent);
                        try{
                            if(getActivity() == null) return;
                            getActivity().finish();
                            Log.e(TAG, "Activity finished");
                        }
                        catch(NullPointerException e){
                            Log.e(e);
                        }
                    }
                });
            }
        });


        mCancelButton = v.findViewById(R.id.cancel);

        // Listeners go on before fillPageFromConfiguration, so filling the controls fires them and
        // sets each flag; after a restore with unsaved edits in the working copy, those flags come
        // out true and the save button is enabled.
        addChangeListeners();

        v.setBackgroundResource(android.R.color.white);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel just removes this screen; edits not copied into the working copy are
                // dropped, and a new instance created with no saved state rebuilds both
                // configurations from the service because its mSaveButton starts null.
                onBackPressed();
            }
        });

        v.findViewById(R.id.subnetContainer).setBackgroundResource(R.drawable.shape_square_lightgrey_border);
        fillPageFromConfiguration();

        return v;
    }

    /**
     * Reloads the licence fields from the service for licenceType 1 or 2; for any other value it
     * changes nothing. A CoreMissingException is logged and leaves the remaining fields as they
     * were.
     */
    private void refreshLicenceInformation() {
        int licenseType = getResources().getInteger(R.integer.licenceType);

        if(licenseType == 1) {
            mRegisterFullLicenceText.setText(getString(R.string.registerWithFullLicence));
            try {
                NativeService.getInstance();
                CoreLicenseServer licenseServer = NativeService.getLicenseServer();
                mLicenseEmail.getEditText().setText(licenseServer.getLicenceEmail());
                mLicenseName.getEditText().setText(licenseServer.getName());
                mLicenseOrganisation.getEditText().setText(licenseServer.getOrganisation());
                // For these two licence type values from the server, the expiry field is hidden
                // instead of filled.
                if (licenseServer.getLicenceType() == 2 || licenseServer.getLicenceType() == 18) {
                    mLicenseServerExpiry.setVisibility(View.GONE);
                } else {
                    String date = licenseServer.getExpiryDate();
                    try {
                        // Reads fixed character positions: year from 0 to 3, month from 5 to 6,
                        // day from 8 to 9, hour from 11 to 12 and minute from 14 to 15; the month
                        // is lowered by one because GregorianCalendar months count from zero.
                        GregorianCalendar cal = new GregorianCalendar(Integer.valueOf(date.substring(0, 4)),
                                Integer.valueOf(date.substring(5, 7)) - 1, Integer.valueOf(date.substring(8, 10)),
                                Integer.valueOf(date.substring(11, 13)), Integer.valueOf(date.substring(14, 16)));
                        // Shown in English as weekday, month name, two-digit day and four-digit
                        // year, whatever the device locale.
                        mLicenseServerExpiry.getEditText().setText(new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.ENGLISH).format(cal.getTime()));
                    } catch (Exception e) {
                        // A date that is too short, null or not numeric at those positions is
                        // shown as the raw string.
                        mLicenseServerExpiry.getEditText().setText(date);
                    }
                }

                mLicenseServerLicensee.getEditText().setText(licenseServer.getLicensee());
                mLicenseServerSerialNumber.getEditText().setText(licenseServer.getSerialNumber());
                mLicenseCount.getEditText().setText(String.valueOf(licenseServer.getLicenseCount()));
            } catch (CoreMissingException e) {
                Log.e(e);
            }
        } else if(licenseType == 2) {
            mRegisterFullLicenceText.setText(getString(R.string.upgradeLicence));
            try {
                NativeService.getInstance();
                CoreLicenseManual licenseManual = NativeService.getLicenseManual();
                mLicenseManualSerialNumber.getEditText().setText(licenseManual.getSerialNumber());
                mLicenseManualLicensee.getEditText().setText(licenseManual.getLicensee());

                // The client count is shown as text, since setText with a plain int would be taken
                // as a resource id.
                mLicenseClients.getEditText().setText(String.valueOf(licenseManual.getLicenseCount()));

                String date = licenseManual.getExpiryDate();
                try {
                    // Same fixed-position parse and raw-text fallback as the server expiry above.
                    GregorianCalendar cal = new GregorianCalendar(Integer.valueOf(date.substring(0, 4)),
                            Integer.valueOf(date.substring(5, 7)) - 1, Integer.valueOf(date.substring(8, 10)),
                            Integer.valueOf(date.substring(11, 13)), Integer.valueOf(date.substring(14, 16)));
                    mLicenseManualExpiry.getEditText().setText(new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.ENGLISH).format(cal.getTime()));
                } catch (Exception e) {
                    mLicenseManualExpiry.getEditText().setText(date);
                }

                mLicenseDaysRemaining.getEditText().setText(String.valueOf(licenseManual.getLicenceDaysRemaining()));
            } catch (CoreMissingException e) {
                Log.e(e);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        ((SplashActivity)getActivity()).removeContentFragment();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The licence fields are refreshed whatever the result code, in a runnable posted to the
        // fragment's handler so it runs after this callback returns.
        if(requestCode == REQUEST_CODE_LICENSE_CHECK) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshLicenceInformation();
                }
            });
        } else {
            // Only an OK result changes a key field; a cancelled dialog leaves the existing text
            // and flags alone.
            if (resultCode == Activity.RESULT_OK) {
                // Setting the text below fires that field's TextWatcher, which updates its changed
                // flag and the save button.
                String code = BundleUtils.getStringFromBundle(data.getExtras());
                if (requestCode == REQUEST_CODE_GATEWAY_CODE) {
                    mGatewayKey.getEditText().setText(code);
                } else if (requestCode == REQUEST_CODE_SECURITY_CODE) {
                    //generate proper key
                    String key = Configuration.getKeyFromPassword(code, mConfiguration);
                    // The typed password is converted with the working copy, and only the
                    // resulting key is put into the field.
                    mSecurityKey.getEditText().setText(key);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the save button on return, for example after a dialog result has written new
        // text into a key field. There is none when the service was missing as the view was made.
        if (mSaveButton != null)
            onChangedStateChanged();
    }

    private void addChangeListeners() {
        // Each checkbox listener below sets its flag by comparing the new state with the snapshot,
        // so toggling twice returns the flag to false.
        mAutomaticallyReconnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mAutomaticallyReconnectChanged = isChecked != mUnchangedConfiguration.isAutomaticallyReconnectEnabled();
                onChangedStateChanged();
            }
        });

        mAcknowledgeRoamingStudents.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mAcknowledgeRoamingStudentsChanged = isChecked != mUnchangedConfiguration.isRoamingStudent();
                onChangedStateChanged();
            }
        });

        mPlayStudent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPlayStudentChanged = isChecked != mUnchangedConfiguration.isPlaySound();
                onChangedStateChanged();
            }
        });

        mThumbnailUpdateSpeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the seconds table: choosing position 4 gives 120, which
                // counts as a change only if the snapshot's frequency is not 120.
                mThumbnailUpdateSpeedChanged = THUMBNAIL_UPDATE_INTERVALS_IN_SECONDS[position] != mUnchangedConfiguration.getThumbnailUpdateFrequency();
                onChangedStateChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        mSecurityKey.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The key is compared as plain text with the snapshot's key.
                mSecurityKeyChanged = !mSecurityKey.getEditText().getText().toString().equals(mUnchangedConfiguration.getSecurityKey());
                onChangedStateChanged();
            }
        });

        mDefaultPort.getEditText().addTextChangedListener(new TextWatcher() {
                                                              // Holds the text as it was before each edit, so an
                                                              // edit that does not parse can be undone.
                                                              private String beforeChange = "";

                                                              @Override
                                                              public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                                                  beforeChange = s.toString();
                                                              }

                                                              @Override
                                                              public void onTextChanged(CharSequence s, int start, int before, int count) {

                                                              }

                                                              @Override
                                                              public void afterTextChanged(Editable s) {
                                                                  try {
                                                                      // An empty field counts as port 0, matching how
                                                                      // fillConfigurationFromPage stores it.
                                                                      int port = mDefaultPort.getEditText().getText().toString().equals("") ? 0 : Integer.parseInt(mDefaultPort.getEditText().getText().toString());
                                                                      mDefaultPortChanged = port != mUnchangedConfiguration.getDefaultPort();
                                                                      onChangedStateChanged();
                                                                  } catch (NumberFormatException nfe) {
                                                                      // Text that Integer.parseInt rejects, for example a
                                                                      // digit added to 2147483647, is replaced with the
                                                                      // previous text; that replacement fires the watcher
                                                                      // again with text that parses.
                                                                      s.replace(0, s.length(), beforeChange);
                                                                  }
                                                              }
                                                          }
        );

        mUseGateway.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mUseGatewayChanged = isChecked != mUnchangedConfiguration.isUseGateway();
                onChangedStateChanged();
            }
        });

        mGatewayAddress.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mGatewayAddressChanged = !mGatewayAddress.getEditText().getText().toString().equals(mUnchangedConfiguration.getGatewayAddress());
                onChangedStateChanged();
            }
        });

        mGatewayKey.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mGatewayKeyChanged = !mGatewayKey.getEditText().getText().toString().equals(mUnchangedConfiguration.getGatewayKey());
                onChangedStateChanged();
            }
        });

        mEnableBroadcastShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The broadcast checkbox both enables or disables the dependent controls and sets
                // its own changed flag.
                onEnabledBroadcast(isChecked);
            }
        });

        mBroadcastPort.getEditText().addTextChangedListener(new TextWatcher() {
            private String beforeChange = "";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeChange = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Same empty-is-zero parse and rollback rule as the default port field.
                    int port = mBroadcastPort.getEditText().getText().toString().equals("") ? 0 : Integer.parseInt(mBroadcastPort.getEditText().getText().toString());
                    mBroadcastPortChanged = port != mUnchangedConfiguration.getBroadcastPort();
                    onChangedStateChanged();
                } catch (NumberFormatException nfe) {
                    s.replace(0, s.length(), beforeChange);
                }
            }
        });

        mUseMulticast.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The two radio buttons mirror each other; setChecked does not call the listener
                // when the state is already the requested one, so the mirroring stops after one
                // round.
                mUseBroadcast.setChecked(!isChecked);
                mUseMulticastChanged = isChecked != mUnchangedConfiguration.isUseMulticast();
                onChangedStateChanged();
            }
        });

        mMulticastAddress.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mMulticastAddressChanged = !mMulticastAddress.getEditText().getText().toString().equals(mUnchangedConfiguration.getMulticastAddress());
                onChangedStateChanged();
            }
        });

        mUseBroadcast.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking broadcast unchecks multicast, and the multicast listener then sets
                // mUseMulticastChanged, so both radio buttons share that one flag.
                mUseMulticast.setChecked(!isChecked);
            }
        });

        mBroadcastAddress.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mBroadcastAddressChanged = !mBroadcastAddress.getEditText().getText().toString().equals(mUnchangedConfiguration.getBroadcastAddress());
                onChangedStateChanged();
            }
        });


        mMaximumThroughput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected position is mapped back to its throughput number before comparing
                // with the snapshot.
                mMaximumThroughputChanged = mMaximumThroughputAdapter.getItemAsNumber(position) != mUnchangedConfiguration.getMaximumThroughput();
                onChangedStateChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Disabling only greys out the dependent controls; their values are still copied into the
     * configuration on save.
     */
    private void onEnabledBroadcast(boolean enabled) {
        mBroadcastPort.setEnabled(enabled);
        mMaximumThroughput.setEnabled(enabled);
        mUseMulticast.setEnabled(enabled);
        mMulticastAddress.setEnabled(enabled);
        mUseBroadcast.setEnabled(enabled);
        mBroadcastAddress.setEnabled(enabled);
        mEnableBroadcastShowChanged = enabled != mUnchangedConfiguration.isEnableBroadcastShow();
        onChangedStateChanged();
    }

    /**
     * The save button is fully opaque and clickable while any field differs from the snapshot, and
     * dimmed to 0.2 alpha and disabled otherwise.
     */
    private void onChangedStateChanged() {
        if (mAutomaticallyReconnectChanged || mAcknowledgeRoamingStudentsChanged || mPlayStudentChanged || mThumbnailUpdateSpeedChanged ||
                mSecurityKeyChanged || mDefaultPortChanged || mUseGatewayChanged || mGatewayAddressChanged || mGatewayKeyChanged ||
                mEnableBroadcastShowChanged || mBroadcastPortChanged || mUseMulticastChanged || mMulticastAddressChanged ||
                mUseBroadcastChanged || mBroadcastAddressChanged || mMaximumThroughputChanged || mSubnetsChanged) {
            mSaveButton.setAlpha(1.0f);
            mSaveButton.setEnabled(true);
        } else {
            mSaveButton.setAlpha(0.2f);
            mSaveButton.setEnabled(false);

        }
    }

    /**
     * Clears every changed flag; the save handler calls it before onChangedStateChanged, so the
     * save button ends up disabled.
     */
    private void resetChangedStates() {
        mAutomaticallyReconnectChanged = false;
        mAcknowledgeRoamingStudentsChanged = false;
        mPlayStudentChanged = false;
        mThumbnailUpdateSpeedChanged = false;
        mSecurityKeyChanged = false;
        mDefaultPortChanged = false;
        mUseGatewayChanged = false;
        mGatewayAddressChanged = false;
        mGatewayKeyChanged = false;
        mEnableBroadcastShowChanged = false;
        mBroadcastPortChanged = false;
        mUseMulticastChanged = false;
        mMulticastAddressChanged = false;
        mUseBroadcastChanged = false;
        mBroadcastAddressChanged = false;
        mMaximumThroughputChanged = false;
        mSubnetsChanged = false;
    }

    /**
     * Fills the controls from the working copy, while the listeners measure against the snapshot,
     * so restored edits show up as changes.
     */
    private void fillPageFromConfiguration() {
        mAutomaticallyReconnect.setChecked(mConfiguration.isAutomaticallyReconnectEnabled());
        mAcknowledgeRoamingStudents.setChecked(mConfiguration.isRoamingStudent());
        mPlayStudent.setChecked(mConfiguration.isPlaySound());
        mSecurityKey.getEditText().setText(mConfiguration.getSecurityKey());
        mDefaultPort.getEditText().setText(mConfiguration.getDefaultPort() + "");
        mUseGateway.setChecked(mConfiguration.isUseGateway());
        mGatewayAddress.getEditText().setText(mConfiguration.getGatewayAddress());
        mGatewayKey.getEditText().setText(mConfiguration.getGatewayKey());
        mEnableBroadcastShow.setChecked(mConfiguration.isEnableBroadcastShow());
        // Called directly because setChecked does not fire the listener when the checkbox already
        // has that state, and the dependent controls still need their enabled state set.
        onEnabledBroadcast(mConfiguration.isEnableBroadcastShow());
        mBroadcastPort.getEditText().setText(mConfiguration.getBroadcastPort() + "");
        mUseMulticast.setChecked(mConfiguration.isUseMulticast());
        mMulticastAddress.getEditText().setText(mConfiguration.getMulticastAddress());
        // Set explicitly so both radio buttons are right even when mUseMulticast did not change
        // and its listener did not run.
        mUseBroadcast.setChecked(!mConfiguration.isUseMulticast());
        mBroadcastAddress.getEditText().setText(mConfiguration.getBroadcastAddress());

        // Rows are rebuilt only for a non-empty string, split on commas: two comma-separated
        // entries give two rows.
        if (!mConfiguration.getSubnetsForBrowse().equalsIgnoreCase("")) {
            mSubnetAdapter.clearSubnets();
            for (String s : mConfiguration.getSubnetsForBrowse().split(",")) {
                mSubnetAdapter.addSubnet(s);
            }
            mSubnetAdapter.notifyDataSetChanged();
        }

        // Finds the table entry equal to the stored frequency, for example 300 gives position 5;
        // the position stays -1 when no entry matches.
        int thumbnailIntervalPosition = -1;
        for (int i = 0; i < THUMBNAIL_UPDATE_INTERVALS_IN_SECONDS.length; i++) {
            if (THUMBNAIL_UPDATE_INTERVALS_IN_SECONDS[i] == mConfiguration.getThumbnailUpdateFrequency()) {
                thumbnailIntervalPosition = i;
                break;
            }
        }
        mThumbnailUpdateSpeed.setSelection(thumbnailIntervalPosition);
        // The stored throughput number is turned back into its spinner position by the adapter.
        mMaximumThroughput.setSelection(mMaximumThroughputAdapter.getIndexOfItem(mConfiguration.getMaximumThroughput()));
    }

    /**
     * Copies every control back into the working configuration. An empty port field is stored as
     * port 0, as its watcher reads it.
     */
    private void fillConfigurationFromPage() {
        mConfiguration.setAutomaticallyReconnectEnabled(mAutomaticallyReconnect.isChecked());
        mConfiguration.setRoamingStudent(mAcknowledgeRoamingStudents.isChecked());
        mConfiguration.setPlaySound(mPlayStudent.isChecked());
        mConfiguration.setSecurityKey(mSecurityKey.getEditText().getText().toString());
        mConfiguration.setDefaultPort(mDefaultPort.getEditText().getText().toString().equals("") ? 0 : Integer.parseInt(mDefaultPort.getEditText().getText().toString()));
        mConfiguration.setUseGateway(mUseGateway.isChecked());
        mConfiguration.setGatewayAddress(mGatewayAddress.getEditText().getText().toString());
        mConfiguration.setGatewayKey(mGatewayKey.getEditText().getText().toString());
        mConfiguration.setEnableBroadcastShow(mEnableBroadcastShow.isChecked());
        mConfiguration.setBroadcastPort(mBroadcastPort.getEditText().getText().toString().equals("") ? 0 : Integer.parseInt(mBroadcastPort.getEditText().getText().toString()));
        mConfiguration.setUseMulticast(mUseMulticast.isChecked());
        mConfiguration.setMulticastAddress(mMulticastAddress.getEditText().getText().toString());
        mConfiguration.setBroadcastAddress(mBroadcastAddress.getEditText().getText().toString());
        // The selected spinner position indexes the seconds table, the reverse of the lookup in
        // fillPageFromConfiguration.
        mConfiguration.setThumbnailUpdateFrequency(THUMBNAIL_UPDATE_INTERVALS_IN_SECONDS[mThumbnailUpdateSpeed.getSelectedItemPosition()]);
        mConfiguration.setMaximumThroughput(mMaximumThroughputAdapter.getItemAsNumber(mMaximumThroughput.getSelectedItemPosition()));
        // Subnets are written as the adapter's joined string, the same form the notify listener
        // compares with the snapshot.
        mConfiguration.setSubnetsForBrowse(mSubnetAdapter.getSubnetString());
    }

}
