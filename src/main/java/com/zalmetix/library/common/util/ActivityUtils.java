/*
 * Static helpers that an activity calls directly: screen size, orientation and size class, dp to
 * px, showing and hiding the soft keyboard, building a dropdown panel, and starting an email with
 * attachments. The dropdown builder ties a SelectableListAdapter to a LinearListView and routes
 * row taps to a parallel array of click actions. The feedback email runs its onDone callback in a
 * finally block, whether startActivity succeeds or throws.
 */
package com.zalmetix.library.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmetix.library.R;
import com.zalmetix.library.common.adapter.SelectableListAdapter;
import com.zalmetix.library.view.LinearListView;

import java.io.File;
import java.util.ArrayList;

/**
 * Screen, keyboard, dropdown and email helpers for activities.
 */
public class ActivityUtils
{
    public interface OnDoneListener
    {
        void onDone();
    }

    /**
     * A new Point each call, so callers may change it.
     */
    public static Point getScreenSize(Activity activity)
    {
        Point size = new Point();
        // The display fills the Point in px; the activity's window must be attached for
        // getWindowManager to return a manager.
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    public static boolean isLandscape(Activity activity)
    {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isLargeScreen(Context context)
    {
        // The mask keeps only the size bits; both the large and xlarge classes compare true.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getPixelsFromDp(Context context, int dp)
    {
        // Example: 16 dp at density 2 gives 32 px; the cast drops any fraction, so 1.5 px becomes
        // 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Does nothing without an activity. Without a focused view the window's own token is used.
     */
    public static void hideKeyboard(Activity activity)
    {
        if (activity == null)
            return;
        View focus = activity.getCurrentFocus();
        // The decor view belongs to the activity's window, so its token still reaches the keyboard
        // when nothing has focus.
        if (focus == null)
            focus = activity.getWindow().getDecorView();
        getInputMethodManager(activity).hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /**
     * For a view in another window, such as an overlay. Throws when the view is null.
     */
    public static void hideKeyboard(Activity activity, View view)
    {
        // Uses the given view's window token, which differs from the activity's when the view
        // lives in another window.
        getInputMethodManager(activity).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the keyboard for the focused view, so the caller requests focus first.
     */
    public static void showKeyboard(Activity activity)
    {
        if (activity == null || activity.getCurrentFocus() == null)
            return;
        // SHOW_IMPLICIT asks the keyboard to show; the system may still decline.
        getInputMethodManager(activity).showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
    }

    private static InputMethodManager getInputMethodManager(Activity activity)
    {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Builds a hidden dropdown for a FrameLayout: the title over one row per adapter item, where
     * tapping row i runs actions[i]. The rows follow the adapter's notifyDataSetChanged. position
     * is the slot of the icon the dropdown hangs from, counted from the right edge of the bar.
     */
    public static LinearLayout getDropdownView(Activity activity, LayoutInflater inflater, int position, String title, SelectableListAdapter adapter, final View.OnClickListener[] actions)
    {
        // Inflated with no parent, so the layout params are set by hand below for the FrameLayout
        // the caller adds it to.
        LinearLayout dropdown = (LinearLayout) inflater.inflate(R.layout.component_dropdown, null);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        // Example: position 2 with a 48 px action bar width gives a 96 px right margin.
        params.rightMargin = position * activity.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_width);
        dropdown.setLayoutParams(params);

        ((TextView) dropdown.findViewById(R.id.dropdownTitle)).setText(title);

        LinearListView list = dropdown.findViewById(R.id.dropdownList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int row, long id)
            {
                // The row index selects the action, so actions needs at least one entry per
                // adapter row.
                actions[row].onClick(view);
            }
        });

        // Invisible rather than gone, so the panel is measured and keeps its size before the
        // caller shows it.
        dropdown.setVisibility(View.INVISIBLE);
        return dropdown;
    }

    /**
     * Opens an email app with the message and the two files attached (those that exist). Runs
     * on any thread. ActivityNotFoundException reaches the caller when no app can send it;
     * onDone is told in every case.
     */
    public static void sendFeedbackEmail(Activity activity, OnDoneListener onDone, String logFilePath, String storeFilePath, String toAddress, String subject, String body, String fileProviderAuthority)
    {
        try
        {
            ArrayList<Uri> attachments = new ArrayList<Uri>();
            // Both paths must be non-null, since new File throws on null; a missing file is left
            // out of the attachments.
            for (String path : new String[]{logFilePath, storeFilePath})
            {
                if (new File(path).exists())
                    attachments.add(FileUtils.getUriFromFile(activity, fileProviderAuthority, path));
            }

            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            // This MIME type limits the chooser to apps that handle email messages.
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{toAddress});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
            // Lets the receiving app read the content URIs of the attachments.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } finally
        {
            // Runs after startActivity returns or throws, so the caller can always end its waiting
            // state.
            onDone.onDone();
        }
    }
}
