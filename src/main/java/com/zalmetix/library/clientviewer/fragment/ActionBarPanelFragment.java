/*
 * Hosts a sliding action-bar panel over a remote session surface. The full bar holds exit,
 * monitor, colour, action, control-mode, cursor, keyboard and help icons. When the full bar is
 * closed, a draggable mini bar with cursor, move and keyboard icons is shown instead. The monitor,
 * colour, action and control icons each keep their dropdown view as a tag inside one shared
 * dropdown drawer. Picking a row hides the panel, sends the setting to the core view and marks the
 * row selected. A background thread closes the panel ten seconds after it was last opened or used,
 * and onSurfaceCreated loads the core's current monitor count, colour depth, control mode and
 * monitor into the dropdowns.
 */
package com.zalmetix.library.clientviewer.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.exceptions.CoreViewMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreView;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIcon;
import com.zalmetix.library.advancedclientviewer.R;
import com.zalmetix.library.clientviewer.activity.AbstractSurfaceViewActivityWStateAndKeyboard;
import com.zalmetix.library.clientviewer.activity.SurfaceViewActivity;
import com.zalmetix.library.common.adapter.SelectableListAdapter;
import com.zalmetix.library.common.fragment.LoggingFragment;
import com.zalmetix.library.common.util.ActivityUtils;
import com.zalmetix.library.view.SlidingDrawer;

import java.util.ArrayList;
import java.util.List;

/**
 * The host activity must be a SurfaceViewActivity that also extends
 * AbstractSurfaceViewActivityWStateAndKeyboard, because onCreateView, onResume and onPause cast
 * getActivity() to these types.
 */
public class ActionBarPanelFragment extends LoggingFragment {
	
	private static final String TAG = "ActionBarPanelFragm";
	
	/**
	 * Number of embedded-title margins added to the width threshold in
	 * checkIfExitIconShouldBeDisplayed.
	 */
	private static final int ACTIONBAR_EMBEDDED_TITLE_MARGIN_COUNT = 2;
	/**
	 * Icon count used for that width threshold; one is added when the monitors icon is visible.
	 */
	private static final int DEFAULT_ACTION_BAR_ICON_COUNT = 7;
	
	// View elements that are used by the onResume method and have to be instantiated before it runs
	private SlidingDrawer mActionbarSlidingDrawer;
	/**
	 * Stays null in tutor mode because createMiniActionBar is not run, so every use checks for
	 * null.
	 */
	private SlidingDrawer mActionbarMiniSlidingDrawer;

	/**
	 * Replaced with a new adapter each time the monitor dropdown is rebuilt.
	 */
	private SelectableListAdapter monitorAdapter;
	private SelectableListAdapter controlAdapter;
	/** The control mode of each row of the control dropdown, in row order. */
	private List<Integer> mControlModes;
	private SelectableListAdapter colorAdapter;


	private SlidingDrawer mDropdownSlidingDrawer;
	private FrameLayout mDropdownContent;
	private List<View> mDropdownViews = new ArrayList<View>();
	/**
	 * Icons whose checked state is exclusive: onIconClicked unchecks all but the clicked one, and
	 * hidePanel unchecks all of them. Each icon carries its dropdown view as its tag.
	 */
	private List<ActionBarIcon> mCheckableIcons = new ArrayList<ActionBarIcon>();
	private ActionBar mActionBar;
	private ActionBarIcon mMonitorsIcon;
	private ActionBarIcon mColorIcon;
	private ActionBarIcon mActionIcon;
	private ActionBarIcon mControlIcon;
	private ActionBarIcon mCursorIcon;
	private ActionBarIcon mMiniCursorIcon;
	private ActionBarIcon mMiniKeyboardIcon;
	private ActionBarIcon mActionBarKeyboard;
	private ActionBarIcon mActionExit;

	private ActionBarIcon mHelpIcon;

	/**
	 * In normal mode this is the mini bar's handle; in tutor mode it is the main panel's handle.
	 * The drawer listeners swap its arrow image on open and close.
	 */
	private ImageView mActionBarHandle;
	private View mMiniActionBarSpacer;
	
	private SurfaceViewActivity mSurfaceViewActivity;
	private Handler mHandler;
	
	/**
	 * Width in px of the mini bar, used to centre and clamp its spacer.
	 */
	private int mMiniActionBarWidth;
	/**
	 * Set by ACTION_DOWN on the move icon and cleared by ACTION_UP on the surface. While it is
	 * set, surface touches drag the mini bar instead of hiding the panel.
	 */
	private boolean mMoving = false;
	
	/**
	 * Static, so it is shared by all instances of this fragment; each new countdown interrupts
	 * whichever thread was stored last.
	 */
	private static Thread closeThread;
	
