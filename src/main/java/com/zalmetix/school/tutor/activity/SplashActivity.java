/*
 * Hosts the screens that come before the main one in the single splashContent container. On
 * creation it checks that the process was set up, starts the native service, and adds the sign-in
 * fragment once the service reports it was created. Later screens replace one another through
 * show(), which gives each one a random tag that also names its back stack entry, so a screen can
 * later pop itself and everything above it. When the service is missing, the activity starts
 * RootActivity again and finishes. A back press goes first to the shown TutorFragment.
 */
package com.zalmetix.school.tutor.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalmetix.library.common.activity.AbstractSplashActivity;
import com.zalmetix.library.common.service.NativeWrappingService;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.fragment.TutorFragment;
import com.zalmetix.school.tutor.fragment.signIn.SignInFragment;
import com.zalmetix.school.tutor.service.NativeService;

import java.util.UUID;

/**
 * Starts the service, then hosts the screens before the main one: sign-in, objectives, settings,
 * subnets, the manual licence and help pages, one at a time with a back stack.
 */
public class SplashActivity extends AbstractSplashActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// A process restored straight into this activity has no service: start again from the
		// launcher activity.
		if (!sInitialized)
		{
			restart();
			return;
		}

		// Sign-in is shown only once the service is up, because a screen without it finishes the
		// activity. The service may come up after this instance is gone (e.g. rotated).
		NativeService.startService(this, new NativeWrappingService.ServiceStartedLifecycleListener()
		{
			@Override
			public void onCreated()
			{
				// Fragments restored with the activity are already in the container, so sign-in is
				// added only when the container is empty. commitAllowingStateLoss lets the
				// callback commit even if the activity's state was already saved.
				if (!isDestroyed() && (getSupportFragmentManager().findFragmentById(R.id.splashContent) == null))
					getSupportFragmentManager().beginTransaction().add(R.id.splashContent, new SignInFragment()).commitAllowingStateLoss();
			}
		}, NativeService.class);
	}

	public void setContentFragment(TutorFragment fragment)
	{
		// Zero for both resources means the swap is not animated.
		show(fragment, 0, 0);
	}

	public void setContentFragmentFromLeft(TutorFragment fragment)
	{
		// The new screen slides in from the left while the old one leaves to the right.
		show(fragment, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	/**
	 * The back stack entry is named by the fragment's tag, so removeContentFragment(Fragment) finds
	 * it.
	 */
	private void show(TutorFragment fragment, int enter, int exit)
	{
		// A fresh UUID for every call keeps back stack names unique, even when the same fragment
		// class is shown twice.
		String tag = UUID.randomUUID().toString();
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(enter, exit)
				.replace(R.id.splashContent, fragment, tag)
				.addToBackStack(tag)
				.commit();
	}

	public void removeContentFragment()
	{
		// Pops only the top entry, so the screen under it shows again.
		getSupportFragmentManager().popBackStack();
	}

	/**
	 * Goes back to the screen shown before this fragment, with whatever was opened over it.
	 */
	public void removeContentFragment(Fragment fragment)
	{
		// POP_BACK_STACK_INCLUSIVE pops the entry named by the tag as well as every entry above
		// it.
		getSupportFragmentManager().popBackStack(fragment.getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Starts again from the launcher activity, which brings the service back up. Callable from any
	 * thread.
	 */
	public void onServiceMissing()
	{
		// The restart touches the activity, so it is posted to the UI thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				restart();
			}
		});
	}

	private void restart()
	{
		startActivity(new Intent(this, RootActivity.class));
		// Finishing stops this activity from staying under the new RootActivity.
		finish();
	}

	@Override
	public void onBackPressed()
	{
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.splashContent);
		// A TutorFragment that returns true has handled the press itself. Otherwise the default
		// pops the back stack or closes the activity.
		if ((shown instanceof TutorFragment) && ((TutorFragment) shown).onBackPressed())
			return;
		super.onBackPressed();
	}
}
