/*
 * Builds the left menu from MENU_ITEMS and MENU_LABELS, maps each item number to a screen class
 * and its arguments, and hands them to NavigationActivity.setContentFragment. While a register is
 * in progress on the register listing, leaving it instead starts TutorDialogActivity for
 * REQUEST_CODE_REGISTER_IN_PROGRESS, and the result is routed to the register screen, which makes
 * the move. mSelected and mPrevious track the highlighted entry and the one before it, survive
 * recreation, and let Info and Help restore the highlight.
 */
package com.zalmetix.school.tutor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.fragment.ConfirmationDialogFragment;
import com.zalmetix.school.tutor.fragment.TutorFragment;
import com.zalmetix.school.tutor.fragment.WebContainerFragment;
import com.zalmetix.school.tutor.fragment.actionbar.ActionBarFragment;
import com.zalmetix.school.tutor.fragment.chat.ChatContainerFragment;
import com.zalmetix.school.tutor.fragment.info.InfoFragment;
import com.zalmetix.school.tutor.fragment.qanda.QandAResultsFragment;
import com.zalmetix.school.tutor.fragment.register.RegisterListingFragment;
import com.zalmetix.school.tutor.fragment.results.ResultsFragment;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.utils.BundleUtils;

/**
 * The main screen: a left menu of the tutor's screens beside the paired action bar and content. A
 * register in progress is only left once the tutor confirms that it is to be cancelled.
 */
public class MainNavigationActivity extends NavigationActivity
{
	public static final int REQUEST_CODE_REGISTER_IN_PROGRESS = 100;
	/**
	 * The confirmation's action when Back asked to leave the register: the activity finishes
	 * instead of opening a screen.
	 */
	public static final String REQUEST_REGISTER_CANCEL_SPECIAL_FINSIH = "finish";

	/**
	 * The numbers the screens pass to setSelectedMenuIcon; 3 and 4 have no screen.
	 */
	private static final int[] MENU_ITEMS = {0, 1, 2, 5, 6, 7, 8};
	/**
	 * MENU_LABELS[i] labels MENU_ITEMS[i], so both arrays must keep the same length and order;
	 * item 8 gets R.string.help.
	 */
	private static final int[] MENU_LABELS = {R.string.menuThumbnails, R.string.menuIcons, R.string.menuQandA, R.string.chat, R.string.menuRegister, R.string.info, R.string.help};
	private static final String SELECTED = "selectedMenuItem";
	private static final String PREVIOUS = "previousMenuItem";

	public interface OnActivityResultListener
	{
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * Keyed by request code; a second request with the same code replaces the earlier listener.
	 */
	private final SparseArray<OnActivityResultListener> mResultListeners = new SparseArray<OnActivityResultListener>();
	private ViewGroup mLeftMenu;
	/**
	 * -1 matches no entry's tag, so nothing is highlighted until a screen is selected.
	 */
	private int mSelected = -1;
	private int mPrevious = -1;

	/**
	 * Opens the main screen on the student thumbnails.
	 */
	public static void startActivity(Context context, Bundle extras)
	{
		context.startActivity(new Intent(context, MainNavigationActivity.class).putExtras(extras));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_navigation);

