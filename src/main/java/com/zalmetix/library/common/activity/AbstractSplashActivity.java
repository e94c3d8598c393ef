package com.zalmetix.library.common.activity;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's start activities. It needs no layout of its own.
 */
public abstract class AbstractSplashActivity extends FragmentActivity
{
    /**
     * Set once the app has been started from its launcher activity in this process.
     */
    protected static boolean sInitialized;
}
