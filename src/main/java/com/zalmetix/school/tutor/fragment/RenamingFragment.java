/*
 * Puts the current name of a file, given by two tokens in the arguments, into an edit field, and
 * renames the file to the typed name when the start button is pressed. A name typed without a dot
 * takes on the old name's suffix from its first dot onward. The back button, a tap on the root
 * view and onBackPressed all hide the keyboard and pop the back stack, and a successful rename
 * closes the overlay the same way.
 */
package com.zalmetix.school.tutor.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.FileExplorerFile;
import com.zalmetix.library.common.util.ActivityUtils;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.utils.BundleUtils;

public class RenamingFragment extends TutorFragment {

    /**
     * Built from the first two argument tokens. It stays null if building it failed.
     */
    private FileExplorerFile mFile;
    private TextView mFilenameValidation;
    private EditText mRenameTo;
    private ImageView mBack;
    private ImageView mStart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_rename, container, false);

        mBack = view.findViewById(R.id.back);
        mStart = view.findViewById(R.id.start);

        mRenameTo = view.findViewById(R.id.renameTo);
        mFilenameValidation = view.findViewById(R.id.filenameValidation);

        // Only the first two entries of the token array are used.
        try {
            int[] fileTokens = BundleUtils.getIntArrayFromBundle(getArguments());

            mFile = new FileExplorerFile(NativeService.getInstance(), fileTokens[0], fileTokens[1]);

            // The current name is both the starting text and the hint, so it still shows after the
            // field is cleared.
            mRenameTo.setText(mFile.getName());
            mRenameTo.setHint(mFile.getName());
        } catch (CoreMissingException e) {
            Log.e(e);
        }

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rename();
            }
        });

        // A tap on the root view outside the controls closes the overlay, as back does.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        return view;
    }

    /**
     * Returns false and shows the validation text only when the field is empty.
     */
    private boolean isValid() {
        boolean valid = true;

        if (mRenameTo.getText().toString().equals("")) {
            mFilenameValidation.setVisibility(View.VISIBLE);
            return false;
        } else
            mFilenameValidation.setVisibility(View.GONE);

        return valid;
    }

    private void rename() {
        try {
            if (isValid()) {
                String filename = mRenameTo.getText().toString();

                // Old name "report.tar.gz" with typed "notes" gives "notes.tar.gz", since the
                // suffix starts at the first dot. Typed "notes.txt" is kept as it is, and an old
                // name without a dot adds nothing.
                if (filename.indexOf(".") == -1) {
                    int firstIndex = mFile.getName().indexOf(".");

                    if (firstIndex != -1)
                        filename += mFile.getName().substring(firstIndex);
                }

                // If renameFile throws, the overlay stays open and the error is only logged.
                mFile.renameFile(filename);

                getTutorActivity().popBackstack();
                ActivityUtils.hideKeyboard(getActivity());
            }
        } catch (CoreMissingException e) {
            Log.e(e);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Closes the overlay itself and returns true, unlike the base, which returns false.
     */
    @Override
    public boolean onBackPressed() {
        ActivityUtils.hideKeyboard(getActivity());
        getTutorActivity().popBackstack();

        return true;
    }

    @Override
    public boolean isFragmentInBackStack() {
        return false;
    }
}
