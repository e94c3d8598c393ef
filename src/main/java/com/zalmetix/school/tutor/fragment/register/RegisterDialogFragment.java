/*
 * Shows a form where the tutor picks which identity details connected students are asked for, then
 * sends that request to a set of chosen students or to a group. onCreateView reads client tokens
 * and a group id from the arguments and keeps only clients with connected sessions. It then sets
 * the header, wires each checkbox and text field to a handler, and fills the form. Every handler
 * writes into the shared mRegister object and re-evaluates canRegister to enable or dim the OK
 * button. On OK, the two free-text fields are checked for blanks, sendSurvey hands mRegister and
 * the targets to the register core, and the screen is popped.
 */
package com.zalmetix.school.tutor.fragment.register;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.ClientSession;
import com.zalmetix.decatur.object.CoreGroup;
import com.zalmetix.decatur.object.CoreRegister;
import com.zalmetix.library.common.util.ToastUtils;
import com.zalmetix.library.view.FieldLabel;
import com.zalmetix.library.view.LabeledCheckBox;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.fragment.TutorFragment;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.utils.BundleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Form state lives in mRegister and the listeners keep it in step with the widgets. buildForm
 * copies mRegister into the widgets, and buildRegisterFromUI copies the widgets into a fresh
 * mRegister.
 */
public class RegisterDialogFragment extends TutorFragment {

    /**
     * Raw opaque ARGB black, passed straight to setTextColor.
     */
    private static int COLOR_BLACK = 0xFF000000;
    /**
     * A color resource id, not a color value, so it is resolved through getResources().getColor
     * before use.
     */
    private static int COLOR_GREY = R.color.grey500;

    /**
     * Clients with connected sessions built from the argument tokens. If it is still empty when
     * sending, sendSurvey fills it from the group.
     */
    private List<Client> mTargets = new ArrayList<>();
    /**
     * Set only when the arguments carry a nonzero group id.
     */
    private CoreGroup mSelectedGroup;

    /**
     * Working copy of the register settings: each listener writes to it, and onRegister validates
     * and sends it.
     */
    private CoreRegister.Register mRegister;

    private CheckBox mUseGetLoggedOnUserName;
    private LabeledCheckBox mUseFirstname;
    private LabeledCheckBox mUseSurname;
    private CheckBox mUseClass;
    private CheckBox mUseStudentNo;
    private CheckBox mUseField1;
    private CheckBox mUseField2;
    private TextInputLayout mField1;
    private TextInputLayout mField2;
    private FieldLabel mField1CannotBeBlank;
    private FieldLabel mField2CannotBeBlank;
    private ImageView mOK;
    private ImageView mCancel;

