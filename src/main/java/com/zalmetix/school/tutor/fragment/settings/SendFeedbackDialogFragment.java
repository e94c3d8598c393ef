/*
 * Lets the user send a feedback message by email, with the native trace log and the store database
 * attached. On creation it flushes native logging and shows an intro text formatted with the
 * product name. Pressing the report button shows the progress bar, disables the button and starts
 * a worker thread that hands the message and attachment paths to ActivityUtils.sendFeedbackEmail.
 * The onDone callback posts back through mHandler to hide the progress bar and re-enable the
 * button.
 */
package com.zalmetix.school.tutor.fragment.settings;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.common.util.ActivityUtils;
import com.zalmetix.library.common.util.ToastUtils;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.fragment.TutorFragment;
import com.zalmetix.school.tutor.service.NativeService;

public class SendFeedbackDialogFragment extends TutorFragment
{
    private EditText mMessage;
    private TextView mUseThis;
    private Button mReportError;
    private ProgressBar mProgressBar;

    /**
     * Posts the view updates to mHandler, so they run on the thread that created it in
     * onCreateView rather than on the caller's thread; a NullPointerException raised there is
     * ignored.
     */
    private ActivityUtils.OnDoneListener onDone = new ActivityUtils.OnDoneListener()
    {
        @Override
        public void onDone()
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        mProgressBar.setVisibility(View.GONE);
                        mReportError.setEnabled(true);
                    }
                    catch (NullPointerException ignored) { }
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup view = (ViewGroup)(inflater.inflate(R.layout.dialog_feedback, null));

        // A missing native core is only logged; the form still opens.
        try
        {
            NativeService.getInstance().getCoreMod().flushLogging();
        }

        catch (CoreMissingException e)
        {
            Log.e(e);
        }

        mUseThis = view.findViewById(R.id.useThisFormTo);
        mReportError = view.findViewById(R.id.reportError);
        mMessage = view.findViewById(R.id.errorReport);
        mProgressBar = view.findViewById(R.id.progressBar);

        // The string's placeholder receives the product name through String.format.
        String useThis = getResources().getString(R.string.useThisFormToReportAnIssueOrSendUsFeedbackAboutSPleaseIncludeAnyInformationYouThinkWillBeUsefulInResolvingTheIssue);
        useThis = String.format(useThis, getResources().getString(R.string.productName));

        mUseThis.setText(useThis);

        // Must be set before the button can be pressed or onDone can fire, since both post through
        // it.
        mHandler = new Handler();

        mReportError.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mProgressBar.setVisibility(View.VISIBLE);
                        mReportError.setEnabled(false);

                        Thread thread = new Thread()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // Runs on the worker thread. The body is the fixed prompt, a
                                    // blank line, then the typed message, and the last argument is
                                    // the file-provider authority string.
                                    ActivityUtils.sendFeedbackEmail(getActivity(),
                                            onDone,
                                            NativeService.LOG_DIRECTORY + "/" + "nsmtrace.log",
                                            NativeService.STORE_DIRECTORY + "/" + "store.db",
                                            getResources().getString(R.string.supportEmail),
                                            String.format(getResources().getString(R.string.sFeedback), getResources().getString(R.string.productName)),
                                            getResources().getString(R.string.whatFeedbackWouldYouLikeToProvide) + "\n\n" + mMessage.getText().toString(), getResources().getString(R.string.fileProvider));
                                }
                                catch (ActivityNotFoundException e)
                                {
                                    // When no email app can take the request, the user is told to
                                    // install one; 8000 is passed as the toast duration.
                                    ToastUtils.showToast(getActivity(), getResources().getString(R.string.pleaseInstallAnEmailClientInOrderToSendUsFeedback), 8000);
                                }
                            }
                        };
                        thread.start();
                    }
                });
            }
        });
        return view;
    }
}
