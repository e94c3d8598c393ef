/*
 * Shows the tutor's live results for a Q&A session: a grid of student thumbnails filtered by a
 * team tab strip, a floating timer, and buttons to bounce or start the next round. onCreateView
 * fetches the session from NativeService before the base view is built, then wires the zoom,
 * bounce and next-round controls. onResume registers the session listener and the client-list
 * listener, and onPause removes both. Most session callbacks post their view changes through
 * mHandler. The tab adapter and the student adapter share the selected team token: picking a tab
 * replaces the grid's backing list with that team's clients.
 */
package com.zalmetix.school.tutor.fragment.qanda;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.ClientSession;
import com.zalmetix.decatur.object.CoreList;
import com.zalmetix.decatur.object.CoreTeam;
import com.zalmetix.decatur.object.QandAParticipant;
import com.zalmetix.decatur.object.QandASession;
import com.zalmetix.library.common.adapter.MultiSelectAdapter;
import com.zalmetix.library.view.PostionableView;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.adapter.TeamTabAdapter;
import com.zalmetix.school.tutor.adapter.clients.QandAStudentAdapter;
import com.zalmetix.school.tutor.fragment.results.ResultsFragment;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.utils.BundleUtils;
import com.zalmetix.school.tutor.view.CountIndicator;

import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

public class QandAResultsFragment extends ResultsFragment {

	private QandASession mQandASession;
	private PostionableView mPositionalView;
	private View mTimerWindow;
	private CountIndicator mCountTimer;
	private View mNextButton;
	private View mBounceButton;
	DecimalFormat df = new DecimalFormat("#");
	DecimalFormat df2 = new DecimalFormat("0.0");
	/**
	 * Tab count last recorded, -1 until setTabAdapter runs; onUpdateToList compares the current
	 * count against it to detect that teams were added or removed.
	 */
	private int mTabCount = -1;
	private TextView mManageText;
	private View mManageIcon;

	@Override
	public String getActionBar() {
		return QandAResultsActionBarFragment.class.getCanonicalName();
	}

