/*
 * Builds the action bar for a results screen by adding watch, message, rewards, send-link and
 * random-student icons to the base action bar's icons. The icons are built in
 * onCreateActionBarIcons and added to the bar in onAttachActionBarIcons. Each click listener reads
 * the target clients only when it is clicked. The message, rewards and send-link icons open a
 * content fragment, passing the client ids and the group token in a Bundle. Watching goes through
 * startView, which sets a static interface on BasicSurfaceViewActivity before it launches the
 * viewer. startChat opens a chat fragment for one client, starting the chat first if none exists.
 */
package com.zalmetix.school.tutor.fragment.results;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.CoreView;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.clientviewer.activity.AbstractSurfaceViewActivityWStateAndKeyboard;
import com.zalmetix.library.clientviewer.activity.BasicSurfaceViewActivity;
import com.zalmetix.library.clientviewer.activity.SurfaceViewActivity;
import com.zalmetix.library.clientviewer.activity.TutorSurfaceViewActivity;
import com.zalmetix.library.common.util.ActivityUtils;
import com.zalmetix.library.common.util.OverlayFragment;
import com.zalmetix.library.view.SlidingDrawer;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.activity.MainNavigationActivity;
import com.zalmetix.school.tutor.activity.NavigationActivity;
import com.zalmetix.school.tutor.fragment.LinkSendingFragment;
import com.zalmetix.school.tutor.fragment.MessageSendingFragment;
import com.zalmetix.school.tutor.fragment.RewardsFragment;
import com.zalmetix.school.tutor.fragment.actionbar.ActionBarFragment;
import com.zalmetix.school.tutor.fragment.actionbar.ActionBarIconLarge;
import com.zalmetix.school.tutor.fragment.chat.ChatFragment;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.utils.BundleUtils;

public class ResultsActionBarFragment extends ActionBarFragment implements SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener {

	ActionBarIconLarge mRandomIcon;

	protected ActionBarIconLarge mViewIcon;

	protected ActionBarIconLarge mMessageIcon;

	protected ActionBarIconLarge mRewardsIcon;

	protected ActionBarIconLarge mSendLinkIcon;