	/**
	 * Registered in onResume and removed in onPause. Keeps the keyboard icons checked in step with
	 * the keyboard however it was shown or hidden; the icon's own click does not change its check.
	 */
	private AbstractSurfaceViewActivityWStateAndKeyboard.OnKeyboardListenable mKeyBoardListener = new AbstractSurfaceViewActivityWStateAndKeyboard.OnKeyboardListenable(){

		@Override
		public void onShowKeyboard(int selectedMonitor) {
			mActionBarKeyboard.getCheckable().setChecked(true);
			// Tutor mode has no mini bar, so no mini keyboard icon.
			if (mMiniKeyboardIcon != null)
				mMiniKeyboardIcon.getCheckable().setChecked(true);
		}

		@Override
		public void onHideKeyboard(int previousVerticalMovement) {
			mActionBarKeyboard.getCheckable().setChecked(false);
			if (mMiniKeyboardIcon != null)
				mMiniKeyboardIcon.getCheckable().setChecked(false);
		}		
	};
	/**
	 * Mini bar offset as a fraction of the fragment view's width. -1 means the bar was never
	 * dragged, so onLayoutFinished centres it; otherwise the offset is scaled to the new width.
	 */
	private float mSpacerRatio = -1;
	
	/**
	 * Set on both the panel content and the dropdown content, so a touch there that no icon
	 * handles closes the panel. Returns false so the touch is not consumed.
	 */
	private View.OnTouchListener mHideListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			hidePanel(true);
			return false;
		}
	};
	
	/**
	 * Stays 1 until onSurfaceCreated reads the core. With 1 or fewer, the monitors icon is hidden
	 * and setSelectedMonitor does nothing.
	 */
	private int mMonitorCount = 1;

	private View.OnClickListener mCtrlAltDelAction = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			hidePanel(true);
			sendCtrlAltDel();
		}
	};
	
	/**
	 * Handed to the message, chat and feedback UIs. Forwards every touch to the activity so the
	 * session surface still receives it, and consumes it.
	 */
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			mSurfaceViewActivity.dispatchTouchEvent(event);
			return true;
		}
	};
	
	private View.OnClickListener mSendMessageAction = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			hidePanel(true);
			sendMessage();
		}
	};
	
	private View.OnClickListener mStartChatAction = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			hidePanel(true);
			startChat();
		}
	};
	
	private View.OnClickListener mSendFeedbackAction = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			hidePanel(true);
			sendFeedback();
		}
	};

	/**
	 * Read while the view is built, so it must be set through setTutorOptions before onCreateView
	 * to take effect.
	 */
	private boolean mTutorMode = false;

	/**
	 * Builds the icons before the dropdowns, because each dropdown init stores its view as an
	 * icon's tag. It attaches the bar to the top drawer, then either builds the mini bar or
	 * reshapes the handle for tutor mode.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.component_view_actionbar, container, false);
		
		mHandler = new Handler();
		mSurfaceViewActivity = (SurfaceViewActivity) getActivity();

		mActionbarSlidingDrawer = view.findViewById(R.id.topPanel);
		mDropdownSlidingDrawer = view.findViewById(R.id.dropdownPanel);
		FrameLayout actionContent = mActionbarSlidingDrawer.findViewById(R.id.panelContent);
		mDropdownContent = view.findViewById(R.id.dropdownContents);
		
		// mActionBarHandle is assigned later in this method; these listeners only run after the
		// view exists, by which time it is set.
		mActionbarSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {				
			public void onDrawerOpened() {
				startCloseCountdown();
				mActionBarHandle.setImageResource(R.drawable.ic_arrow_up);
			}
		});
		
		mActionbarSlidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {				
			public void onDrawerClosed() {
				stopCloseCountdown();
				mActionBarHandle.setImageResource(R.drawable.ic_arrow_down);
			}
		});
				
		mActionBar = new ActionBar();
		
		// The activity is finished before the exit is reported to the interface.
		mActionExit = new ActionBarIcon(R.drawable.ic_menu_exit_view, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
				
				// Report that the user has exited the session.
				if (mSurfaceViewActivity != null && mSurfaceViewActivity.getInterface() != null)
					mSurfaceViewActivity.getInterface().onUserExit();
			}
		});

		mActionBarKeyboard = new KeyboardActionBarIcon();

		mHelpIcon = new ActionBarIcon(R.drawable.ic_menu_help, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mSurfaceViewActivity.showTutorial();
			}
		});
		
		mControlIcon = new ActionBarIcon(R.drawable.ic_menu_control_mode, new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				onIconClicked(mControlIcon);
			}
		});
					
		mActionIcon = new ActionBarIcon(R.drawable.ic_menu_action, new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				onIconClicked(mActionIcon);
			}
		});
		
		mColorIcon = new ActionBarIcon(R.drawable.ic_menu_colors, new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				onIconClicked(mColorIcon);
			}
		});

		mMonitorsIcon = new ActionBarIcon(R.drawable.ic_menu_monitors, new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				onIconClicked(mMonitorsIcon);
			}
		});

		mCursorIcon = new CursorActionBarIcon();

		mActionBar.addActionBarItemLeft(mActionExit);
		// Only the four dropdown icons join mCheckableIcons. Cursor and keyboard manage their own
		// checked state, while help and exit are plain buttons. In tutor mode the bar gets only
		// exit and monitors.
		if(!mTutorMode){
			mActionBar.addActionBarItem(mMonitorsIcon);
			mActionBar.addActionBarItem(mColorIcon);
			mActionBar.addActionBarItem(mActionIcon);
			mActionBar.addActionBarItem(mControlIcon);
			mActionBar.addActionBarItem(mCursorIcon);
			mActionBar.addActionBarItem(mActionBarKeyboard);
			mActionBar.addActionBarItem(mHelpIcon);
			mCheckableIcons.add(mMonitorsIcon);
			mCheckableIcons.add(mColorIcon);
			mCheckableIcons.add(mActionIcon);
			mCheckableIcons.add(mControlIcon);
		} else {
			mActionBar.addActionBarItem(mMonitorsIcon);
			mCheckableIcons.add(mMonitorsIcon);
			mActionBar.showSeperators(false);
		}

		View actionBarView = mActionBar.onCreateView(getActivity(), inflater, null, savedInstanceState);
	
		actionContent.addView(actionBarView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		if (mSurfaceViewActivity != null && mSurfaceViewActivity.getInterface() != null)
			mSurfaceViewActivity.getInterface().styleActionBarPanel(actionBarView);
		
		// setAlpha exists only from API 11 onward, so older devices keep an opaque bar.
		if(!mTutorMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			actionContent.setAlpha(0.8f);
		
		// In tutor mode the control and action dropdowns are not built, so controlAdapter and
		// mControlModes stay null; onSurfaceCreated skips control mode in that mode. The colour
		// dropdown is built in both modes.
		if (!mTutorMode){
			initControlDropdownAndAdapter(inflater);
			initActionDropdownAndAdapter(inflater);
		}
		initColourDropdownAndAdapter(inflater);
		// The monitor dropdown is built in a posted runnable, after this method returns, using
		// whatever mMonitorCount holds by then.
		initMonitorDropdownAndAdapter();

		actionContent.setOnTouchListener(mHideListener);
		mDropdownContent.setOnTouchListener(mHideListener);
		
		if(!mTutorMode){
			createMiniActionBar(inflater, savedInstanceState, view);
		} else {
			view.findViewById(R.id.miniActionBarHandle).setVisibility(View.GONE);
			mActionBar.getView().setBackgroundResource(android.R.color.transparent);
			mActionBarHandle = mActionbarSlidingDrawer.findViewById(R.id.panelHandle);
			// In tutor mode the handle wraps its content
			mActionBarHandle.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			mActionBarHandle.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		
		return view;
	}
	
	/**
	 * Lays out the mini bar with cursor on the left, move in the centre and keyboard on the right,
	 * using the embedded title as a gap. It sizes the handle to mMiniActionBarWidth and installs
	 * the surface touch listener that either drags the bar or hides the panel.
	 */
	private void createMiniActionBar(LayoutInflater inflater, Bundle savedInstanceState, final View surface){
		mActionbarMiniSlidingDrawer = surface.findViewById(R.id.miniTopPanel);
		mMiniActionBarSpacer = surface.findViewById(R.id.spacer);
		
		ViewGroup miniActionContent = surface.findViewById(R.id.miniActionBarContent);
		
		mActionBarHandle = surface.findViewById(R.id.miniActionBarHandle);
		
		
		// Two icon widths plus the action bar space
		int miniActionWidth = (int) getResources().getDimension(R.dimen.actionbar_compat_width);
		int miniActionBarSpace = (int) getResources().getDimension(R.dimen.actionBarSpace);
		// For example, an icon width of 48 px and a space of 100 px give 48 * 2 + 100 = 196 px.
		mMiniActionBarWidth = miniActionWidth * 2 + miniActionBarSpace;

		ActionBar miniActionBar = new ActionBar();
		
		ActionBarIcon miniMoveIcon;

		mMiniCursorIcon = new CursorActionBarIcon();

		mMiniKeyboardIcon = new KeyboardActionBarIcon();

		// Only raises mMoving. Returning false lets the touch go on, and the drag itself is done
		// by the surface listener.
		miniMoveIcon = new ActionBarIcon(R.drawable.ic_menu_move, new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					Log.d(TAG, "ACTION_DOWN");
					mMoving = true;				
				}
				return false;
			}
		});

		miniActionBar.addActionBarItemLeft(mMiniCursorIcon);
		miniActionBar.addActionBarItemCenter(miniMoveIcon);
		miniActionBar.addActionBarItem(mMiniKeyboardIcon);
		miniActionBar.embedTitle();
		
		View view = miniActionBar.onCreateView(getActivity(), inflater, null, savedInstanceState);
		
		// Size the embedded title to the action bar space
		FrameLayout.LayoutParams layoutParams =  new FrameLayout.LayoutParams(miniActionBarSpace, 0);
		miniActionBar.getTitleView().setLayoutParams(layoutParams);
		
		mActionBarHandle.setLayoutParams(new LinearLayout.LayoutParams(mMiniActionBarWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		miniActionContent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				miniActionContent.setAlpha(0.8f);
		
		
		surface.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While dragging, every event except ACTION_UP moves the bar and is consumed, and
				// ACTION_UP ends the drag. When not dragging, any surface touch hides the panel
				// and is not consumed.
				if(mMoving) {
					if(event.getAction() == MotionEvent.ACTION_UP) 
						mMoving = false;
					else {
						// Centres the bar under the finger: with a 1000 px surface, a 200 px bar
						// and x = 950, the spacer is 850 and is clamped to 800 so the bar ends at
						// the right edge; with x = 50 it is clamped to 0 at the left edge.
						int spacerTotal = (int) event.getX() - (mMiniActionBarWidth/2);
						if(spacerTotal > surface.getWidth() - mMiniActionBarWidth)
							spacerTotal = surface.getWidth() - mMiniActionBarWidth;
						if(spacerTotal < 0)
							spacerTotal = 0;
						// The ratio is taken against the fragment view's width, the same width
						// onLayoutFinished multiplies it by.
						mSpacerRatio = ((float)spacerTotal/getView().getWidth());
						// Update the params
				      	android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(spacerTotal, 0);
						mMiniActionBarSpacer.setLayoutParams(params);
					}

					return true;
				} else {
					hidePanel(true);
				}

				return false;
			}
		});
			
		// Toggles between the full bar and the mini bar through the paired animate methods.
		mActionBarHandle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mActionbarSlidingDrawer.isOpened())
					animateActionbarClose();
				else {
					animateActionbarOpen();
				}			

			}
		});		
	}
	
	/**
	 * Each resume starts with the full bar closed and the mini bar open.
	 */
	@Override
	public void onResume(){
		super.onResume();
	
		if(mActionbarMiniSlidingDrawer != null)
			mActionbarMiniSlidingDrawer.open();
		mActionbarSlidingDrawer.close();

		((AbstractSurfaceViewActivityWStateAndKeyboard) getActivity()).addKeyboardListener(mKeyBoardListener);
	}
	
	/**
	 * Posted so it runs after the current layout pass and getView() has its width. Example with
	 * width 1000 and bar width 200: ratio -1 gives (1000 - 200) / 2 = 400. Ratio 0.85 gives 850,
	 * clamped to 800. The spacer is null in tutor mode, so nothing is positioned there.
	 */
	@Override
	protected void onLayoutFinished(Bundle savedInstanceState) {
		super.onLayoutFinished(savedInstanceState);
		
		mHandler.post(new Runnable(){

			@Override
			public void run() {
				int spacerPx;
				Log.d(TAG, "Spacer Ratio: " + mSpacerRatio);
				if(mSpacerRatio == -1)
					spacerPx = (getView().getWidth() - mMiniActionBarWidth)/2;
				else {
					spacerPx = (int) (getView().getWidth() * mSpacerRatio);
					if(spacerPx > (getView().getWidth() - mMiniActionBarWidth))
						spacerPx = getView().getWidth() - mMiniActionBarWidth;
				}
				// Update the params
				if(mMiniActionBarSpacer != null) {
					android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(spacerPx, 0);
					mMiniActionBarSpacer.setLayoutParams(params);
					checkIfExitIconShouldBeDisplayed();
				}
			}
		});
		
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		((AbstractSurfaceViewActivityWStateAndKeyboard) getActivity()).removeKeyboardListener(mKeyBoardListener);
	}

	
	/**
	 * Interrupting the countdown keeps a pending auto-close from posting work once the fragment is
	 * destroyed.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(closeThread != null)
			closeThread.interrupt();	
	}
	
	/**
	 * Posts the whole update to the handler. initMonitorDropdownAndAdapter and
	 * checkIfExitIconShouldBeDisplayed post again, and setSelectedMonitor posts after them.
	 * Because the handler runs posts in order, the selection applies to the new monitorAdapter and
	 * the exit check sees the updated monitors icon visibility. Any failure reading the core
	 * finishes the activity.
	 */
	public void onSurfaceCreated(final CoreView core){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					mMonitorCount = core.getMonitorCount();
					int selectedMonitor = core.getSelectedMonitor();
					int colorDepth = core.getColorDepth();
					int controlMode = core.getControlMode();
					
					Log.d(TAG, "On surface init core reports: " + mMonitorCount + " monitors, " + colorDepth + " color mode, " + controlMode + " control mode, " + selectedMonitor + " is selected monitor.");
					
					initMonitorDropdownAndAdapter();
					checkIfExitIconShouldBeDisplayed();
					setSelectedColorDepth(colorDepth);
					if(!mTutorMode){
						// -1 means no control mode is available, and the selection is left
						// unchanged.
						int defaultControlMode = getDefaultControlMode(core);
						if(defaultControlMode != -1)
							setSelectedControlMode(defaultControlMode);
					}
					setSelectedMonitor(selectedMonitor);
				} catch (Exception e) {
					Log.e(e);
					mSurfaceViewActivity.finish();
				}	
			}
		});
	}

	/**
	 * Always closes an open dropdown drawer. Only when animate is true and the top panel is open
	 * does it also uncheck the icons, hide the dropdown views and swap back to the mini bar.
	 */
	private void hidePanel(boolean animate) {
		if(mDropdownSlidingDrawer.isOpened())
			mDropdownSlidingDrawer.animateClose();
		if(animate && mActionbarSlidingDrawer.isOpened()){
			for(ActionBarIcon icon : mCheckableIcons) {
				icon.getCheckable().setChecked(false);
			}
			for(View view : mDropdownViews){
				view.setVisibility(View.GONE);
			}
			animateActionbarClose();
		}
	}
	
	/**
	 * The full bar and mini bar move in opposite directions, so one is shown when the other
	 * closes.
	 */
	private void animateActionbarClose(){
		mActionbarSlidingDrawer.animateClose();
		if(mActionbarMiniSlidingDrawer != null)
			mActionbarMiniSlidingDrawer.animateOpen();
	}
	
	private void animateActionbarOpen(){
		mActionbarSlidingDrawer.animateOpen();
		if (mActionbarMiniSlidingDrawer != null)
			mActionbarMiniSlidingDrawer.animateClose();
	}
	
	/**
	 * Removes the previous dropdown stored in the icon's tag first, so repeated calls do not pile
	 * up views in mDropdownContent. Rows are numbered 1 to mMonitorCount, and each calls
	 * switchToMonitor with a zero-based index; for example, row 3 selects monitor 2.
	 */
	private void initMonitorDropdownAndAdapter() {	
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					if(mMonitorsIcon.getTag() != null) {
						mDropdownContent.removeView((View) mMonitorsIcon.getTag());
					}
					
					final List <String> monitors = new ArrayList <String> ();
					List <View.OnClickListener> monitorClickListeners = new ArrayList<View.OnClickListener>();

					for (int index = 1; index <= mMonitorCount; index++) {
						String text = String.format(getResources().getString(R.string.monitorS), String.valueOf(index));
						final int monitorIndex = index -1;
						monitors.add(text);
						monitorClickListeners.add(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								hidePanel(true);
								switchToMonitor(monitorIndex);
							}
						});
					}
					
					monitorAdapter = new SelectableListAdapter(monitors.toArray(new String[monitors.size()]), true);
					LinearLayout monitorDropdownView = getDropdownView(LayoutInflater.from(mSurfaceViewActivity), 5, getResources().getString(R.string.showMonitor), monitorAdapter, monitorClickListeners.toArray(new View.OnClickListener[monitors.size()]));
		
					if (mMonitorCount <= 1)
						mMonitorsIcon.setVisibility(View.GONE);
					else
						mMonitorsIcon.setVisibility(View.VISIBLE);
	
					mMonitorsIcon.setTag(monitorDropdownView);
					
				} catch (Exception e) {
					Log.e(e);
				}
			}
		});
	}
	
	/**
	 * The row is selected only after the core accepts the change. If the core throws, the
	 * selection stays as it was.
	 */
	private void switchToMonitor(int index) {
		try {
			mSurfaceViewActivity.getCoreView().setSelectedMonitor(index);
			setSelectedMonitor(index);
		} catch (Exception e) {
			Log.e(e);
		}
	}
	
	/**
	 * Posted so it runs after any rebuild of monitorAdapter that is already queued.
	 */
	public void setSelectedMonitor(final int monitor) {
		if (mMonitorCount > 1) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					monitorAdapter.setSelected(monitor);
					monitorAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Adds rows only for the modes the activity reports as available, in a fixed order. If an
	 * availability check throws, the rows added before it are kept.
	 */
	private void initControlDropdownAndAdapter(LayoutInflater inflater){
		List<String> dropdownItems = new ArrayList<String>();
		mControlModes = new ArrayList<Integer>();
		
		try {
			if(mSurfaceViewActivity.isWatchAvailable()) {
				dropdownItems.add(getResources().getString(R.string.watch));
				mControlModes.add(1);
			}
			if(mSurfaceViewActivity.isShareAvailable()) {
				dropdownItems.add(getResources().getString(R.string.share));
				mControlModes.add(0);
			}
			if(mSurfaceViewActivity.isControlAvailable()) {
				dropdownItems.add(getResources().getString(R.string.control));	
				mControlModes.add(2);
			}
		} catch (CoreMissingException e) {
			Log.e(e);
		}
		
		controlAdapter = new SelectableListAdapter(dropdownItems.toArray(new String[0]), true);
		// Row i sends the mode at i in mControlModes (watch 1, share 0, control 2, as available);
		// setSelectedControlMode maps a mode back to its row the same way.
		LinearLayout control = getDropdownView(inflater, 2, getResources().getString(R.string.controlMode), controlAdapter, new View.OnClickListener[]{
				new View.OnClickListener() {
			        @Override
			        public void onClick(View view) {
						hidePanel(true);
						switchControlMode(mControlModes.get(0));
			        }
		        },
		        new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	hidePanel(true);
			            switchControlMode(mControlModes.get(1));
		            }
		        }, 
		        new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	hidePanel(true);
			            switchControlMode(mControlModes.get(2));
		            }
		        }
		}
		);
		
		mControlIcon.setTag(control);
	}
	
	/**
	 * Unlike switchToMonitor, the row is marked selected even when the core call fails.
	 */
	private void switchControlMode(int mode){
		try {
			mSurfaceViewActivity.getCoreView().setControlMode(mode);
		} catch (Exception e) {
			Log.e(e);
		}
		setSelectedControlMode(mode);
	}
	
	/**
	 * With control available, the core's mode is returned as it is. With share as the best option,
	 * control (2) is mapped to share (0); for example, a core mode of 2 gives 0. With only watch
	 * available, 1 is returned, and with none, -1.
	 */
	private int getDefaultControlMode(CoreView core) throws CoreMissingException{
        int mode = core.getControlMode();
        
        if(mSurfaceViewActivity.isControlAvailable())
        	return mode;
        if(mSurfaceViewActivity.isShareAvailable())
        	return mode == 2 ? 0 : mode;
        if(mSurfaceViewActivity.isWatchAvailable())
        	return 1;
        return -1;
	}
	
	/**
	 * Adapter rows hold the available modes in the order watch, share, control, so with watch
	 * unavailable mode 0 (share) is row 0. A mode with no row leaves the selection unchanged.
	 */
	private void setSelectedControlMode(final int mode) {
			if(mControlModes.contains(mode))
				controlAdapter.setSelected(mControlModes.indexOf(mode));
			controlAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Rows for two, sixteen, 256 and unlimited colours send depths 1, 2, 3 and 0 respectively.
	 */
	private void initColourDropdownAndAdapter(LayoutInflater inflater) {
		colorAdapter = new SelectableListAdapter(new String[] {
			getResources().getString(R.string.twoColours),
			getResources().getString(R.string.sixteenColours),
			getResources().getString(R.string.twoHundredAndFiftySixColours),
			getResources().getString(R.string.unlimited)
		}, true);
		
		
		LinearLayout colour = getDropdownView(inflater, mTutorMode ? 0 : 4, getResources().getString(R.string.colours), colorAdapter, new View.OnClickListener[]{
					new View.OnClickListener() {
				        @Override
				        public void onClick(View view) {
							hidePanel(true);
							switchColorDepth(1);
				        }
			        },
			        new View.OnClickListener() {
			            @Override
			            public void onClick(View view) {
			            	hidePanel(true);
				            switchColorDepth(2);
			            }
			        }, 
			        new View.OnClickListener() {
			            @Override
			            public void onClick(View view) {
			            	hidePanel(true);
				            switchColorDepth(3);
			            }
			        },
			        new View.OnClickListener() {
			            @Override
			            public void onClick(View view) {
			            	hidePanel(true);
				            switchColorDepth(0);
			            }
			        }
			});
		
		mColorIcon.setTag(colour);
	}
	
	private void switchColorDepth(int depth) {
		try {
			mSurfaceViewActivity.getCoreView().setColorDepth(depth);
		} catch (Exception e) {
			Log.e(e);
		}
		setSelectedColorDepth(depth);
	}
	
	/**
	 * The inverse of the row-to-depth mapping in initColourDropdownAndAdapter. A depth outside 0
	 * to 3 leaves the selection unchanged, but the list is still refreshed.
	 */
	private void setSelectedColorDepth(int depth) {			
		if(depth == 1)
			colorAdapter.setSelected(0);
		else if(depth == 2)
			colorAdapter.setSelected(1);
		else if(depth == 3)
			colorAdapter.setSelected(2);
		else if (depth == 0)
			colorAdapter.setSelected(3);
		colorAdapter.notifyDataSetChanged();
	}

	/**
	 * When the activity came from FROM_URL, the rows are Ctrl-Alt-Delete and feedback; otherwise
	 * they are Ctrl-Alt-Delete, message and chat. Texts and actions are matched by index.
	 */
	private void initActionDropdownAndAdapter(LayoutInflater inflater) {
		String [] texts;
		View.OnClickListener [] actions;

		if (mSurfaceViewActivity.getFromMode() == SurfaceViewActivity.FROM_URL) {
			texts = new String[]{
					getResources().getString(R.string.sendCtrlAltDelete),
					getResources().getString(R.string.sendFeedback)
			};

			actions = new View.OnClickListener[] { mCtrlAltDelAction,
					mSendFeedbackAction
			};
		} else {
			texts = new String[]{
					getResources().getString(R.string.sendCtrlAltDelete),
					getResources().getString(R.string.message),
					getResources().getString(R.string.chat)
			};

			actions = new View.OnClickListener[] { mCtrlAltDelAction,
					mSendMessageAction,
					mStartChatAction
			};
		}

		SelectableListAdapter actionAdapter = new SelectableListAdapter(texts, false);
		LinearLayout actionDropdown = getDropdownView(inflater,
				3, getResources().getString(R.string.actions),
				actionAdapter, actions		);
		mActionIcon.setTag(actionDropdown);
	}
	
	/**
	 * If either the core or the core view is missing, the activity is finished.
	 */
	private void sendCtrlAltDel() {
		try {
			mSurfaceViewActivity.getCoreView().sendCtrlAltDelete(mSurfaceViewActivity.getSessionId());
		} catch (CoreMissingException e) {
			Log.e(TAG, "Exception on single tap - finishing", e);
			getActivity().finish();
		} catch (CoreViewMissingException e) {
			Log.e(e);
			getActivity().finish();
		}		
	}
	
	/**
	 * Passes the interface the touch-forwarding listener, the action bar height and the activity's
	 * mPreviousHeight.
	 */
	private void sendMessage(){
		mSurfaceViewActivity.getInterface().onSendMessage(mSurfaceViewActivity, mSurfaceViewActivity.getSessionId(), mOnTouchListener, 
				getResources().getDimensionPixelSize(R.dimen.actionbar_compat_height), mSurfaceViewActivity.mPreviousHeight);				

	}
	
	private void startChat(){
		mSurfaceViewActivity.getInterface().onShowChat(mSurfaceViewActivity, mSurfaceViewActivity.getSessionId(), mOnTouchListener, 
				getResources().getDimensionPixelSize(R.dimen.actionbar_compat_height), mSurfaceViewActivity.mPreviousHeight);				
	}
	
	private void sendFeedback(){
		mSurfaceViewActivity.getInterface().onSendFeedback(mSurfaceViewActivity, mOnTouchListener, 
				getResources().getDimensionPixelSize(R.dimen.actionbar_compat_height), mSurfaceViewActivity.mPreviousHeight);		
	}
	
	/**
	 * Hides the exit icon when the bar is narrower than the icon widths plus two title margins.
	 * Example: with 48 px icons, 16 px margins and monitors visible (8 icons), the threshold is
	 * 384 + 32 = 416, so a 400 px bar hides exit. The check is posted so it runs after any
	 * visibility change already queued.
	 */
	private void checkIfExitIconShouldBeDisplayed(){
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				
				int iconCount = DEFAULT_ACTION_BAR_ICON_COUNT;
				// If monitor icon is visible increase the number of icons
				if(mMonitorsIcon.getView().getVisibility() == View.VISIBLE)
					iconCount++;
				
				// Calculated here as a somewhat "fudged" way of displaying the 
				// exit icon based on the actions bars current width
				if(mActionBar.getView().getWidth() < (getResources().getDimension(R.dimen.actionbar_compat_width) * iconCount) + (getResources().getDimension(R.dimen.actionbar_compat_embedded_title_margin) * ACTIONBAR_EMBEDDED_TITLE_MARGIN_COUNT)){
					if(mActionExit != null)
						mActionExit.setVisibility(View.GONE);
					
				} else {
					if(mActionExit != null)
						mActionExit.setVisibility(View.VISIBLE);
					
				}

			}
		});

	}
	
	/**
	 * Every dropdown built here stays a child of mDropdownContent until it is removed, and
	 * onIconClicked shows or hides it by visibility.
	 */
	protected LinearLayout getDropdownView(LayoutInflater inflater, int position, String title, SelectableListAdapter adapter, 
			View.OnClickListener [] actions) {
		LinearLayout dropdown = ActivityUtils.getDropdownView(getActivity(), inflater, position, title, adapter, actions);
		mDropdownContent.addView(dropdown);
		return dropdown;
	}

	/**
	 * Restarts the countdown and toggles the clicked icon. Every other icon is unchecked and its
	 * dropdown made INVISIBLE. The drawer opens only when the clicked icon became checked and has
	 * a dropdown; in any other case an open drawer is closed.
	 */
	private void onIconClicked(ActionBarIcon icon) {
		startCloseCountdown();
		boolean open = false;
		for(ActionBarIcon item : mCheckableIcons) {
			if(item == icon) {
				if(item.getCheckable().isChecked())
					item.getCheckable().setChecked(false);
				else {
					item.getCheckable().setChecked(true);
					if(item.getTag() != null) {
						((View) item.getTag()).setVisibility(View.VISIBLE);
						open = true;
					}
				}
			} else {
				item.getCheckable().setChecked(false);
				if(item.getTag() != null)
					((View) item.getTag()).setVisibility(View.INVISIBLE);
			}			
		}
		if(open && !mDropdownSlidingDrawer.isOpened())
			mDropdownSlidingDrawer.animateOpen();
		else if(!open && mDropdownSlidingDrawer.isOpened())
			mDropdownSlidingDrawer.animateClose();
	}
	
	/**
	 * The full-bar and mini-bar cursor icons share this logic: it reads mCursorIcon's state and
	 * sets both icons, so the two stay in step whichever one is tapped.
	 */
	private class CursorActionBarIcon extends ActionBarIcon{

		CursorActionBarIcon(){
			super(R.drawable.ic_menu_cursor, new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					boolean isCursor = !mCursorIcon.getCheckable().isChecked();
					mMiniCursorIcon.getCheckable().setChecked(isCursor);
					mCursorIcon.getCheckable().setChecked(isCursor);
					
					mSurfaceViewActivity.setCursorMode(isCursor);

				}
			});
		}
	}
	
	/**
	 * When the keyboard is showing, it first hides it from the overlay's focused view if there is
	 * an overlay, falling back to a plain hide if that throws, and then always calls the
	 * activity's hideKeyboard.
	 */
	private class KeyboardActionBarIcon extends ActionBarIcon{

		KeyboardActionBarIcon(){
			super(R.drawable.ic_menu_keyboard, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startCloseCountdown();
					if(mSurfaceViewActivity.isKeyboardShowing()) {
						if (mSurfaceViewActivity.getInterface().getOverlay() != null) {
							try {
								ActivityUtils.hideKeyboard(mSurfaceViewActivity, mSurfaceViewActivity.getInterface().getOverlay().getFocus());
							} catch (Exception e) {
								ActivityUtils.hideKeyboard(mSurfaceViewActivity);
								Log.e(e);
							}
						}
						mSurfaceViewActivity.hideKeyboard();
					} else {
						try {
							mSurfaceViewActivity.showKeyboard();
						} catch (CoreMissingException e) {
							Log.e(e);
						}
					}
				}
			});
		}
	}

	/**
	 * Interrupts the previous countdown, then starts a thread that sleeps 10 s. On the main thread
	 * it then closes the bar if it is visible and open, and calls hidePanel. If interrupted during
	 * the sleep, the resulting InterruptedException is logged and nothing closes.
	 */
	public void startCloseCountdown(){
		if(closeThread != null)
			closeThread.interrupt();
		
		if(mActionbarSlidingDrawer == null)
			return;
		
		closeThread = new Thread() {
			private volatile boolean mInterrupted = false;
			@Override
			public void run() {
				try {
					Thread.sleep(10000);
					if(mInterrupted)
						return;
					// This visibility and open-state check runs on the countdown thread, not the
					// main thread.
					if(mActionbarSlidingDrawer.getVisibility() == View.VISIBLE && mActionbarSlidingDrawer.isOpened()){
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								animateActionbarClose();
							}
						});
					}
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							hidePanel(true);
							
						}
					});
				} catch (InterruptedException e) {
					Log.e(e);
				}
			}

			@Override
			public void interrupt() {
				super.interrupt();
				mInterrupted = true;
			}
		};
		closeThread.start();
	}
	
	/**
	 * closeThread is not cleared, so later interrupts reach a thread that has already finished.
	 */
	public void stopCloseCountdown(){
		if (closeThread != null)
			closeThread.interrupt();
	}

	/**
	 * Takes effect only if called before onCreateView builds the bar.
	 */
	public void setTutorOptions(boolean tutorOptions){
		mTutorMode = tutorOptions;		
	}
}
