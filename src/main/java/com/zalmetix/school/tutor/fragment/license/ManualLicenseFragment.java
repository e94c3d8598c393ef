/*
 * Shows and edits the manual license, switching between four panels (entry form, invalid result,
 * valid result and warning) by hiding all but one. onCreateView fills the form from
 * NativeService's manual license and picks the starting panel from saved state or arguments. Save
 * checks the required fields, writes them to the license and moves to the valid or invalid panel
 * by the result. Subclasses decide what the formOK and warningOK buttons do, and an optional
 * listener hears about each save.
 */
package com.zalmetix.school.tutor.fragment.license;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreLicenseManual;
import com.zalmetix.library.clientviewer.util.BundleUtils;
import com.zalmetix.library.common.util.ActivityUtils;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.activity.SplashActivity;
import com.zalmetix.school.tutor.fragment.TutorFragment;
import com.zalmetix.school.tutor.service.NativeService;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public abstract class ManualLicenseFragment extends TutorFragment {

    /**
     * Notified after each press of save, once updateLicense has returned, even when validation
     * stopped it early.
     */
    public interface OnLicenseUpdatedListenable {
        public void onLicenseUpdated();
    }

    /**
     * Panel codes kept in mActiveView and written to bundles; setActiveView maps each one to a
     * single show method.
     */
    private static final int sLlicenseFormActive = 0;
    private static final int sInvalidLicenseActive = 1;
    private static final int sValidLicenseActive = 2;
    private static final int sWarningLicenseActive = 3;
    private static final String sActiveView = "ACTIVE_VIEW";
    private OnLicenseUpdatedListenable mListener;
    private TextInputLayout mSerialNumber;
    private TextInputLayout mMaxClients;
    private TextInputLayout mExpiry;
    private TextInputLayout mLicensee;
    private TextInputLayout mAuthorisationKey;
    /**
     * Markers shown beside required fields left empty; resetValidationFields hides all of them.
     */
    private View mSerialNumberValidation;
    private View mMaxClientsValidation;
    private View mLicenseeValidation;
    private View mAuthorisationKeyValidation;
    private View mLicenseFormContainer;
    private View mInvalidLicenseContainer;
    private View mValidLicenseContainer;
    private View mWaringLicenseContainer;
    /**
     * Code of the panel now shown; kept across recreation through onSaveInstanceState.
     */
    private int mActiveView;

    public void setLicenseUpdatedListener(OnLicenseUpdatedListenable listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_license_edit, container,
                false);
        mLicenseFormContainer = view.findViewById(R.id.licenseFormContainer);
        mInvalidLicenseContainer = view.findViewById(R.id.invalidLicenseContainer);
        mValidLicenseContainer = view.findViewById(R.id.validLicenseContainer);
        mWaringLicenseContainer = view.findViewById(R.id.warningLicenseContainer);
        mSerialNumber = (TextInputLayout) view.findViewById(R.id.serialNumber);
        mMaxClients = (TextInputLayout) view.findViewById(R.id.maxClients);
        mExpiry = (TextInputLayout) view.findViewById(R.id.expiry);
        mLicensee = (TextInputLayout) view.findViewById(R.id.licensee);
        mAuthorisationKey = (TextInputLayout) view.findViewById(R.id.authorisationKey);
        mSerialNumberValidation = view.findViewById(R.id.serialNumberValidation);
        mMaxClientsValidation = view.findViewById(R.id.maxClientsValidation);
        mLicenseeValidation = view.findViewById(R.id.licenseeValidation);
        mAuthorisationKeyValidation = view.findViewById(R.id.authorisationKeyValidation);
        TextView daysRemaining = (TextView) view.findViewById(R.id.daysRemaining);

        View save = view.findViewById(R.id.save);
        View cancel = view.findViewById(R.id.cancel);
        View undo = view.findViewById(R.id.undo);
        View formOK = view.findViewById(R.id.formOK);
        View warningOK = view.findViewById(R.id.warningOK);
        View registerLicence = view.findViewById(R.id.registerLicence);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Old markers are cleared first, so after updateLicense only the fields that are
                // still empty are marked.
                resetValidationFields();
                updateLicense();
                if (mListener != null) {
                    mListener.onLicenseUpdated();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the form without clearing the entered text, so the user can correct
                // it and save again.
                mActiveView = sLlicenseFormActive;
                setActiveView(mActiveView);
            }
        });

        formOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // What happens on confirmation is left to the subclass.
                onLicenseValidationSucceeded();
            }
        });

        registerLicence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActiveView = sLlicenseFormActive;
                setActiveView(mActiveView);
            }
        });

        warningOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLicenseValidationSucceeded();
            }
        });

        // Fills the form from the stored manual license; a CoreMissingException here is logged and
        // leaves unfilled every field from the failing call onward.
        try {
            NativeService.getInstance();
            CoreLicenseManual manualLicense = NativeService.getLicenseManual();
            mSerialNumber.getEditText().setText(manualLicense.getSerialNumber());
            mMaxClients.getEditText().setText(String.valueOf(manualLicense.getLicenseCount()));
            String expiryDateString = manualLicense.getExpiryDate();

            try {
                // Reads the expiry by fixed positions: characters 0-3 give the year, 5-6 the
                // month, 8-9 the day, 11-12 the hour and 14-15 the minute. The month is reduced by
                // one because GregorianCalendar counts months from 0, so "03" becomes index 2,
                // which formats as March.
                final GregorianCalendar cal = new GregorianCalendar(
                        Integer.valueOf(expiryDateString.substring(0, 4)),
                        Integer.valueOf(expiryDateString.substring(5, 7)) - 1,
                        Integer.valueOf(expiryDateString.substring(8, 10)),
                        Integer.valueOf(expiryDateString.substring(11, 13)),
                        Integer.valueOf(expiryDateString.substring(14, 16)));

                // English names are forced, so the text does not follow the device locale.
                mExpiry.getEditText().setText(
                        new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.ENGLISH)
                                .format(cal.getTime()));
            } catch (Exception e) {
                // A string too short, or with non-digits in those positions, throws here, and the
                // raw text is shown unformatted.
                mExpiry.getEditText().setText(expiryDateString);
            }

            mLicensee.getEditText().setText(manualLicense.getLicensee());
            mAuthorisationKey.getEditText().setText(manualLicense.getLicenceAuthorisation());
            daysRemaining.setText(String.format(getResources().getString(R.string.youHaveSDaysRemaining), manualLicense.getLicenceDaysRemaining()));
        } catch (CoreMissingException e) {
            Log.e(e);
        }

        // On first creation the panel comes from the arguments, and Bundle.getInt yields 0, the
        // form, when the key is absent. After recreation the saved code takes over, so a warning
        // start is not shown again once the user has moved on.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                mActiveView = getArguments().getInt(sActiveView);
            } else {
                mActiveView = sLlicenseFormActive;
            }
        } else {
            mActiveView = BundleUtils.getIntFromBundle(savedInstanceState);
        }

        setActiveView(mActiveView);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the panel code is stored; onCreateView reads it back with
        // BundleUtils.getIntFromBundle.
        BundleUtils.addIntToBundle(outState, mActiveView);
    }

    @Override
    public boolean onBackPressed() {
        goBack();
        // Back is always consumed and routed through goBack.
        return true;
    }

    protected void goBack() {
        // The keyboard is hidden before removal so it does not stay up over the next screen; the
        // cast requires the host activity to be a SplashActivity.
        ActivityUtils.hideKeyboard(getActivity());
        ((SplashActivity) getActivity()).removeContentFragment();
    }

    protected abstract void onLicenseValidationSucceeded();

    /**
     * Reads all five fields, but only serial number, max clients, licensee and authorisation key
     * are required. Each empty one gets its marker, and if any is empty nothing is written.
     * Otherwise the license is updated and the panel is chosen from isLicenceValid.
     */
    private void updateLicense() {
        boolean isValid = true;
        String serialNo = mSerialNumber.getEditText().getText().toString();
        String maxClients = mMaxClients.getEditText().getText().toString();
        int maxClientsInt = 0;
        // The expiry is sent as whatever the field shows, which after prefill is the formatted
        // English date or the raw fallback.
        String expiryDate = mExpiry.getEditText().getText().toString();
        String licensee = mLicensee.getEditText().getText().toString();
        String authKey = mAuthorisationKey.getEditText().getText().toString();

        if (serialNo.isEmpty()) {
            mSerialNumberValidation.setVisibility(View.VISIBLE);
            isValid = false;
        }

        if (maxClients.isEmpty()) {
            mMaxClientsValidation.setVisibility(View.VISIBLE);
            isValid = false;
        }

        if (licensee.isEmpty()) {
            mLicenseeValidation.setVisibility(View.VISIBLE);
            isValid = false;
        }

        if (authKey.isEmpty()) {
            mAuthorisationKeyValidation.setVisibility(View.VISIBLE);
            isValid = false;
        }

        // All four checks run before this return, so every empty field is marked at once.
        if (!isValid) {
            return;
        }

        try {
            try {
                // A non-number such as "12a", or a value beyond int range, is logged and sent as 0
                // rather than stopping the update.
                maxClientsInt = Integer.parseInt(maxClients);
            } catch (NumberFormatException e) {
                Log.e(e);
            }

            NativeService.getInstance();
            CoreLicenseManual manualLicense = NativeService.getLicenseManual();
            manualLicense.updateLicense(serialNo, maxClientsInt, expiryDate,
                    licensee, authKey);

            // Read after updateLicense, so the panel reflects the values just written.
            if (manualLicense.isLicenceValid()) {
                mActiveView = sValidLicenseActive;
            } else {
                mActiveView = sInvalidLicenseActive;
            }

            setActiveView(mActiveView);

        } catch (CoreMissingException e) {
            // The panel is left unchanged when the license object is unavailable.
            Log.e(e);
        }
    }

    private void resetValidationFields() {
        mSerialNumberValidation.setVisibility(View.GONE);
        mMaxClientsValidation.setVisibility(View.GONE);
        mLicenseeValidation.setVisibility(View.GONE);
        mAuthorisationKeyValidation.setVisibility(View.GONE);
    }

    /**
     * An unknown code changes nothing, leaving whichever containers were already visible.
     */
    private void setActiveView(int activeView) {
        if (activeView == sLlicenseFormActive) {
            showLicenseForm();
        } else if (activeView == sInvalidLicenseActive) {
            showInvalidLicense();
        } else if (activeView == sValidLicenseActive) {
            showValidLicense();
        } else if (activeView == sWarningLicenseActive) {
            showWarningLicense();
        }
    }

    /**
     * Arguments that make a fresh instance open on the warning panel; they are read only when
     * there is no saved state.
     */
    public static Bundle getWarningArguments() {
        Bundle bundle = new Bundle();
        bundle.putInt(sActiveView, sWarningLicenseActive);
        return bundle;
    }

    /**
     * Each show method makes its own container visible and the other three gone, so exactly one
     * panel shows.
     */
    private void showLicenseForm() {
        mLicenseFormContainer.setVisibility(View.VISIBLE);
        mInvalidLicenseContainer.setVisibility(View.GONE);
        mValidLicenseContainer.setVisibility(View.GONE);
        mWaringLicenseContainer.setVisibility(View.GONE);
    }

    private void showInvalidLicense() {
        mLicenseFormContainer.setVisibility(View.GONE);
        mInvalidLicenseContainer.setVisibility(View.VISIBLE);
        mValidLicenseContainer.setVisibility(View.GONE);
        mWaringLicenseContainer.setVisibility(View.GONE);
    }

    private void showValidLicense() {
        mLicenseFormContainer.setVisibility(View.GONE);
        mInvalidLicenseContainer.setVisibility(View.GONE);
        mValidLicenseContainer.setVisibility(View.VISIBLE);
        mWaringLicenseContainer.setVisibility(View.GONE);
    }

    private void showWarningLicense() {
        mLicenseFormContainer.setVisibility(View.GONE);
        mInvalidLicenseContainer.setVisibility(View.GONE);
        mValidLicenseContainer.setVisibility(View.GONE);
        mWaringLicenseContainer.setVisibility(View.VISIBLE);
    }

}
