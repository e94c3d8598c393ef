/*
 * Shows help as a web page on the splash screen with its own layout; back removes it from the
 * splash activity and counts as handled.
 */
package com.zalmetix.school.tutor.fragment.signIn;

import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.activity.SplashActivity;
import com.zalmetix.school.tutor.fragment.WebContainerFragment;

public class SplashWebContainerFragment extends WebContainerFragment {

    @Override
    public boolean onBack() {
        ((SplashActivity)getActivity()).removeContentFragment();
        return true;
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_splash_webview;
    }
}