	@Override
	protected void onCreateActionBarIcons() {
		super.onCreateActionBarIcons();

		// Hides the keyboard first, then picks the targets. A single target is opened without any
		// availability check. With several targets, only connected clients whose session allows
		// watching are opened: for targets [3, 7] where only 7 qualifies, a single view opens for
		// 7.
		mViewIcon = new ActionBarIconLarge(R.drawable.ic_view, getResources().getString(R.string.watch), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityUtils.hideKeyboard(getActivity());

				int[] clients = ActionBarFragment.getListAsArray(getTargetClients());

				if (clients.length == 1) {
					ResultsActionBarFragment.startView(getActivity(), clients[0]);
				} else {
					try {
						// With several targets, only open views for clients that can currently be watched
						for (int cid : clients) {
							Client c = new Client(NativeService.getInstance(), cid);
							if (c.isSessionConnected() && c.getSession().isWatchAvailable()) {
								ResultsActionBarFragment.startView(getActivity(), cid);
							}
						}
					} catch (CoreMissingException ce) {
						// If the core goes missing partway through, the loop stops, but any views
						// already started stay open.
						Log.e(ce);
					}
				}

			}

		});

		mMessageIcon = new ActionBarIconLarge(R.drawable.ic_message, getResources().getString(R.string.message),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The target ids and the group token go into one Bundle, which the message
						// fragment receives as its arguments.
						Bundle bundle = BundleUtils.addIntListToBundle(new Bundle(), getTargetClients());
						BundleUtils.addIntToBundle(bundle, getAdapter().getGroup().getToken());
						getTutorActivity().setContentFragment(MessageSendingFragment.class.getCanonicalName(), bundle);
					}
				});

		mRewardsIcon = new ActionBarIconLarge(R.drawable.ic_reward, getResources().getString(R.string.rewards),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Built the same way as the message bundle, so the rewards fragment gets
						// the same target ids and group token.
						Bundle bundle = BundleUtils.addIntListToBundle(new Bundle(), getTargetClients());
						BundleUtils.addIntToBundle(bundle, getAdapter().getGroup().getToken());
						getTutorActivity().setContentFragment(RewardsFragment.class.getCanonicalName(), bundle);
					}
				});

		mSendLinkIcon = new ActionBarIconLarge(R.drawable.ic_link_send, getResources().getString(R.string.quickLaunch),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Unlike the message and rewards icons, only connected targets are passed,
						// so disconnected clients get no link.
						Bundle bundle = BundleUtils.addIntListToBundle(new Bundle(), getTargetConnectedClients());
						BundleUtils.addIntToBundle(bundle, getAdapter().getGroup().getToken());

						getTutorActivity().setContentFragment(LinkSendingFragment.class.getCanonicalName(), bundle);
					}
				});

		mRandomIcon = new ActionBarIconLarge(R.drawable.ic_random, getResources().getString(R.string.randomStudent),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Does nothing unless the current content fragment is a ResultsFragment,
						// since the random pick is made there.
						if (getTutorActivity() != null && getTutorActivity().getContentFragment() instanceof ResultsFragment) {
							((ResultsFragment) getTutorActivity().getContentFragment()).performRandomSelect();
						}
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Gives the inherited lock and unlock icons this screen's labels, after the base class has
		// built its view.
		mLockIcon.setText(getResources().getString(R.string.lock));
		mUnlockIcon.setText(getResources().getString(R.string.unlock));
		return view;
	}

	@Override
	protected void onAttachActionBarIcons(ActionBar actionBar) {
		super.onAttachActionBarIcons(actionBar);

		// Runs after super has attached the base icons. Each field must already be set by
		// onCreateActionBarIcons.
		actionBar.addActionBarItemLeft(mViewIcon);
		actionBar.addActionBarItemLeft(mRewardsIcon);
		actionBar.addActionBarItemLeft(mMessageIcon);
		actionBar.addActionBarItemLeft(mSendLinkIcon);
		actionBar.addActionBarItemLeft(mRandomIcon);
	}

	@Override
	protected void onWatchUnavailable() {
		// Watch availability only changes the view icon; the other icons stay as they are.
		disableIcon(mViewIcon);
	}

	@Override
	protected void onWatchAvailable() {
		enableIcon(mViewIcon);
	}

	@Override
	public void onDrawerOpened() {

	}

	@Override
	public void onDrawerClosed() {
		// The null check covers a drawer that closes before the icons are built. Closing the
		// drawer unchecks the rewards icon.
		if (mRewardsIcon != null) {
			mRewardsIcon.getCheckable().setChecked(false);

		}
	}

	/**
	 * Builds an intent for TutorSurfaceViewActivity that carries the client's session bundle, then
	 * starts it from the given context. If the core is missing, the error is logged and nothing
	 * starts.
	 */
	public static void startView(Context parent, int cid) {
		try {
			Client client = new Client(NativeService.getInstance(), cid);
			final Intent intent = new Intent(parent, TutorSurfaceViewActivity.class);
			final Bundle bundle = BundleUtils.getSessionBundle(client.getSessionToken());

			intent.putExtras(bundle);

			// Because the field is static and set just before startActivity, a later call to
			// startView replaces this interface.
			BasicSurfaceViewActivity.mInterface = new SurfaceViewActivity.AdvancedSurfaceViewInterface() {

				private CoreView mCoreView;

				@Override
				public void onPause(int seconds) {
				}

				@Override
				public void onResume() {
				}

				@Override
				public void onFinished() {
					// Clearing the static field on finish drops the last reference to this
					// interface. The CoreView it holds is destroyed and released here too.
					BasicSurfaceViewActivity.mInterface = null;

					if (mCoreView != null) {
						mCoreView.destroy();
						mCoreView = null;
					}
					System.gc();
				}

				@Override
				public CoreInterfaceable getCoreMod() {
					try {
						// Returns null when the service cannot be obtained, after logging why.
						return NativeService.getInstance();
					} catch (Exception e) {
						Log.e(e);
					}
					return null;
				}

				@Override
				public void onError() {
					try {
						// The service is used as the toast's context, so the message can still
						// show outside the viewer activity.
						Toast.makeText(NativeService.getInstance(),
								R.string.theDisplayYouAreTryingToViewIsIncompatibleWithThisDevice, Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						Log.e(e);
					}
				}

				@Override
				public void setCoreView(CoreView coreView) {
					// Keeps the view so onFinished can destroy it.
					this.mCoreView = coreView;
				}

				@Override
				public void onSendMessage(SurfaceViewActivity parent, int sessionId, View.OnTouchListener evListener, int actionBarHeight, int previousHeight) {
				}

				@Override
				public void onShowChat(SurfaceViewActivity parent, int sessionId, View.OnTouchListener evListener, int actionBarHeight, int previousHeight) {
				}

				@Override
				public void onClientDisconnected() {
				}

				@Override
				public OverlayFragment getOverlay() {
					return null;
				}

				@Override
				public void onScreensizeChange(int width, int height) {
				}

				@Override
				public AbstractSurfaceViewActivityWStateAndKeyboard.OnKeyboardListenable getKeyboardListenable() {
					return null;
				}

				@Override
				public void onSendFeedback(SurfaceViewActivity parent, View.OnTouchListener evListener, int actionBarHeight, int previousHeight) {
				}

				@Override
				public void onUserExit() {
				}

				@Override
				public void styleActionBarPanel(View panel) {
				}
			};

			parent.startActivity(intent);
		} catch (CoreMissingException e) {
			Log.e(e);
		}
	}

	public static void startChat(MainNavigationActivity parent, int cid) throws Resources.NotFoundException, CoreMissingException {
		Client client = new Client(NativeService.getInstance(), cid);
		// With no existing chat, one is started, and the fragment opens only if startChat returned
		// non-null. An existing chat opens directly. Unlike startView, core and resource errors
		// are thrown to the caller.
		if (NativeService.getInstance().getChat(client) == null) {
			if (NativeService.getInstance().startChat(client) != null) {
				Bundle bundle = BundleUtils.getBundleFromInt(client.getToken());
				parent.setContentFragment(ChatFragment.class.getCanonicalName(), bundle);
			}
		} else {
			Bundle bundle = BundleUtils.getBundleFromInt(client.getToken());
			parent.setContentFragment(ChatFragment.class.getCanonicalName(), bundle);
		}
	}

	@Override
	public NavigationActivity getActionBarContainer() {
		// The cast assumes the hosting activity is a NavigationActivity.
		return (NavigationActivity) getActivity();
	}

	@Override
	public String getHelpUrl() {
		// The help page is chosen from an int in the fragment arguments: mode 2 gives the icon
		// page, and any other value gives the monitor page.
		int mode = BundleUtils.getIntFromBundle(getArguments());
		if (mode == 2) {
			return "Icon_mode.htm";
		}
		return "Monitor_mode.htm";
	}
}