    @Override
    public boolean isFragmentInBackStack() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_register_dialog, container, false);

        //get targets
        try {
            // Both values come from the same arguments bundle. An exception in either is logged,
            // and whatever was collected before it is kept.
            int[] targets = BundleUtils.getIntArrayFromBundle(getArguments());
            if (targets != null) {
                for (int token : targets) {
                    Client client = new Client(NativeService.getInstance(), token);
                    ClientSession cs = client.getSession();
                    // Tokens whose client has no session or a disconnected one are dropped, so
                    // mTargets can be shorter than the token array.
                    if (cs != null && cs.isSessionConnected())
                        mTargets.add(new Client(NativeService.getInstance(), token));
                }
            }
            int group = BundleUtils.getIntFromBundle(getArguments());
            // Zero means no group was passed.
            if (group != 0) {
                mSelectedGroup = new CoreGroup(NativeService.getInstance(), group);
            }
        } catch (Exception e) {
            // Errors here are only logged; with no targets and no group, the header logic below
            // closes the screen.
            Log.e(e);
        }

        //checkboxes
        mUseGetLoggedOnUserName = view.findViewById(R.id.useGetLoggedOnUserNameVal);
        mUseFirstname = view.findViewById(R.id.useFirstname);
        mUseSurname = view.findViewById(R.id.useSurname);
        mUseClass = view.findViewById(R.id.useClassVal);
        mUseStudentNo = view.findViewById(R.id.useStudentNoVal);
        mUseField1 = view.findViewById(R.id.useField1Val);
        mUseField2 = view.findViewById(R.id.useField2Val);

        //editboxes
        mField1 = view.findViewById(R.id.field1);
        mField2 = view.findViewById(R.id.field2);

        //cannot be blank
        mField1CannotBeBlank = view.findViewById(R.id.field1CannotBeBlank);
        mField2CannotBeBlank = view.findViewById(R.id.field2CannotBeBlank);

        //set top text
        TextView registerHeader = view.findViewById(R.id.registerHeader);
        String message;
        // More than one target shows a count, exactly one shows that student's name, and none
        // falls back to the group name. For example, three connected tokens give the plural string
        // formatted with "3".
        if (mTargets.size() > 1) {
            message = String.format(getResources().getString(R.string.sendingToSStudents), "" + mTargets.size());
            registerHeader.setText(message);
        } else if (mTargets.size() == 1) {
            try {
                message = String.format(getResources().getString(R.string.sendingToSStudent), "" + mTargets.get(0).getName());
                registerHeader.setText(message);
            } catch (CoreMissingException e) {
                Log.e(e);
                // If the name can't be read, the unformatted string is shown as it is.
                message = getResources().getString(R.string.sendingToSStudent);
                registerHeader.setText(message);
            }
        } else if (mSelectedGroup != null) {
            try {
                message = String.format(getResources().getString(R.string.registerToGroupS), mSelectedGroup.getName());
                registerHeader.setText(message);
            } catch (CoreMissingException e) {
                Log.e(e);
                message = getResources().getString(R.string.registerToGroupS);
                registerHeader.setText(message);
            }
        } else {
            // There is nothing to send to, so the screen closes before any listener is attached or
            // the form is built.
            getTutorActivity().popBackstack();
            return view;
        }

        //listeners
        mUseGetLoggedOnUserName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onGetLoggedOnUserNameClick(isChecked);
            }
        });

        mUseFirstname.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onFirstnameClick(isChecked);
            }
        });

        mUseSurname.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSurnameClick(isChecked);
            }
        });

        mUseClass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onClassClick(isChecked);
            }
        });

        mUseStudentNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onStudentNoClick(isChecked);
            }
        });

        mUseField1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onField1Click(isChecked);
            }
        });

        // Only afterTextChanged is used, so mRegister gets the full text after every edit,
        // including the setText calls in buildForm.
        mField1.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                onField1Change(editable.toString());
            }
        });

        mUseField2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onField2Click(isChecked);
            }
        });

        mField2.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                onField2Change(editable.toString());
            }
        });

        mOK = view.findViewById(R.id.ok);
        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRegister();
            }
        });

        mCancel = view.findViewById(R.id.cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel();
            }
        });

        // One shared filter array caps both fields at 26 characters. EditText applies filters to
        // setText as well, so stored text longer than that is cut when the form is filled.
        InputFilter filterArray[] = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(26);
        mField1.getEditText().setFilters(filterArray);
        mField2.getEditText().setFilters(filterArray);

        View background = view.findViewById(R.id.background);
        // Returning true consumes every touch on the background, so taps do not pass through to
        // views beneath it.
        background.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        //build the form
        if (savedInstanceState == null) {
            try {
                CoreRegister register = NativeService.getRegister();
                if (register != null) {
                    mRegister = register.getRegister();
                    buildForm();
                }
            } catch (CoreMissingException e) {
                Log.e(e);
                // If the register core is missing, an empty register is used so later handlers
                // have an object to write to.
                mRegister = new CoreRegister.Register();
            }
        } else {
            buildRegisterFromUI();
        }

        return view;
    }

    private void buildForm() {
        // setChecked fires the listeners attached above whenever the state changes. Order matters:
        // ticking the logged-on-user-name box first clears the first-name and surname boxes, and
        // through their handlers the matching mRegister values, before the next two lines read
        // them.
        mUseGetLoggedOnUserName.setChecked(mRegister.useLoggedOnUserName());
        mUseFirstname.setChecked(mRegister.useFirstname());
        mUseSurname.setChecked(mRegister.useSurname());
        mUseClass.setChecked(mRegister.useClassname());
        mUseStudentNo.setChecked(mRegister.useStudentNo());
        mUseField1.setChecked(mRegister.useField1());
        mUseField2.setChecked(mRegister.useField2());
        mField1.getEditText().setText(mRegister.getField1Text());
        mField2.getEditText().setText(mRegister.getField2Text());
        commonFormBuild();
    }

    private void buildRegisterFromUI() {
        // A new register is created rather than reusing the old one, and every box and field is
        // read into it.
        mRegister = new CoreRegister.Register();
        mRegister.setLoggedOnUserName(mUseGetLoggedOnUserName.isChecked());
        mRegister.setFirstname(mUseFirstname.isChecked());
        mRegister.setSurname(mUseSurname.isChecked());
        mRegister.setClassname(mUseClass.isChecked());
        mRegister.setStudentNo(mUseStudentNo.isChecked());
        mRegister.setField1(mUseField1.isChecked());
        mRegister.setField2(mUseField2.isChecked());
        mRegister.setField1Text(mField1.getEditText().getText().toString());
        mRegister.setField2Text(mField2.getEditText().getText().toString());
        commonFormBuild();
    }

    private void commonFormBuild() {
        // These three are replayed explicitly because setChecked fires no listener when the state
        // is unchanged. They set the dependent widgets: the two name boxes and the two edit
        // fields.
        onGetLoggedOnUserNameClick(mRegister.useLoggedOnUserName());
        onField1Click(mRegister.useField1());
        onField2Click(mRegister.useField2());

        try {
            CoreRegister register = NativeService.getRegister();
            // While a send is in progress, OK stays dimmed whatever the form says.
            if (register != null && register.inProgress()) {
                manageImageView(mOK, false);
            } else manageImageView(mOK, canRegister());
        } catch (CoreMissingException e) {
            Log.e(e);
        }
    }

    /**
     * A field fails only when it is enabled and its text is null or empty. For example, enabled
     * with "" gives false, disabled with "" gives true, and enabled with " " passes because
     * whitespace counts as text.
     */
    private boolean isValid(boolean enabled, String text) {
        return !(enabled && (text == null || text.isEmpty()));
    }

    private void sendSurvey() {
        try {
            CoreRegister register = NativeService.getRegister();
            // With no students chosen, the group's students are the targets, as the header says.
            if (mTargets.isEmpty() && mSelectedGroup != null)
                for (int token : mSelectedGroup.getClientTokenListDuplicate())
                    mTargets.add(new Client(mSelectedGroup, token));
            if (register != null) register.sendSurvey(mRegister, mTargets);
        } catch (Exception e) {
            Log.e(e);
            ToastUtils.showToast(getActivity(), R.string.anErrorOccuredIfThisErrorHappensAgainPleaseSendFeedbackOnWhatCausedTheErrorAndWeWillFixItAsSoonAsWeCanThankYou, 8000);
        }
    }

    private boolean canRegister() { //here can register groups too
        // The register's own rule is checked first.
        if (!mRegister.canRegister()) return false;
        // With no chosen students, the group must hold at least one client token, matching the
        // fallback in sendSurvey.
        if (mTargets.size() == 0 && mSelectedGroup.getClientTokenListDuplicate().size() == 0) return false;
        try {
            CoreRegister register = NativeService.getRegister();
            // A send already under way blocks another one. A missing core is only logged and does
            // not block.
            if (register != null && register.inProgress()) return false;
        } catch (CoreMissingException e) {
            Log.e(e);
        }
        return true;
    }

    private void onGetLoggedOnUserNameClick(boolean isChecked) {
        mRegister.setLoggedOnUserName(isChecked);
        // Using the logged-on user name dims and unchecks the first-name and surname boxes.
        // Turning it off makes them clickable again but leaves them unchecked.
        manageCheckBox(mUseFirstname, !isChecked);
        manageCheckBox(mUseSurname, !isChecked);
        manageImageView(mOK, canRegister());
    }

    private void onFirstnameClick(boolean isChecked) {
        mRegister.setFirstname(isChecked);
        manageImageView(mOK, canRegister());
    }

    private void onSurnameClick(boolean isChecked) {
        mRegister.setSurname(isChecked);
        manageImageView(mOK, canRegister());
    }

    private void onClassClick(boolean isChecked) {
        mRegister.setClassname(isChecked);
        manageImageView(mOK, canRegister());
    }

    private void onStudentNoClick(boolean isChecked) {
        mRegister.setStudentNo(isChecked);
        manageImageView(mOK, canRegister());
    }

    private void onField1Click(boolean isChecked) {
        mRegister.setField1(isChecked);
        manageEditText(mField1.getEditText(), isChecked);
        manageImageView(mOK, canRegister());
        // A disabled field can no longer fail validation, so any blank warning it showed is
        // hidden.
        if (!isChecked) {
            mField1CannotBeBlank.setVisibility(View.GONE);
        }
    }

    private void onField1Change(String text) {
        // Text is stored even while the field is disabled, so it is kept if the box is ticked
        // again.
        mRegister.setField1Text(text);
    }

    private void onField2Click(boolean isChecked) {
        mRegister.setField2(isChecked);
        manageEditText(mField2.getEditText(), isChecked);
        manageImageView(mOK, canRegister());
        // Same as field 1: once unticked, the field can't be blank-invalid.
        if (!isChecked) {
            mField2CannotBeBlank.setVisibility(View.GONE);
        }
    }

    private void onField2Change(String text) {
        mRegister.setField2Text(text);
    }

    private void onRegister() {
        InputMethodManager imm = (InputMethodManager) getTutorActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden first; HIDE_NOT_ALWAYS leaves it open if the user explicitly
        // forced it open.
        imm.hideSoftInputFromWindow(mOK.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        boolean ok = true;
        // Both fields are checked before returning, so both warnings can show at once.
        if (!isValid(mRegister.useField1(), mRegister.getField1Text())) {
            mField1CannotBeBlank.setVisibility(View.VISIBLE);
            ok = false;
        } else mField1CannotBeBlank.setVisibility(View.GONE);
        if (!isValid(mRegister.useField2(), mRegister.getField2Text())) {
            mField2CannotBeBlank.setVisibility(View.VISIBLE);
            ok = false;
        } else mField2CannotBeBlank.setVisibility(View.GONE);

        // The screen stays open while any enabled field is blank, so the user can fill it in.
        if (!ok) return;
        sendSurvey();
        // A send failure is shown as a toast by sendSurvey, and the screen closes either way.
        getTutorActivity().popBackstack();
    }

    private void onCancel() {
        InputMethodManager imm = (InputMethodManager) getTutorActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Same keyboard handling as onRegister; nothing in mRegister is sent or saved.
        imm.hideSoftInputFromWindow(mCancel.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        getTutorActivity().popBackstack();
    }

    private void manageEditText(EditText view, boolean enabled) {
        // Disabling makes the field unfocusable and greys its text, but leaves its content in
        // place.
        view.setClickable(enabled);
        view.setCursorVisible(enabled);
        view.setFocusable(enabled);
        view.setFocusableInTouchMode(enabled);
        if (enabled) view.setTextColor(COLOR_BLACK);
        else view.setTextColor(getResources().getColor(COLOR_GREY));
    }

    private void manageCheckBox(LabeledCheckBox view, boolean enabled) {
        view.setClickable(enabled);
        // Only disabling changes the checked state, forcing the box unchecked; enabling leaves it
        // unchecked for the user to tick.
        if (!enabled) view.setChecked(enabled);
        if (enabled) view.getLabel().setTextColor(COLOR_BLACK);
        else view.getLabel().setTextColor(getResources().getColor(COLOR_GREY));
    }

    private void manageImageView(ImageView view, boolean enabled) {
        // setEnabled stops clicks, and alpha 0.5 gives the visible cue that the button is
        // disabled.
        view.setEnabled(enabled);
        if (enabled) view.setAlpha(1.0f);
        else view.setAlpha(0.5f);
    }
}
