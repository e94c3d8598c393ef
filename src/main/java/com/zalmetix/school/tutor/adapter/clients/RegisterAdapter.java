/*
 * Renders each row of a class register list: the client's display name, a register-response flag,
 * and up to seven optional session fields (logged-on user name, first name, surname, class name,
 * student number and two custom fields). The register configuration is read from NativeService on
 * every getView call. It decides which fields are visible and how wide each one is, using
 * LinearLayout weights, so the name column grows when fewer fields are shown. Row data comes from
 * StudentAdapter.getItem. Rows whose client is not connected are collapsed to zero size but stay
 * in the list.
 */
package com.zalmetix.school.tutor.adapter.clients;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.ClientSession;
import com.zalmetix.decatur.object.CoreGroup;
import com.zalmetix.decatur.object.CoreRegister;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.service.NativeService;

public class RegisterAdapter extends StudentAdapter {
    /**
     * At or below this many displayed fields, fixed weights are used: 3.85 for the name and 3.05
     * for each field.
     */
    private static final int FEW_REGISTER_DISPLAY_FIELDS_THRESHOLD = 4;
    /**
     * Field count at which the spare-space share drops to zero, so with 7 fields the name gets 2.3
     * and each field 2.03.
     */
    private static final int MAX_REGISTER_DISPLAY_FIELDS = 7;
    /**
     * Base layout weight of one visible field, and the unit of spare space shared out when fewer
     * than MAX_REGISTER_DISPLAY_FIELDS fields are shown.
     */
    private static final float COMMON_FIELD_WIDTH = 2.03f;


    /**
     * Caches the row's views in the view tag; this type is separate from
     * StudentAdapter.ViewHolder, and this class's getView casts the tag back to it.
     */
    protected class ViewHolder {
        TextView clientName, loggedOnUsername, className, firstname, surname, studentNo, customField1, customField2;
        ImageView studentRegisterStatus;
    }

    public RegisterAdapter(Handler handler, FragmentActivity fragmentActivity, CoreGroup coreGroup) {
        super(handler, fragmentActivity, coreGroup);
        // Applies the group again after the superclass constructor, which also sets the backing
        // list to the group's client list.
        setGroup(coreGroup);
    }

