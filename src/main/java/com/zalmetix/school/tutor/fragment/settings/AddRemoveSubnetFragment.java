/*
 * Lets the user enter one network target in one of five forms: a single address, an address with a
 * mask, an address range, an address with a port range, or the multicast address. The chosen entry
 * is handed as one string to a registered listener. The radio group drives onCheckChanged, which
 * dims the unused sections and enables only the chosen section's fields. While the user types,
 * SubnetTextWatcher rolls back any edit that stops looking like a dotted address. On save,
 * getSubnet validates the checked mode and shows the matching labels on failure; otherwise it
 * builds the string, which reaches the listener before the fragment removes itself from
 * SplashActivity.
 */
package com.zalmetix.school.tutor.fragment.settings;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Configuration;
import com.zalmetix.library.common.util.ActivityUtils;
import com.zalmetix.library.view.LabeledEditText;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.activity.SplashActivity;
import com.zalmetix.school.tutor.fragment.TutorFragment;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.utils.BundleUtils;

import java.util.regex.Pattern;

public class AddRemoveSubnetFragment extends TutorFragment
{
    /**
     * Shown and returned in multicast mode when the configuration yields an empty address or the
     * native service cannot be reached.
     */
    private static final String DEFAULT_MULTICAST_ADDRESS = "225.16.8.68";
    private static final Pattern PARTIAL_IP_ADDRESS =
            Pattern.compile("^((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])\\.){0,3}" +
                    "((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])){0,1}$");
    private static final Pattern COMPLETE_IP_ADDRESS =
            Pattern.compile("^((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])\\.){3}" +
                    "((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9]))$");

    /**
     * Mode buttons; getSubnet reads their checked state to decide which fields to validate and
     * which format to build.
     */
    RadioButton mAddQuick;
    RadioButton mAddSubnet;
    RadioButton mAddRange;
    RadioButton mTerminalServices;
    RadioButton mMulticastRadio;

    /**
     * Sections are drawn at alpha 0.2 unless their mode is selected.
     */
    View mSubnetAddressContainer;
    View mSubnetMaskContainer;
    View mAddressRangeContainer;
    View mTerminalServicesContainer;
    View mMulticastAddressContainer;

    LabeledEditText mSimpleIpAddress;
    LabeledEditText mIpAddress;
    LabeledEditText mSubnetMask;

    LabeledEditText mSubnetFrom;
    LabeledEditText mSubnetTo;

    LabeledEditText mTerminalSubnet;
    LabeledEditText mTerminalPortFrom;
    LabeledEditText mTerminalPortTo;

    TextView mSimpleIpAddressValidation;
    TextView mIpAddressValidation;
    TextView mSubnetMaskValidation;

    TextView mSubnetFromValidation;
    TextView mSubnetToValidation;

    TextView mTerminalSubnetValidation;
    TextView mPortValidation;

    /**
     * Display-only view that is never enabled for editing; its text is exactly what multicast mode
     * returns.
     */
    TextView mMulticastAddress;