		mLeftMenu = findViewById(R.id.leftMenu);
		for (int i = 0; i < MENU_ITEMS.length; i++)
		{
			final int item = MENU_ITEMS[i];
			TextView entry = (TextView) getLayoutInflater().inflate(R.layout.listitem_menu, mLeftMenu, false);
			entry.setText(MENU_LABELS[i]);
			// The tag holds the item number as an Integer, which setSelectedMenuIcon compares with
			// mSelected.
			entry.setTag(item);
			entry.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onMenuItemClicked(item);
				}
			});
			mLeftMenu.addView(entry);
		}

		// After recreation the screens come back with the fragments and highlight themselves.
		if (savedInstanceState == null)
		{
			onMenuItemClicked(0);
		}
		else
		{
			mSelected = savedInstanceState.getInt(SELECTED);
			mPrevious = savedInstanceState.getInt(PREVIOUS);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(SELECTED, mSelected);
		outState.putInt(PREVIOUS, mPrevious);
	}

	private void onMenuItemClicked(int item)
	{
		String className;
		Bundle bundle = new Bundle();
		switch (item)
		{
			case 0:
				// ResultsFragment reads a bundle without an int as the details view, so the
				// thumbnails are asked for by number.
				className = ResultsFragment.class.getCanonicalName();
				bundle = BundleUtils.getBundleFromInt(1);
				break;
			case 1:
				className = ResultsFragment.class.getCanonicalName();
				bundle = BundleUtils.getBundleFromInt(2);
				break;
			case 2:
				className = QandAResultsFragment.class.getCanonicalName();
				break;
			case 5:
				// The chat starts with the students selected on the screen being left.
				className = ChatContainerFragment.class.getCanonicalName();
				Fragment actionBar = getSupportFragmentManager().findFragmentById(R.id.actionBarContainer);
				// Selected tokens are added only when the action bar is an ActionBarFragment with
				// an adapter; otherwise the chat opens with an empty bundle.
				if ((actionBar instanceof ActionBarFragment) && (((ActionBarFragment) actionBar).getAdapter() != null))
					BundleUtils.addSelectedTokensToBundle(bundle, ((ActionBarFragment) actionBar).getAdapter());
				break;
			case 6:
				className = RegisterListingFragment.class.getCanonicalName();
				break;
			case 7:
				className = InfoFragment.class.getCanonicalName();
				break;
			// Item 8 (Help) and any unlisted number open WebContainerFragment with the page name
			// as its argument.
			default:
				className = WebContainerFragment.class.getCanonicalName();
				bundle = BundleUtils.getBundleFromString("Overview.htm");
				break;
		}

		// Room info opens over the register, so it does not leave it.
		if ((item != 6) && (item != 7) && isRegisterInProgressShown())
		{
			confirmRegisterCancel(className, bundle);
			return;
		}
		setSelectedMenuIcon(item);
		setContentFragment(className, bundle);
	}

	private boolean isRegisterInProgressShown()
	{
		// Only the content container is checked, so the question arises whenever the register
		// listing is the screen under any overlay; without the service the register counts as not
		// running.
		if (!(getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof RegisterListingFragment))
			return false;
		try
		{
			return NativeService.getRegister().inProgress();
		}
		catch (NativeService.ServiceMissingException e)
		{
			Log.e(e);
			return false;
		}
	}

	/**
	 * Asks whether to cancel the register. RegisterListingFragment gets the answer, cancels the
	 * register and then opens the screen named by the action, with these extras, or finishes.
	 */
	private void confirmRegisterCancel(String action, Bundle extras)
	{
		BundleUtils.addActionToBundle(extras, action);
		Intent intent = new Intent(this, TutorDialogActivity.class);
		intent.setAction(ConfirmationDialogFragment.class.getCanonicalName());
		intent.putExtras(extras);
		// The result comes back through onActivityResult, which sends this request code to the
		// content container even when an overlay is on top.
		startActivityForResult(intent, REQUEST_CODE_REGISTER_IN_PROGRESS);
	}

	@Override
	public void onBackPressed()
	{
		TutorFragment current = getContentFragment();
		// A screen that handles Back itself stops the rest; otherwise the order is pop the back
		// stack, then ask about a register in progress, then finish.
		if ((current != null) && current.onBackPressed())
			return;

		if (getSupportFragmentManager().getBackStackEntryCount() > 0)
			popBackstack();
		else if (isRegisterInProgressShown())
			confirmRegisterCancel(REQUEST_REGISTER_CANCEL_SPECIAL_FINSIH, new Bundle());
		else
			finish();
	}

	/**
	 * Highlights the entry and remembers the one it replaces.
	 */
	public void setSelectedMenuIcon(int item)
	{
		// Re-selecting the current item leaves mPrevious alone. Example: selecting 0 and then 7
		// gives mPrevious 0 and mSelected 7.
		if (item != mSelected)
		{
			mPrevious = mSelected;
			mSelected = item;
		}
		for (int i = 0; i < mLeftMenu.getChildCount(); i++)
		{
			View entry = mLeftMenu.getChildAt(i);
			// Integer.equals with the boxed mSelected compares values, so exactly the entry whose
			// tag equals it is activated and every other entry is cleared.
			entry.setActivated(entry.getTag().equals(mSelected));
		}
	}

	public int getPreviouslySelectedMenuItem()
	{
		return mPrevious;
	}

	/**
	 * Called as Info or Help closes, to highlight again the entry that was selected before them.
	 */
	public void refreshPreviouslySelectedMenuItem()
	{
		// Example: after 0 and then 7, this selects 0 again and mPrevious becomes 7, so a second
		// call would swap them back.
		setSelectedMenuIcon(mPrevious);
	}

	/**
	 * The listener gets this request's result once, even before its screen is resumed again.
	 */
	public void startActivityForResult(Intent intent, int requestCode, OnActivityResultListener listener)
	{
		mResultListeners.put(requestCode, listener);
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Results started here without a listener go to the screen shown: the register confirmation to
	 * the register under any overlay, others (e.g. the team colour dialog) to the topmost screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		OnActivityResultListener listener = mResultListeners.get(requestCode);
		if (listener != null)
		{
			// Removed before the call, so a listener that starts another request with the same
			// code keeps the new listener registered.
			mResultListeners.remove(requestCode);
			listener.onActivityResult(requestCode, resultCode, data);
		}
		else if (requestCode == REQUEST_CODE_REGISTER_IN_PROGRESS)
		{
			// Looks at the content container directly, bypassing getContentFragment, which would
			// return the overlay first.
			getSupportFragmentManager().findFragmentById(R.id.contentContainer).onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			getContentFragment().onActivityResult(requestCode, resultCode, data);
		}
	}
}
