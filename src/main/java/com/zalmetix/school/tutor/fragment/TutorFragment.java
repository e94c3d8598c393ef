/*
 * Base for the tutor screens. It links a content fragment with its action bar fragment so updates
 * pass between them, and on resume it checks that the native service and core are running.
 * callOnUpdateFromList and callOnUpdateToList post the work to the inherited mHandler. The default
 * onUpdateFromList forwards to the action bar and onUpdateToList to the content fragment, each
 * looked up from the activity by this fragment's arguments when it has not been set. Forwarding
 * happens only while the peer is between onStart and onStop.
 */
package com.zalmetix.school.tutor.fragment;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.common.util.ToastUtils;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.activity.MainNavigationActivity;
import com.zalmetix.school.tutor.adapter.TutorActionBarAdapter;
import com.zalmetix.school.tutor.fragment.actionbar.ActionBarFragment;
import com.zalmetix.school.tutor.fragment.actionbar.ActionBarIconLarge;
import com.zalmetix.school.tutor.service.NativeService;

public abstract class TutorFragment extends AnimationListenerFragment {
    /**
     * True between onStart and onStop. It is read on the peer fragment to decide whether an update
     * is forwarded.
     */
    private boolean mStarted = false;
    /**
     * Receives onUpdateFromList. It is set directly or looked up when first needed.
     */
    private TutorFragment mActionBar;
    /**
     * Receives onUpdateToList. It is set directly or looked up when first needed.
     */
    private TutorFragment mContentFragment;

    public MainNavigationActivity getTutorActivity() {
        return (MainNavigationActivity) getActivity();
    }

    /**
     * Posting runs the update later on the handler rather than inside the caller's call stack.
     */
    public void callOnUpdateFromList(final TutorActionBarAdapter adapter) {
        //Post the update to the handler.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onUpdateFromList(adapter);
            }
        });
    }

    public void callOnUpdateToList() {
        //Post the update to the handler.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onUpdateToList();
            }
        });
    }

    public void setActionBar(TutorFragment actionBar) {
        mActionBar = actionBar;
    }

    /**
     * Leaves the field null when no activity is attached, so the next update looks it up again.
     */
    private void attachActionBar() {
        if (getTutorActivity() != null)
            mActionBar = getTutorActivity().getActionBarFragment(getArguments());
    }

    public void setContentFragment(TutorFragment contentFragment) {
        mContentFragment = contentFragment;
    }

    private void attachContentFragment() {
        if (getTutorActivity() != null)
            mContentFragment = getTutorActivity().getContentFragment(getArguments());
    }

    /**
     * Forwards the update to the started action bar fragment.
     */
    public void onUpdateFromList(TutorActionBarAdapter adapter) {
        if (mActionBar == null)
            attachActionBar();

        if ((mActionBar != null) && (mActionBar.mStarted)) {
            // A fragment that is its own action bar would forward to itself with no end, so the
            // stack is logged and nothing is forwarded.
            if (mActionBar == this) {
                Log.e(getLoggingName(), "Recursion - ActionBar calling onUpdateFromList()");
                Log.e(getLoggingName(), "this == " + getClass().getSimpleName());
                Log.e(getLoggingName(), "Did the content fragment call onUpdateFromList() to an ActionBar that hasn't overriden it?");
                Thread.dumpStack();
            } else
                mActionBar.onUpdateFromList(adapter);
        }
    }

    public void onUpdateToList() {
        if (mContentFragment == null)
            attachContentFragment();

        if ((mContentFragment != null) && (mContentFragment.mStarted)) {
            // Same guard for the content side: when this fragment is its own content fragment, it
            // logs instead of forwarding to itself.
            if (mContentFragment == this) {
                Log.e(getLoggingName(), "Recursion - ContentFragment calling onUpdateToList()");
                Log.e(getLoggingName(), "Did the ActionBar call onUpdateToList() to an ContentFragment that hasn't overriden it?");
                Thread.dumpStack();
            } else
                mContentFragment.onUpdateToList();
        }
    }

    public static void disableIcon(ActionBarIconLarge icon) {
        // Does nothing for a null icon, one not drawn yet, or one without an image view.
        if ((icon != null) && (icon.isDrawn()) && (icon.getImageView() != null)) {
            icon.getImageView().setAlpha(0.2f);
            icon.getView().setEnabled(false);
        }
    }

    public static void enableIcon(ActionBarIconLarge icon) {
        if ((icon != null) && (icon.isDrawn()) && (icon.getImageView() != null)) {
            icon.getImageView().setAlpha(1f);
            icon.getView().setEnabled(true);
        }
    }

    /**
     * Class name of the action bar shown with this fragment. Subclasses return another name to
     * change it.
     */
    public String getActionBar() {
        return ActionBarFragment.class.getCanonicalName();
    }

    public boolean isFragmentInBackStack() {
        return true;
    }

    public boolean isRootFragment() {
        return false;
    }

    /**
     * Default for subclasses without their own back handling. It does nothing and returns false.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        mStarted = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        mStarted = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // If either the service or the core is not running, the state is logged, an error toast is
        // shown and the activity is finished.
        if ((!NativeService.isServiceStarted()) || (!NativeService.isCoreStarted())) {
            Log.e(getClass().getSimpleName(), "NativeService.isStarted = " + NativeService.isServiceStarted() + "\n\t\t\t" + "NativeService.isCoreStarted = " + NativeService.isCoreStarted());
            ToastUtils.showToast(getActivity(), R.string.anErrorOccuredIfThisErrorHappensAgainPleaseSendFeedbackOnWhatCausedTheErrorAndWeWillFixItAsSoonAsWeCanThankYou, 8000);
            getActivity().finish();
        } else {
            // killStudent is called only when an activity is attached.
            if (getActivity() != null)
                NativeService.killStudent(getActivity());
        }
    }
}
