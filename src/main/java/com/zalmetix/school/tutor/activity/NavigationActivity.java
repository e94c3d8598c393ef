/*
 * Instantiates a content fragment from a class name through the FragmentFactory, pairs it with an
 * action bar fragment when the content names one, and shows both in one transaction. The pair is
 * tied by a random key stored in both argument bundles and in their tags, which findPartner uses
 * to find one from the other. The content's isRootFragment and isFragmentInBackStack decide
 * whether it replaces the content with no history, replaces it on the back stack, or is added as
 * an overlay.
 */
package com.zalmetix.school.tutor.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.fragment.TutorFragment;

import java.util.UUID;

/**
 * Host of paired screens: each content fragment is shown with the action bar fragment its
 * getActionBar() names. Root screens clear the history, other screens go on the back stack, and
 * overlays sit over the content until they are popped.
 */
public abstract class NavigationActivity extends FragmentActivity
{
	/**
	 * Both fragments of a pair carry the same key in their arguments, so each finds the other by
	 * tag, also after the activity is recreated.
	 */
	private static final String PAIR_KEY = "navigationPairKey";
	private static final String CONTENT = "content:";
	private static final String ACTION_BAR = "actionbar:";
	/**
	 * Every overlay goes on the back stack under this name, so the next screen can pop it first.
	 */
	private static final String OVERLAY = "overlay";

	public void setContentFragment(String className)
	{
		setContentFragment(className, new Bundle());
	}

	/**
	 * The bundle is copied, because callers go on editing their own arguments. The action bar gets
	 * a copy of its own with the same key.
	 */
	public void setContentFragment(String className, Bundle bundle)
	{
		Bundle args = (bundle == null) ? new Bundle() : new Bundle(bundle);
		String key = UUID.randomUUID().toString();
		// A fresh UUID on each call keeps the tags of different pairs apart, even for two screens
		// of the same class.
		args.putString(PAIR_KEY, key);

		FragmentFactory factory = getSupportFragmentManager().getFragmentFactory();
		TutorFragment content = (TutorFragment) factory.instantiate(getClassLoader(), className);
		content.setArguments(args);

		TutorFragment actionBar = null;
		if (content.getActionBar() != null)
		{
			actionBar = (TutorFragment) factory.instantiate(getClassLoader(), content.getActionBar());
			actionBar.setArguments(new Bundle(args));
			content.setActionBar(actionBar);
			actionBar.setContentFragment(content);
		}

		// Pops are queued like commits, so each one acts on the state the earlier ones leave.
		FragmentManager manager = getSupportFragmentManager();
		if (content.isRootFragment())
			manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		else
			manager.popBackStack(OVERLAY, FragmentManager.POP_BACK_STACK_INCLUSIVE);

		FragmentTransaction transaction = manager.beginTransaction();
		if (content.isRootFragment())
		{
			transaction.replace(R.id.contentContainer, content, CONTENT + key);
		}
		else if (content.isFragmentInBackStack())
		{
			transaction.replace(R.id.contentContainer, content, CONTENT + key);
			// Named by the key rather than OVERLAY, so popping overlays never removes this entry.
			transaction.addToBackStack(key);
		}
		else
		{
			// The entry animation lets the overlay know when it has arrived (onAnimationEnd).
			transaction.setCustomAnimations(R.anim.fade_in, 0);
			// Added, not replaced, so the content underneath stays and shows again when the
			// overlay is popped.
			transaction.add(R.id.overlayContainer, content, CONTENT + key);
			transaction.addToBackStack(OVERLAY);
		}
		if (actionBar != null)
			transaction.replace(R.id.actionBarContainer, actionBar, ACTION_BAR + key);
		transaction.commit();
	}

	/**
	 * The overlay if one is shown, else the content; null before the first screen.
	 */
	public TutorFragment getContentFragment()
	{
		FragmentManager manager = getSupportFragmentManager();
		if (manager.findFragmentById(R.id.overlayContainer) != null)
			return (TutorFragment) manager.findFragmentById(R.id.overlayContainer);
		return (TutorFragment) manager.findFragmentById(R.id.contentContainer);
	}

	/**
	 * The content fragment of the pair these arguments belong to, or null once it is gone.
	 */
	public TutorFragment getContentFragment(Bundle args)
	{
		return findPartner(CONTENT, args);
	}

	public TutorFragment getActionBarFragment(Bundle args)
	{
		return findPartner(ACTION_BAR, args);
	}

	private TutorFragment findPartner(String role, Bundle args)
	{
		// Arguments without the key, such as those of a fragment not shown through
		// setContentFragment, give null.
		if (args == null || args.getString(PAIR_KEY) == null)
			return null;
		// Example: key k gives the tags "content:k" and "actionbar:k".
		return (TutorFragment) getSupportFragmentManager().findFragmentByTag(role + args.getString(PAIR_KEY));
	}

	/**
	 * Closes the overlay, or else goes back to the previous screen; nothing happens at the root.
	 * Queued, because screens call it from onCreateView.
	 */
	public void popBackstack()
	{
		getSupportFragmentManager().popBackStack();
	}
}