    /**
     * Set through setSubnetListener; while it is null, save still validates but neither notifies
     * anyone nor closes the screen.
     */
    private OnSubnetAddedListenable mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_settings_add_subnets, container, false);

        // Every mode change goes through onCheckChanged, which also clears any validation labels
        // left from an earlier save.
        RadioGroup group = view.findViewById(R.id.radioGroup);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                onCheckChanged(checkedId);
            }
        });

        mSubnetAddressContainer = view.findViewById(R.id.subnetAddressContainer);
        mSubnetMaskContainer = view.findViewById(R.id.subnetMaskContainer);
        mAddressRangeContainer = view.findViewById(R.id.subnetAddressRangeContainer);
        mTerminalServicesContainer = view.findViewById(R.id.terminalServicesContainer);
        mMulticastAddressContainer = view.findViewById(R.id.multicastAddressContainer);

        mAddQuick = view.findViewById(R.id.addIpAddress);
        mAddSubnet = view.findViewById(R.id.addSubnets);
        mAddRange = view.findViewById(R.id.addressRange);
        mTerminalServices = view.findViewById(R.id.terminalServices);
        mMulticastRadio = view.findViewById(R.id.multicast);

        mSimpleIpAddress = view.findViewById(R.id.simpleIpAddress);
        mIpAddress = view.findViewById(R.id.targetIpAddress);
        mSubnetMask = view.findViewById(R.id.subnetMask);
        mSubnetFrom = view.findViewById(R.id.fromIpAddress);
        mSubnetTo = view.findViewById(R.id.toIpAddress);
        mTerminalSubnet = view.findViewById(R.id.terminalSubnet);
        mTerminalPortFrom = view.findViewById(R.id.portFrom);
        mTerminalPortTo = view.findViewById(R.id.portTo);

        mSimpleIpAddressValidation = view.findViewById(R.id.simpleIpAddressValidation);
        mIpAddressValidation = view.findViewById(R.id.targetIpAddressValidation);
        mSubnetMaskValidation = view.findViewById(R.id.subnetMaskValidation);
        mSubnetFromValidation = view.findViewById(R.id.fromIpAddressValidation);
        mSubnetToValidation = view.findViewById(R.id.toIpAddressValidation);
        mTerminalSubnetValidation = view.findViewById(R.id.terminalSubnetValidation);
        mPortValidation = view.findViewById(R.id.portValidation);
        mMulticastAddress = view.findViewById(R.id.multicastAddress);

        View save = view.findViewById(R.id.save);
        View cancel = view.findViewById(R.id.cancel);

        // Save closes only when getSubnet returns a string and a listener is set; on invalid input
        // the labels shown by getSubnet stay visible and the screen stays open.
        save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String subnet = getSubnet();

                if ((subnet != null) && (mListener != null))
                {
                    mListener.onSubnetAdded(subnet);

                    goBack();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goBack();
            }
        });

        // Live filtering covers only these five fields; the quick-add address and the two port
        // fields are checked only when save runs.
        mIpAddress.addTextChangedListener(new SubnetTextWatcher(mIpAddress));
        mSubnetMask.addTextChangedListener(new SubnetTextWatcher(mSubnetMask));
        mSubnetFrom.addTextChangedListener(new SubnetTextWatcher(mSubnetFrom));
        mSubnetTo.addTextChangedListener(new SubnetTextWatcher(mSubnetTo));
        mTerminalSubnet.addTextChangedListener(new SubnetTextWatcher(mTerminalSubnet));

        // A true flag read from the arguments by BundleUtils removes the multicast option
        // entirely; otherwise its address comes from the native configuration.
        if (getArguments()!=null && BundleUtils.getBooleanFromBundle(getArguments()))
        {
            mMulticastRadio.setVisibility(View.GONE);
            mMulticastAddressContainer.setVisibility(View.GONE);
        }
        else
        {
            try
            {
                Configuration configuration = new Configuration(NativeService.getInstance());
                String multicastAddress = configuration.getMulticastAddress();

                // An empty configured value is replaced with the default address.
                if (multicastAddress.equals(""))
                    multicastAddress = DEFAULT_MULTICAST_ADDRESS;

                mMulticastAddress.setText(multicastAddress);

            }
            catch (NativeService.ServiceMissingException e)
            {
                // Logged; the screen still opens, with the default address.
                Log.e(e);
                mMulticastAddress.setText(DEFAULT_MULTICAST_ADDRESS);
            }
        }

        // Applies the quick-add field state on creation, because the checked-change listener only
        // fires on later changes.
        onCheckChanged(R.id.addIpAddress);

        return view;
    }

    /**
     * Hides the soft keyboard first, then asks the host to remove this fragment; the cast requires
     * the host activity to be a SplashActivity.
     */
    private void goBack()
    {
        ActivityUtils.hideKeyboard(getActivity());
        ((SplashActivity)getActivity()).removeContentFragment();
    }

    /**
     * Each branch sets the full state of all five sections and all eight fields, so only one
     * mode's fields are enabled at a time. In multicast mode no field is enabled, because the
     * address is display-only. An id that matches no branch keeps the previous state but still
     * clears the labels.
     */
    private void onCheckChanged(int id)
    {
        blankValidationMessages();

        if (id == R.id.addIpAddress)
        {
            mSubnetAddressContainer.setAlpha(1f);
            mSubnetMaskContainer.setAlpha(0.2f);
            mAddressRangeContainer.setAlpha(0.2f);
            mTerminalServicesContainer.setAlpha(0.2f);
            mMulticastAddressContainer.setAlpha(0.2f);

            mSimpleIpAddress.setEnabled(true);
            mIpAddress.setEnabled(false);
            mSubnetMask.setEnabled(false);
            mSubnetFrom.setEnabled(false);
            mSubnetTo.setEnabled(false);
            mTerminalSubnet.setEnabled(false);
            mTerminalPortFrom.setEnabled(false);
            mTerminalPortTo.setEnabled(false);
        }
        else if (id == R.id.addSubnets)
        {
            mSubnetAddressContainer.setAlpha(0.2f);
            mSubnetMaskContainer.setAlpha(1f);
            mAddressRangeContainer.setAlpha(0.2f);
            mTerminalServicesContainer.setAlpha(0.2f);
            mMulticastAddressContainer.setAlpha(0.2f);

            mSimpleIpAddress.setEnabled(false);
            mIpAddress.setEnabled(true);
            mSubnetMask.setEnabled(true);
            mSubnetFrom.setEnabled(false);
            mSubnetTo.setEnabled(false);
            mTerminalSubnet.setEnabled(false);
            mTerminalPortFrom.setEnabled(false);
            mTerminalPortTo.setEnabled(false);
        }
        else if (id == R.id.addressRange)
        {
            mSubnetAddressContainer.setAlpha(0.2f);
            mSubnetMaskContainer.setAlpha(0.2f);
            mAddressRangeContainer.setAlpha(1f);
            mTerminalServicesContainer.setAlpha(0.2f);
            mMulticastAddressContainer.setAlpha(0.2f);

            mSimpleIpAddress.setEnabled(false);
            mIpAddress.setEnabled(false);
            mSubnetMask.setEnabled(false);
            mSubnetFrom.setEnabled(true);
            mSubnetTo.setEnabled(true);
            mTerminalSubnet.setEnabled(false);
            mTerminalPortFrom.setEnabled(false);
            mTerminalPortTo.setEnabled(false);
        }

        else if (id == R.id.terminalServices)
        {
            mSubnetAddressContainer.setAlpha(0.2f);
            mSubnetMaskContainer.setAlpha(0.2f);
            mAddressRangeContainer.setAlpha(0.2f);
            mTerminalServicesContainer.setAlpha(1f);
            mMulticastAddressContainer.setAlpha(0.2f);

            mSimpleIpAddress.setEnabled(false);
            mIpAddress.setEnabled(false);
            mSubnetMask.setEnabled(false);
            mSubnetFrom.setEnabled(false);
            mSubnetTo.setEnabled(false);
            mTerminalSubnet.setEnabled(true);
            mTerminalPortFrom.setEnabled(true);
            mTerminalPortTo.setEnabled(true);
        }
        else if (id == R.id.multicast)
        {
            mSubnetAddressContainer.setAlpha(0.2f);
            mSubnetMaskContainer.setAlpha(0.2f);
            mAddressRangeContainer.setAlpha(0.2f);
            mTerminalServicesContainer.setAlpha(0.2f);
            mMulticastAddressContainer.setAlpha(1f);

            mSimpleIpAddress.setEnabled(false);
            mIpAddress.setEnabled(false);
            mSubnetMask.setEnabled(false);
            mSubnetFrom.setEnabled(false);
            mSubnetTo.setEnabled(false);
            mTerminalSubnet.setEnabled(false);
            mTerminalPortFrom.setEnabled(false);
            mTerminalPortTo.setEnabled(false);
        }
    }

    private void blankValidationMessages()
    {
        mSimpleIpAddressValidation.setVisibility(View.GONE);
        mIpAddressValidation.setVisibility(View.GONE);
        mSubnetMaskValidation.setVisibility(View.GONE);

        mSubnetFromValidation.setVisibility(View.GONE);
        mSubnetToValidation.setVisibility(View.GONE);
        mTerminalSubnetValidation.setVisibility(View.GONE);

        mPortValidation.setVisibility(View.GONE);
    }

    private String getSubnet()
    {
        blankValidationMessages();

        if (mAddQuick.isChecked())
        {
            String ipAddress = mSimpleIpAddress.getText().toString();

            if (COMPLETE_IP_ADDRESS.matcher(ipAddress).matches())
                return ipAddress;

            mSimpleIpAddressValidation.setVisibility(View.VISIBLE);
        }
        else if (mAddSubnet.isChecked())
        {
            String ipAddress = mIpAddress.getText().toString();
            String mask = mSubnetMask.getText().toString();

            // Both the address and the mask must be complete; on failure each bad field gets its
            // own label, so both labels can show together.
            if (COMPLETE_IP_ADDRESS.matcher(ipAddress).matches() &&
                    COMPLETE_IP_ADDRESS.matcher(mask).matches())
                return (ipAddress + "(" + mask + ")");

            if (!COMPLETE_IP_ADDRESS.matcher(mask).matches())
                mSubnetMaskValidation.setVisibility(View.VISIBLE);

            if (!COMPLETE_IP_ADDRESS.matcher(ipAddress).matches())
                mIpAddressValidation.setVisibility(View.VISIBLE);
        }
        else if (mAddRange.isChecked())
        {
            String from = mSubnetFrom.getText().toString();
            String to = mSubnetTo.getText().toString();

            if (COMPLETE_IP_ADDRESS.matcher(from).matches() &&
                    COMPLETE_IP_ADDRESS.matcher(to).matches())
                return (from + "-" + to);

            if (!COMPLETE_IP_ADDRESS.matcher(from).matches())
                mSubnetFromValidation.setVisibility(View.VISIBLE);

            if (!COMPLETE_IP_ADDRESS.matcher(to).matches())
                mSubnetToValidation.setVisibility(View.VISIBLE);
        }
        else if (mTerminalServices.isChecked())
        {
            String subnet = mTerminalSubnet.getText().toString();

            try
            {
                // A blank or non-numeric port throws NumberFormatException, which shows the port
                // label and skips on to the subnet check.
                int portFrom = Integer.parseInt(mTerminalPortFrom.getText().toString());
                int portTo = Integer.parseInt(mTerminalPortTo.getText().toString());

                // Both ports must lie in 10..65000 inclusive; with ports 5 and 3400 the port label
                // shows, and the subnet label is decided separately below.
                if (COMPLETE_IP_ADDRESS.matcher(subnet).matches() &&
                        (portFrom >= 10) & (portFrom <= 65000) &
                        (portTo >= 10) & (portTo <= 65000))
                {
                    return (subnet + ":" + portFrom + "-" + portTo);
                }
                else
                    if ((portFrom < 10) || (portFrom > 65000) || (portTo < 10) || (portTo > 65000))
                        mPortValidation.setVisibility(View.VISIBLE);
            }
            catch (NumberFormatException nfe)
            {
                mPortValidation.setVisibility(View.VISIBLE);
            }

            // Runs after both the range check and the parse failure, so a bad subnet is flagged
            // even when the ports are also bad.
            if (!COMPLETE_IP_ADDRESS.matcher(subnet).matches())
                mTerminalSubnetValidation.setVisibility(View.VISIBLE);
        }
        else
        if (mMulticastRadio.isChecked())
        {
            // Returned as displayed, without any pattern check.
            return mMulticastAddress.getText().toString();
        }

        return null;
    }

    /**
     * Must be called before save can deliver a result; each call replaces the previous listener.
     */
    public void setSubnetListener(OnSubnetAddedListenable listener)
    {
        mListener = listener;
    }

    /**
     * Leaves through goBack and reports the press as handled by returning true.
     */
    @Override
    public boolean onBackPressed() 
    {
        goBack();
        return true;
    }

    /**
     * Receives the string built by getSubnet in one of its five formats.
     */
    public interface OnSubnetAddedListenable
    {
        void onSubnetAdded(String subnet);
    }

    /**
     * Keeps the last accepted text of one field and restores it whenever an edit makes that text
     * invalid.
     */
    private class SubnetTextWatcher implements TextWatcher
    {
        /**
         * Starts as "", so a rejected first edit leaves the field empty.
         */
        private String mPreviousText = "";
        private LabeledEditText mEditText;

        public SubnetTextWatcher(LabeledEditText editText)
        {
            mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            boolean allValid = true;

            if (editable.toString().contains(","))
            {
                String[] segments = editable.toString().split(",", -1);

                for (int i=0; i<segments.length-1; i++)
                {
                    if (!Patterns.IP_ADDRESS.matcher(segments[i]).matches())
                        allValid = false;
                }

                if (!PARTIAL_IP_ADDRESS.matcher(segments[segments.length-1]).matches())
                    allValid = false;
            }
            else
                if (!PARTIAL_IP_ADDRESS.matcher(editable).matches())
                    allValid = false;

            if (allValid)
            {
                mPreviousText = editable.toString();
            }
            else
            {
                // Replacing the text calls afterTextChanged again; the restored text was accepted
                // before, so that nested pass accepts it and the recursion ends.
                editable.replace(0, editable.length(), mPreviousText);
            }
        }
    }
}
