/*
 * Gives tutor fragments a main-thread Handler and hooks the fragment's entry animation.
 * onCreateAnimation loads the transaction's enter animation itself and registers the fragment as
 * its listener, so a subclass can override onAnimationEnd to act once the screen is in place. The
 * three listener methods are empty defaults.
 */
package com.zalmetix.school.tutor.fragment;

import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.zalmetix.library.common.fragment.LoggingFragment;

/**
 * Base of the tutor screens: a UI handler, and the screen's entry animation reported to its own
 * AnimationListener methods.
 */
public abstract class AnimationListenerFragment extends LoggingFragment implements Animation.AnimationListener
{
	/**
	 * Made with the fragment, because adapters built in onCreateView post through it. Not final:
	 * subclasses may replace it.
	 */
	protected Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Only an entry animation given by the transaction is listened to, so onAnimationEnd means
	 * the screen has arrived.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
	{
		// Exit animations, and transactions with no animation resource (0), fall back to the
		// default, so the callbacks fire only for a real entry.
		if ((!enter) || (nextAnim == 0))
			return super.onCreateAnimation(transit, enter, nextAnim);

		// Loaded here so the listener can be attached before the animation is handed back.
		Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
		animation.setAnimationListener(this);
		return animation;
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}
}