    /**
     * Reuses the given view or inflates listitem_register, then re-applies the column layout on
     * every call, because the register configuration is fetched fresh each time rather than kept
     * in the holder. The row content is filled in last by refreshStudentRegisterList.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_register, parent, false);
        }

        TextView clientName = view.findViewById(R.id.clientName);
        TextView loggedOnUsername = view.findViewById(R.id.loggedOnUsername);
        TextView firstname = view.findViewById(R.id.firstname);
        TextView surname = view.findViewById(R.id.surname);
        TextView className = view.findViewById(R.id.className);
        TextView studentNo = view.findViewById(R.id.studentNo);
        TextView customField1 = view.findViewById(R.id.customField1);
        TextView customField2 = view.findViewById(R.id.customField2);

        CoreRegister.Register register;
        try {
            // If the register cannot be read for any reason, a default Register is used so the row
            // still lays out; its field flags then decide what shows.
            register = NativeService.getRegister().getRegister();
        } catch (Exception e) {
            Log.e(e);
            register = new CoreRegister.Register();
        }

        float clientNameWidth;
        //The numberOfDisplayFields will determine how long the client name will be
        int numberOfDisplayedFields = register.getNumberOfDisplayedFields();
        clientNameWidth = getClientNameWidth(numberOfDisplayedFields);
        // A width of 0 with a weight makes LinearLayout split the row by weight, so the name's
        // share is clientNameWidth over the sum of all visible weights.
        clientName.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, clientNameWidth));

        float commonFieldWidth = getCommonFieldWidth(numberOfDisplayedFields);
        // One LayoutParams instance is shared by every visible field, so all get the same weight
        // and the same 5 px left and 10 px right margins.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, commonFieldWidth);
        layoutParams.setMargins(5, 0, 10, 0);
        // GONE rather than INVISIBLE, so a hidden field takes no space and its weight drops out of
        // the split.
        if (register.useLoggedOnUserName()) {
            loggedOnUsername.setVisibility(View.VISIBLE);
            loggedOnUsername.setLayoutParams(layoutParams);
        } else {
            loggedOnUsername.setVisibility(View.GONE);
        }
        if (register.useFirstname()) {
            firstname.setVisibility(View.VISIBLE);
            firstname.setLayoutParams(layoutParams);
        } else {
            firstname.setVisibility(View.GONE);
        }
        if (register.useSurname()) {
            surname.setVisibility(View.VISIBLE);
            surname.setLayoutParams(layoutParams);
        } else {
            surname.setVisibility(View.GONE);
        }
        if (register.useClassname()) {
            className.setVisibility(View.VISIBLE);
            className.setLayoutParams(layoutParams);
        } else {
            className.setVisibility(View.GONE);
        }
        if (register.useStudentNo()) {
            studentNo.setVisibility(View.VISIBLE);
            studentNo.setLayoutParams(layoutParams);
        } else {
            studentNo.setVisibility(View.GONE);
        }
        if (register.useField1()) {
            customField1.setVisibility(View.VISIBLE);
            customField1.setLayoutParams(layoutParams);
        } else {
            customField1.setVisibility(View.GONE);
        }
        if (register.useField2()) {
            customField2.setVisibility(View.VISIBLE);
            customField2.setLayoutParams(layoutParams);
        } else {
            customField2.setVisibility(View.GONE);
        }


        ViewHolder holder;
        // The holder reuses the views found above; studentRegisterStatus is looked up only here,
        // when the row gets its first holder.
        if (view.getTag() != null) {
            //Cache the views at the time of initialize for performance reason
            holder = (ViewHolder) view.getTag();
        } else {
            holder = new ViewHolder();
            holder.studentRegisterStatus = view.findViewById(R.id.student_register_status);
            holder.clientName = clientName;
            holder.loggedOnUsername = loggedOnUsername;
            holder.firstname = firstname;
            holder.surname = surname;
            holder.className = className;
            holder.studentNo = studentNo;
            holder.customField1 = customField1;
            holder.customField2 = customField2;
            view.setTag(holder);
        }

        try {
            Client client = (Client) getItem(position);
            refreshStudentRegisterList(client, view, holder);
            // The whole row view is passed, so the multi-select effect covers the full register
            // line.
            performMultiSelectEffect(client.getToken(), view);
        } catch (CoreMissingException e) {
            Log.e(e);
        }
        return view;
    }


    /**
     * Connected clients get a full-width row with the register flag and session fields; other
     * clients get a 0x0 row so they are hidden in place. A null client leaves the row untouched.
     */
    private void refreshStudentRegisterList(Client client, View view, ViewHolder holder) throws CoreMissingException {
        if (client == null) {
            return;
        }

        holder.clientName.setText(client.getDisplayName());

        if (client.isSessionConnected()) {
            // Restores normal row size, because a recycled view may have been collapsed earlier
            // for a disconnected client.
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final ClientSession clientSession = client.getSession();

            // Flag order: received shows yes; pending shows maybe only while the register run is
            // in progress; failed shows no; anything else clears the image with resource 0.
            if (clientSession.clientRegisterResponseReceived()) {
                holder.studentRegisterStatus.setImageResource(R.drawable.ic_flag_yes);
            } else if (clientSession.clientRegisterResponsePending()) {
                CoreRegister coreRegister = null;
                // If the register is missing, the image is cleared and coreRegister stays null, so
                // the check below clears it again instead of showing maybe.
                try {
                    coreRegister = NativeService.getRegister();
                } catch (CoreMissingException exception) {
                    holder.studentRegisterStatus.setImageResource(0);
                }
                if (coreRegister != null && coreRegister.inProgress())
                    holder.studentRegisterStatus.setImageResource(R.drawable.ic_flag_maybe);
                else
                    holder.studentRegisterStatus.setImageResource(0);
            } else if (clientSession.clientRegisterResponseFailed()) {
                holder.studentRegisterStatus.setImageResource(R.drawable.ic_flag_no);
            } else {
                holder.studentRegisterStatus.setImageResource(0);
            }

            // Only an empty, non-null name counts as not logged in; a null name goes to the else
            // branch, is passed to setText and leaves the view enabled.
            if (clientSession.getLoggedOnUserName() != null && clientSession.getLoggedOnUserName().isEmpty()) {
                holder.loggedOnUsername.setText(R.string.notLoggedIn);
                holder.loggedOnUsername.setEnabled(false);
            } else {
                holder.loggedOnUsername.setText(clientSession.getLoggedOnUserName());
                holder.loggedOnUsername.setEnabled(true);
            }
            holder.firstname.setText(clientSession.getFirstname());
            holder.surname.setText(clientSession.getSurname());
            holder.className.setText(clientSession.getClassname());
            holder.studentNo.setText(clientSession.getStudentNo());
            holder.customField1.setText(clientSession.getField1Value());
            holder.customField2.setText(clientSession.getField2Value());
        } else {
            // A 0x0 AbsListView layout keeps the position in the adapter but makes the row take no
            // space.
            view.setLayoutParams(new AbsListView.LayoutParams(0, 0));
        }
    }

    /**
     * Weight of the name column. Example with 5 fields: (7 - 5) * 2.03 / 5 = 0.812, plus 2.3 gives
     * 3.112; with 6 fields it is 0.338 + 2.3 = 2.638.
     */
    private float getClientNameWidth(int numberOfDisplayedFields) {
        float clientNameWidth;
        if (numberOfDisplayedFields <= FEW_REGISTER_DISPLAY_FIELDS_THRESHOLD) {
            clientNameWidth = 3.85f;
        } else {
            //The client name will share some extra space with the visible common field
            clientNameWidth = (MAX_REGISTER_DISPLAY_FIELDS - numberOfDisplayedFields) * COMMON_FIELD_WIDTH / (numberOfDisplayedFields) + (2.3f);
        }
        return clientNameWidth;
    }

    /**
     * Weight of each visible field, adding the same spare-space share as getClientNameWidth on top
     * of 2.03. Example with 5 fields: 0.812 + 2.03 = 2.842; with 7 the share is 0, giving 2.03.
     * Counts of 4 or fewer, including 0, never reach the division.
     */
    private float getCommonFieldWidth(int numberOfDisplayedFields) {
        float commonFieldWidth;
        if (numberOfDisplayedFields <= FEW_REGISTER_DISPLAY_FIELDS_THRESHOLD) {
            commonFieldWidth = 3.05f;
        } else {
            //If there are many common field visible then they will divide equal number of horizontal space with same width
            commonFieldWidth = (MAX_REGISTER_DISPLAY_FIELDS - numberOfDisplayedFields) * COMMON_FIELD_WIDTH / (numberOfDisplayedFields) + COMMON_FIELD_WIDTH;
        }
        return commonFieldWidth;
    }
}
