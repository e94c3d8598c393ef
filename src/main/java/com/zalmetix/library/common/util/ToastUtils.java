/*
 * Posts toast work to the main looper, so callers on any thread can show a toast; longer durations
 * are covered by showing the same long toast again and again on a timer.
 */
package com.zalmetix.library.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts that can be shown from any thread, for any length of time.
 */
public class ToastUtils
{
    /**
     * A long toast stays up about 3.5 s, so it is shown again every 3 s until the duration has
     * passed.
     */
    private static final int RESHOW_INTERVAL_MS = 3000;

    public static void showToast(Context context, int stringRes, int durationMs)
    {
        showToast(context, context.getString(stringRes), durationMs);
    }

    /**
     * Uses the application context, so the toast outlives an activity that finishes straight
     * after the call.
     */
    public static void showToast(Context context, final String text, final int durationMs)
    {
        final Context appContext = context.getApplicationContext();
        // A handler on the main looper, because toasts must be made and shown there.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // One Toast object serves every repeat, so a repeat replaces the text already
                // showing instead of adding a new toast.
                final Toast toast = Toast.makeText(appContext, text, Toast.LENGTH_LONG);
                // Example: 7000 ms shows at 0, 3000 and 6000 ms, so the last showing ends at about
                // 9500 ms; 0 or less never shows the toast.
                for (int shownFor = 0; shownFor < durationMs; shownFor += RESHOW_INTERVAL_MS)
                {
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            toast.show();
                        }
                    }, shownFor);
                }
            }
        });
    }
}