	/**
	 * Ignores the token and reposts notifyTabList through mHandler whenever any client list
	 * reports an update.
	 */
	ClientSession.AdapterListenable mTabUpdateListener = new ClientSession.AdapterListenable() {

		@Override
		public void onUpdated(int aToken) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					notifyTabList();

				}
			});
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Fetched before super.onCreateView; on failure the error is only logged and mQandASession
		// stays null, which onResume checks for.
		try {
			mQandASession = NativeService.getInstance().getQandASession();
		} catch (CoreMissingException e1) {
			Log.e(e1);
		}
		View mainView = super.onCreateView(inflater, container, savedInstanceState);

		mZoomIn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The adapter's zoom level changes first, so the size and column recalculations
				// that follow use the new thumbnail size.
				mAdapter.increaseZoomLevel();
				onGridViewSizeChange();
				resetGridViewColumns();
			}
		});

		mZoomOut.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mAdapter.decreaseZoomLevel();
				onGridViewSizeChange();
				resetGridViewColumns();
			}
		});

		mManageText = mainView.findViewById(R.id.manageText);
		mManageIcon = mainView.findViewById(R.id.manageIcon);

		mPositionalView = mainView.findViewById(R.id.positionalView);
		mPositionalView.setUnhighlightedBackground(R.drawable.shape_square_lightgrey_border);
		// Inflated against mPositionalView so it gets that parent's layout params without being
		// attached; the cast on the next line relies on those being FrameLayout params, which pin
		// the timer to the bottom-right corner.
		mTimerWindow = LayoutInflater.from(getActivity()).inflate(R.layout.component_timer, mPositionalView, false);
		((FrameLayout.LayoutParams) mTimerWindow.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.RIGHT;

		mCountTimer = mTimerWindow.findViewById(R.id.timer);
		mPositionalView.setContents(mTimerWindow, mTimerWindow, mTimerWindow.findViewById(R.id.titleBar));
		// Stays hidden until showCountUpIndicator or showCountDownIndicator makes it visible.
		mPositionalView.setVisibility(View.GONE);

		mBounceButton = mainView.findViewById(R.id.bounce);
		mBounceButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					mQandASession.bounce();
				} catch (CoreMissingException e) {
					Log.e(e);
				}
			}
		});

		mNextButton = mainView.findViewById(R.id.nextRound);
		mNextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {

					// The fragment's own arguments are marked with the next-round flag in place
					// and handed on to whichever fragment comes next.
					Bundle args = getArguments();
					BundleUtils.addNextRoundToBundle(args, true);
					mQandASession.nextRound();

					// Question types 0 and 3 go to the ready screen and 1 and 4 to the answer
					// input screen; any other type, say 2, stays here and only refreshes the round
					// label.
					if (mQandASession.getQuestionType() == 0 || mQandASession.getQuestionType() == 3) {
						getTutorActivity().setContentFragment(QandAQuestion6ReadyFragment.class.getCanonicalName(), args);
					} else {
						if (mQandASession.getQuestionType() == 1 || mQandASession.getQuestionType() == 4) {
							getTutorActivity().setContentFragment(QandAQuestion5InputAnswerFragment.class.getCanonicalName(), args);
						} else {
							refreshManageIcon();
						}
					}

				} catch (CoreMissingException e) {
					Log.e(e);
				}
			}
		});

		// Disabled so it acts as a label; refreshManageIcon decides whether it shows and what
		// round number it displays.
		mManageButton.setEnabled(false);
		// Restores the team token saved by overridableOnSaveInstanceState; it only applies when
		// the tab adapter already exists at this point.
		if ((savedInstanceState != null) && (mTabAdapter != null)) {
			((TeamTabAdapter) mTabAdapter).setSelectedToken(savedInstanceState.getInt("selectedTeam"));
		}

		return mainView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdapter != null) {
			callOnUpdateFromList(mAdapter);
		}
		ClientSession.addAdapterListener(mTabUpdateListener);

		if (mQandASession != null) {
			mQandASession.addListener(mListener);

			// Thinking time takes precedence over answer time; if neither is running, the timer
			// keeps whatever visibility it already had.
			if (mQandASession.isDuringThinkingTime()) {
				showCountUpIndicator();
			} else {
				if (mQandASession.isDuringAnswerTime()) {
					showCountDownIndicator();
				}
			}
			try {

				// Button states are read from the session on each resume, since availability
				// changes while paused never reach the removed listener.
				refreshViewStatus(mBounceButton, mQandASession.isBounceAvailable());
				refreshViewStatus(mNextButton, mQandASession.isNextRoundAvailable());

				refreshManageIcon();

			} catch (CoreMissingException e) {
				Log.e(e);
			}

			((QandAStudentAdapter) mAdapter).setQandASession(mQandASession);
		}
	}

	private void refreshManageIcon() {
		try {
			// Shown only when the status is above 1 and a round has started; for example, status 2
			// and round 3 formats R.string.roundS with "3", hides the icon and shows the text. In
			// every other case, including a null session, the button is hidden.
			if ((mQandASession != null) && (mQandASession.getQandAStatus() > 1) && (mQandASession.getRoundNumber() > 0)) {
				String roundTitle = String.format(getResources().getString(R.string.roundS), String.valueOf(mQandASession.getRoundNumber()));
				mManageIcon.setVisibility(View.GONE);
				mManageText.setText(roundTitle);
				mManageButton.setVisibility(View.VISIBLE);
			} else {
				mManageButton.setVisibility(View.GONE);
			}
		} catch (CoreMissingException e) {
			Log.e(e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Mirrors the registrations in onResume so neither listener is left attached to the
		// session after the fragment pauses.
		ClientSession.removeAdapterListener(mTabUpdateListener);
		if (mQandASession != null) {
			mQandASession.removeListener(mListener);
		}
	}

	/**
	 * Tick handlers format the time on the calling thread and post only the finished string to the
	 * timer view.
	 */
	QandASession.QandASessionListener mListener = new QandASession.QandASessionListener() {

		@Override
		public void onThinkingTimeTick(final int elapsedTime) {
			final String timeText = getTime(elapsedTime, false);
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mCountTimer.setText(timeText);
				}
			});

		}

		@Override
		public void onAnswerTimeTick(final int elapsedTime) {
			final String timeText = getTime(elapsedTime, true);
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mCountTimer.setText(timeText);
				}
			});
		}

		// Formats as m:ss above a minute, otherwise whole seconds, or seconds with tenths for the last ten seconds when requested
		private String getTime(int elapsedTime, boolean showTenths) {
			String timeText;
			// Values in milliseconds. 75300 gives 1 minute and 75 - 60 = 15 seconds, so "1:15";
			// exactly 60000 is not above 60000 and falls through to "60". 8450 with tenths gives 8
			// seconds and (8450 - 8000) / 100 = 4, so "8.4", and "8" without tenths.
			if (elapsedTime > 60000) {
				long minutes = TimeUnit.MILLISECONDS.toMinutes(elapsedTime);
				timeText = String.format("%d:%02d", minutes, TimeUnit.MILLISECONDS.toSeconds(elapsedTime) - TimeUnit.MINUTES.toSeconds(minutes));
			} else if ((elapsedTime > 10000) || (showTenths == false)) {
				long seconds = TimeUnit.MILLISECONDS.toSeconds(elapsedTime);
				timeText = String.format("%d", seconds);
			} else {
				long seconds = TimeUnit.MILLISECONDS.toSeconds(elapsedTime);
				long tenthOfseconds = (elapsedTime - TimeUnit.SECONDS.toMillis(seconds)) / 100;
				timeText = String.format("%d.%d", seconds, tenthOfseconds);
			}
			return timeText;
		}

		@Override
		public void onThinkingTimeFinished() {
			mHandler.post(new Runnable() {

				@Override
				public void run() {

					// When thinking time ends, the timer switches straight to the count-down if an
					// answer period follows; otherwise it is hidden.
					if (mQandASession.isDuringAnswerTime()) {
						showCountDownIndicator();

					} else {
						mPositionalView.setVisibility(View.GONE);
					}
				}
			});

		}

		@Override
		public void onAnswerTimeFinished() {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mPositionalView.setVisibility(View.GONE);

				}
			});
			// The grid is redrawn half a second after the timer-hiding post, not in the same
			// runnable.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			}, 500);

		}

		@Override
		public void onStudentResponded(int token, int responseCount) {
			boolean refreshTabs = false;
			boolean scrollOnFirstResponse = false;
			try {
				// For types 0 and 3, the grid scrolls only to the student whose participant
				// position is 1; types 1 and 4 also repost a tab refresh. The grid adapter is
				// notified for every type.
				scrollOnFirstResponse = (mQandASession.getQuestionType() == 0 || mQandASession.getQuestionType() == 3);

				if (mQandASession.getQuestionType() == 1 || mQandASession.getQuestionType() == 4) {
					refreshTabs = true;
				}

				if (scrollOnFirstResponse) {
					QandAParticipant participant = new QandAParticipant(mQandASession, token);
					if (participant.getPosition() == 1) {
						scrollToParticipantToken(token);
					}
				}
				notifyAdapter();
				if (refreshTabs) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							notifyTabList();
						}
					});

				}
			} catch (CoreMissingException e) {
				Log.e(e);
			}
		}

		@Override
		public void onBounced(int token) {
			// Scrolls the grid to the student the question bounced to.
			scrollToParticipantToken(token);

		}

		@Override
		public void onTeamChanged() {
			notifyAdapter();
		}

		@Override
		public void onStudentPeerViewed(int clientToken, boolean isNowFlagged) {
			notifyAdapter();
		}

		private void notifyAdapter() {
			if (getAdapter() != null) {
				getAdapter().notifyDataSetChangedSafe();
			}
		}

		@Override
		public void onNextRoundAvailable(final boolean isAvailable) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					refreshViewStatus(mNextButton, isAvailable);
				}
			});
		}

		@Override
		public void onBounceAvailable(final boolean isAvailable) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					refreshViewStatus(mBounceButton, isAvailable);
				}
			});

		}

		@Override
		public void onRandomStudentChanged(boolean isSelecting) {
			// Passes the selection state straight to the fragment's own handler without posting
			// through mHandler.
			QandAResultsFragment.this.onRandomStudentChanged(isSelecting);
		}

		@Override
		public void onEndQandA() {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// On the end of the Q&A, the random-select overlay is removed, both buttons
					// are greyed out, and the tab for the full student list is selected.
					// onUpdateToList then reconciles the tabs, and the round label is
					// re-evaluated.
					QandAResultsFragment.this.removeRandomSelectOverlay();
					refreshViewStatus(mNextButton, false);
					refreshViewStatus(mBounceButton, false);
					try {
						getTeamTabAdapter().setSelectedToken(NativeService.getStudentList().getToken());
					} catch (NativeService.ServiceMissingException e) {
						Log.e(e);
					}
					onUpdateToList();
					QandAResultsFragment.this.refreshManageIcon();

				}
			});
		}
	};

	/**
	 * The first call creates the tab adapter and keeps mTabCount in step with every notify. Later
	 * calls rebind only when the backing list is missing or its token differs from the session's
	 * team list. Either path ends by refreshing the tabs.
	 */
	@Override
	protected void setTabAdapter() {
		try {

			if (mTabAdapter == null) {
				mTabAdapter = new TeamTabAdapter(mHandler, getActivity());
				mTabAdapter.addOnNotifyDataSetChangedListener(new MultiSelectAdapter.OnNotifyDataSetChangedListener() {

					@Override
					public void onNotifyDataSetChanged() {
						mTabCount = mTabAdapter.getCount();
					}
				});
				if ((mQandASession != null) && (mQandASession.getTeamList() != null)) {
					mTabAdapter.setBackingList(mQandASession.getTeamList());
				}
				mTabAdapter.setOnSelectionChangedListener(getTabSelectionChangedListener());
				mTabCount = mTabAdapter.getCount();
			} else {
				if ((mQandASession != null) && (mQandASession.getTeamList() != null)) {
					CoreList teamList = mQandASession.getTeamList();
					if ((mTabAdapter.getBackingList() == null) || (mTabAdapter.getBackingList().getToken() != teamList.getToken())) {
						mTabAdapter.setBackingList(teamList);
						mTabCount = mTabAdapter.getCount();
					}
				}
			}
			notifyTabList();
		} catch (CoreMissingException e) {
			Log.e(e);
		}
	}

	@Override
	protected MultiSelectAdapter.OnSelectionChangedListener getTabSelectionChangedListener() {
		return new MultiSelectAdapter.OnSelectionChangedListener() {

			@Override
			public void onSomethingSelected() {
				// Builds the team for the selected tab token and shows its client list in the
				// grid.
				mAdapter.setBackingList(new CoreTeam(mQandASession, getTeamTabAdapter().getSelectedToken()).getClientList());
				mAdapter.notifyDataSetChangedSafe();
				notifyTabList();
			}

			@Override
			public void onNothingSelected() {
			}
		};
	}

	private void showCountUpIndicator() {
		try {
			mPositionalView.setVisibility(View.VISIBLE);
			// Count-up passes the colours in swapped order with -1, while count-down passes them
			// in order with 1. Limits are in seconds and become milliseconds here: a 30 second
			// limit gives 30000.
			mCountTimer.setPrimaryAndSecondaryColours(R.color.countUpSecondaryColour, R.color.countUpPrimaryColour, -1);
			mCountTimer.setDuration(mQandASession.getThinkingTimeElapsed(), mQandASession.getThinkingTimeLimit() * 1000);
			mCountTimer.startAnimation();
		} catch (CoreMissingException e) {
			Log.e(e);
		}
	}

	private void showCountDownIndicator() {
		try {
			mPositionalView.setVisibility(View.VISIBLE);
			mCountTimer.setPrimaryAndSecondaryColours(R.color.countDownPrimaryColour, R.color.countDownSecondaryColour, 1);
			mCountTimer.setDuration(mQandASession.getAnswerTimeElapsed(), mQandASession.getAnswerTimeLimit() * 1000);
			mCountTimer.startAnimation();
		} catch (CoreMissingException e) {
			Log.e(e);
		}
	}

	/**
	 * Disabled controls stay on screen at 20% opacity rather than being hidden.
	 */
	private void refreshViewStatus(View theView, boolean isEnabled) {
		if (isEnabled) {
			theView.setEnabled(true);
			theView.setAlpha(1.0f);
		} else {
			theView.setEnabled(false);
			theView.setAlpha(0.2f);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_qanda_results;
	}

	public TeamTabAdapter getTeamTabAdapter() {
		return (TeamTabAdapter) mTabAdapter;
	}

	@Override
	protected void setAdapter(int type) {
		// The type argument is not used; the grid always shows the clients of the team selected in
		// the tab adapter.
		CoreTeam team = new CoreTeam(mQandASession, getTeamTabAdapter().getSelectedToken());
		QandAStudentAdapter adapter = new QandAStudentAdapter(mHandler, getActivity(), team.getClientList(), mQandASession);
		setAdapter(adapter);
		// Auto-fit with the thumbnail width as column width lets the column count follow the view
		// width and zoom level.
		mGridView.setNumColumns(GridView.AUTO_FIT);
		mGridView.setColumnWidth(mAdapter.getThumbnailWidth());
		mGridView.setAdapter(adapter);

		// Both selecting and clearing a selection forward to callOnUpdateFromList.
		adapter.setOnSelectionChangedListener(new MultiSelectAdapter.OnSelectionChangedListener() {

			@Override
			public void onSomethingSelected() {
				callOnUpdateFromList(mAdapter);
			}

			@Override
			public void onNothingSelected() {
				callOnUpdateFromList(mAdapter);
			}
		});
		adapter.setOnStudentmarkedListener(new QandAStudentAdapter.OnStudentMarkedListenable() {

			@Override
			public void onStudentMarked() {
				// Marking a student refreshes the tabs.
				notifyTabList();
			}
		});

		// Clearing the item listeners and using a transparent selector means the grid gives no
		// click handling or highlight of its own.
		mGridView.setOnItemClickListener(null);
		mGridView.setOnItemLongClickListener(null);
		mGridView.setSelector(android.R.color.transparent);
		}

	@Override
	public void onStart() {
		super.onStart();
		// Highlights menu icon index 2 each time the fragment starts.
		getTutorActivity().setSelectedMenuIcon(2);
	}

	@Override
	protected void overridableOnSaveInstanceState(Bundle outState) {
		// With no adapter nothing is saved, so a later restore in onCreateView reads the Bundle
		// default 0 for "selectedTeam".
		if (mAdapter == null) {
			Log.e(getLoggingName(), "Empty adapter");
		} else {
			outState.putInt("selectedTeam", ((TeamTabAdapter) mTabAdapter).getSelectedToken());
			BundleUtils.addMultiSelectActiveToBundle(outState, mAdapter);
		}
	}

	@Override
	public void onUpdateToList() {
		super.onUpdateToList();
		// Reacts only when the tab count differs from the last recorded one. If it drops to
		// exactly one tab, for example from 3 to 1, token -2 is selected and the grid is pointed
		// at the whole student list before the tabs redraw.
		if (mTabAdapter.getCount() != mTabCount) {
			if (mTabAdapter.getCount() == 1) {
				try {
					((TeamTabAdapter) mTabAdapter).setSelectedToken(-2);
					mAdapter.setBackingList(NativeService.getStudentList());
				} catch (CoreMissingException e) {
					Log.e(e);
				}

			}
			notifyTabList();

		}

		// Recorded on every call, so the next change is measured from this count.
		mTabCount = mTabAdapter.getCount();
	}

}
