/*
 * Closes the license screen through goBack whenever formOK or warningOK is pressed.
 */
package com.zalmetix.school.tutor.fragment.license;

public class ManualLicenseSettingsFragment extends ManualLicenseFragment {
    @Override
    protected void onLicenseValidationSucceeded() {
        goBack();
    }
}
