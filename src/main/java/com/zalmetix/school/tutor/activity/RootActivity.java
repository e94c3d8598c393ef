package com.zalmetix.school.tutor.activity;

import android.content.Intent;
import android.os.Bundle;

import com.zalmetix.library.common.activity.AbstractSplashActivity;

/**
 * RootActivity is the main, launchable activity.
 *
 * This activity marks the app as initialized, launches the splash activity and finishes itself.
 */
public class RootActivity extends AbstractSplashActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        sInitialized = true;
        startActivity(new Intent(this, getSplashActivity()));
        // Finishing keeps this activity off the back stack, so Back from the splash screen does
        // not return here.
        finish();
    }

    /**
     * Get activity to launch
     * @return SplashActivity.class
     */
    protected Class<?> getSplashActivity()
    {
        // Subclasses can override this to launch another splash activity.
        return SplashActivity.class;
    }
}
