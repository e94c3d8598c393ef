package com.zalmetix.library.common.activity;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the library's full-screen activities, which host fragments.
 */
public class CurrentVisibleActivity extends FragmentActivity
{
}
