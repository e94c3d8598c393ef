/*
 * Logs the main lifecycle calls under getLoggingName and, after the fragment's view first finishes
 * layout, calls onLayoutFinished once with the saved state given to onViewCreated. Subclasses
 * override onLayoutFinished for work that needs measured sizes, and getLoggingName to change the
 * log tag.
 */
package com.zalmetix.library.common.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import com.zalmetix.decatur.log.Log;

/**
 * Fragment that logs its lifecycle under its logging name, and reports when its view has been
 * laid out for the first time.
 */
public class LoggingFragment extends Fragment
{
    public String getLoggingName()
    {
        // The simple class name, so each subclass logs under its own name.
        return getClass().getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(getLoggingName(), "onCreate()");
    }

    /**
     * Waits for the first layout of the new view, then calls onLayoutFinished once.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // A global layout listener runs after the whole view tree has been measured and laid out.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Removed before anything else, so it runs once even when the check below fails.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The window's observer keeps the listener of a view removed before its first
                // layout (a screen restored from the back stack and replaced at once).
                if (view == getView())
                    onLayoutFinished(savedInstanceState);
            }
        });
    }

    /**
     * Called on the main thread after the first layout of the fragment's view, when its sizes are
     * known.
     */
    protected void onLayoutFinished(Bundle savedInstanceState)
    {
        // Subclasses that override this call super to keep the log line.
        Log.d(getLoggingName(), "onLayoutFinished()");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Logged after super, so the line appears only once the base call has returned.
        Log.d(getLoggingName(), "onResume()");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(getLoggingName(), "onPause()");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(getLoggingName(), "onDestroy()");
    }
}
