/*
 * Builds the tutor action bar. Lock, unlock and blank icons sit at the left; info and help request
 * icons sit at the right, plus help when a help URL is given. Icons are trimmed until the bar fits
 * the screen width, and each icon triggers an action on client sessions or opens a content
 * fragment. The selection comes from a TutorActionBarAdapter, either handed over by the list
 * through onUpdateFromList or obtained from saved state, and it decides which client tokens the
 * lock, unlock and info icons act on. Selection and connection changes go to overridable hook
 * methods. On resume, the room-wide lock and blank flags from NativeService restore the icon
 * states. A session listener registered between onResume and onPause keeps the help request badge
 * current.
 */
package com.zalmetix.school.tutor.fragment.actionbar;

import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.ClientSession;
import com.zalmetix.decatur.object.CoreGroup;
import com.zalmetix.decatur.object.HelpRequestList;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.common.util.ActivityUtils;
import com.zalmetix.library.view.SlidingDrawer;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.activity.NavigationActivity;
import com.zalmetix.school.tutor.adapter.TutorActionBarAdapter;
import com.zalmetix.school.tutor.adapter.clients.StudentAdapter;
import com.zalmetix.school.tutor.fragment.TutorFragment;
import com.zalmetix.school.tutor.fragment.WebContainerFragment;
import com.zalmetix.school.tutor.fragment.helprequest.HelpRequestResultsFragment;
import com.zalmetix.school.tutor.fragment.info.StudentInfoFragment;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.utils.BundleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that draws the action bar with the lock, unlock, blank, info, help and help request icons.
 */
public class ActionBarFragment extends TutorFragment implements SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener{
    
    /**
     * Stored as the blank icon's tag by refreshBlankStatus to record which of the two states the
     * icon shows.
     */
    private static final int BLANK_SOME_STUDENTS_UNBLANKED = 0;
    private static final int BLANK_ALL_STUDENTS_BLANKED = 1;

    protected ActionBarIconLarge  mInfoIcon;
    protected ActionBarIconLarge  mHelpIcon;
    protected ActionBarIconLarge  mHelpRequests;
    protected ActionBarIconLarge  mBlankIcon;
    protected ActionBarIconLarge  mLockIcon;
    protected ActionBarIconLarge  mUnlockIcon;
    
    private TutorActionBarAdapter mAdapter;
    /**
     * Totals from the last onClientSelectionUpdated pass over the target clients; both are reset
     * to zero at the start of each pass.
     */
    protected int                 mConnectedCount  = 0;
    protected int                 mWatchableCount  = 0;

    public TutorActionBarAdapter getAdapter() {
        return mAdapter;
    }
    
    public void setAdapter(TutorActionBarAdapter adapter) {
        this.mAdapter = adapter;
    }
    
    /**
     * A plain cast, so it throws ClassCastException if the host activity is not a
     * NavigationActivity.
     */
    public NavigationActivity getActionBarContainer() {
        return (NavigationActivity) getActivity();
    }
    
    public String getActionBar() {
        return null;
    }

    /**
     * Returns null here, so the help icon is not attached; a subclass returning a URL gets it
     * added in onAttachActionBarIcons.
     */
    public String getHelpUrl() {
        return null;
    }

    /**
     * Packs the help URL into a bundle for WebContainerFragment, which prefixes it with the
     * country code before loading.
     */
    View.OnClickListener onHelpListener = new View.OnClickListener(){
        public void onClick(View view) {
            Bundle bundle = BundleUtils.getBundleFromString(getHelpUrl());
            getTutorActivity().setContentFragment(WebContainerFragment.class.getCanonicalName(), bundle);
        }
    };

    /**
     * Does nothing when no clients are targeted; otherwise passes the target tokens as an int
     * array to StudentInfoFragment.
     */
    View.OnClickListener onInfoListener = new View.OnClickListener(){
        public void onClick(View view){
            List<Integer> targetClients = getTargetClients();
            if (targetClients.size() == 0) return;
            Bundle bundle = new Bundle();
            BundleUtils.addIntArrayToBundle(bundle, getListAsArray(targetClients));
            getTutorActivity().setContentFragment(StudentInfoFragment.class.getCanonicalName(), bundle);
        }
    }; 
    
    /**
     * Opens the help request results with an empty bundle, whatever the current selection.
     */
    View.OnClickListener onHelpRequestListener = new View.OnClickListener(){
        public void onClick(View view) {
            getTutorActivity().setContentFragment(HelpRequestResultsFragment.class.getCanonicalName(), new Bundle());
        }
        
    };
    ClientSession.AdapterListenable helpRequestListener = new ClientSession.AdapterListenable() {
        
        @Override
        public void onUpdated(int event) {
            // Only event codes 6, 8 and 0 refresh the badge; all other session events are ignored.
            if (event == 6 ||
                event == 8 ||
                event == 0){
                onUpdateHelpRequestIcon();
            }
        }
    };

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	ActionBar actionBar = new ActionBar();
    	actionBar.showSeperators(false);
    	
    	// Icons must be created before they are attached, and both steps must run before the width
    	// check, which counts attached items.
    	onCreateActionBarIcons();
    	onAttachActionBarIcons(actionBar);
    	
    	Point screenSize = ActivityUtils.getScreenSize(getActivity());

    	boolean isLandscape = ActivityUtils.isLandscape(getActivity());
    	if (isLandscape){
    		// In landscape the left menu takes part of the width, e.g. a 1280 wide screen with a
    		// 320 wide menu leaves 960 for the bar.
    		screenSize.x -= getResources().getDimension(R.dimen.left_menu_width);
    	}

    	// Drops icons until the total fits: first from the start of the right-hand list, then from
    	// the end of the left-hand list. Centre and right-snap items are never removed, so the
    	// loop stops once both lists are empty even if the bar is still too wide. E.g. with 80
    	// wide icons and a 400 wide screen, six icons (480) lose the first right-hand one and
    	// reach 400, which fits.
    	while (areThereTooManyActionBarIcons(actionBar,screenSize.x)){	
    		if (actionBar.mActionBarItemsAtRight.size() > 0){
    			actionBar.mActionBarItemsAtRight.remove(0);
    			continue;
    		}else if (actionBar.mActionBarItemsAtLeft.size() > 0){
    			actionBar.mActionBarItemsAtLeft.remove(actionBar.mActionBarItemsAtLeft.size()-1);
    			continue;
    		}else{
    			break;
    		}
    	
        }

		View view  = actionBar.onCreateView(getActivity(), inflater, container, savedInstanceState);
        
        try {
            // If the service is gone the activity is finished and the bare view is returned,
            // skipping the remaining setup. A view made again as an overlay closes keeps the
            // adapter the list gave it.
            if (mAdapter == null)
                this.setAdapter(BundleUtils.getEmptyAdapterFromBundle(savedInstanceState, mHandler, getActivity()));
        } catch (NativeService.ServiceMissingException e) {
            Log.e(e);
            getActivity().finish();
            return view;
        }

        // A true boolean in the arguments starts the help request icon checked, but only when
        // mHelpRequests is drawn.
        if (BundleUtils.getBooleanFromBundle(getArguments()) && mHelpRequests.isDrawn()){
            mHelpRequests.getCheckable().setChecked(true);
        }
        
        if (mBlankIcon.isDrawn())
            mBlankIcon.getView().findViewById(R.id.seperatorRight).setVisibility(View.VISIBLE);
  
        // Giving the root an empty click listener makes the bar consume its own taps rather than
        // passing them to the views beneath.
        view.setOnClickListener(/*swallow*/new View.OnClickListener(){
			@Override
			public void onClick(View clickedView) {}
        });
        
        return view;
    }
    
    /**
     * Width is icon count times one fixed icon width across all four lists; the float product is
     * truncated before comparing, e.g. 5 icons at 64 give 320, which exceeds a 300 wide screen.
     */
    private boolean areThereTooManyActionBarIcons(ActionBar actionBar, int screenWidth) {
    	int totalIcons = actionBar.mActionBarItemsAtRight.size() + actionBar.mActionBarItemsAtRightSnap.size() + actionBar.mActionBarItemsAtLeft.size() + actionBar.mActionbarItemsAtCenter.size();
    	float totalWidth = getResources().getDimension(R.dimen.actionbar_compat_icon_width) * totalIcons;
    	return ((int)totalWidth) > screenWidth;
	}

	/**
	 * Lock and unlock act on the adapter's target tokens when it is a StudentAdapter, otherwise on
	 * every client in the all-group. The room-wide lock flag and the lock icon's check change only
	 * when everything was targeted, i.e. no tokens are selected and the group token is -2, or
	 * there is no student adapter.
	 */
	protected void onCreateActionBarIcons(){
    	mLockIcon   = new ActionBarIconLarge(R.drawable.ic_lock_lock, getResources().getString(R.string.lockAll), new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
            	
            	List<Integer> targetTokens;
            	boolean selectedAll = false;
            	try {
            		if (mAdapter != null && mAdapter instanceof StudentAdapter){
            			if (mAdapter.getSelectedTokens().size() == 0 && mAdapter.getGroup().getToken() == -2){
            				selectedAll = true;
            			}
						targetTokens = mAdapter.getTargetTokens();
						
						
            		}else{
            			CoreGroup g = CoreGroup.getAllGroup(NativeService.getInstance());
            			selectedAll = true;
						targetTokens = g.getClientTokenListDuplicate();
            		}
					
	                // Each token gets a new Client, and clients with no session are skipped.
	                for (int token : targetTokens){
	                    Client c = new Client(NativeService.getInstance(), token); 
	                    if (c.getSession() != null){
	                        c.getSession().lock();
	                    }
	                }
	                
	                if (selectedAll){
	                	mLockIcon.getCheckable().setChecked(true);
	                	NativeService.getRoom().setLockAll(true);
	                }
	                
					// Notifies the list of the change, then re-renders the bar for the current
					// selection.
					callOnUpdateToList();
					onSelectionUpdated();
				} catch (NativeService.ServiceMissingException e) {
					Log.e(e);
				}
            }
        });
    	mUnlockIcon = new ActionBarIconLarge(R.drawable.ic_lock_unlock, getResources().getString(R.string.unlockAll), new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	
            	List<Integer> targetTokens;
            	boolean selectedAll = false;
            	try {
            		if (mAdapter != null && mAdapter instanceof StudentAdapter){
            			if (mAdapter.getSelectedTokens().size() == 0 && mAdapter.getGroup().getToken() == -2){
            				selectedAll = true;
            			}
            			targetTokens = mAdapter.getTargetTokens();
            		}else{
            			CoreGroup g = CoreGroup.getAllGroup(NativeService.getInstance());
            			selectedAll = true;
            			targetTokens = g.getClientTokenListDuplicate();
            		}
            		for (int token : targetTokens){
            			Client c = new Client(NativeService.getInstance(), token); 
            			if (c.getSession() != null){
            				c.getSession().unlock();
            			}
            		}

            		if (selectedAll){
            			// Unlocking everything unchecks the lock icon, whose checked state mirrors
            			// the room-wide lock flag.
            			mLockIcon.getCheckable().setChecked(false);
            			NativeService.getRoom().setLockAll(false);
            		}

					callOnUpdateToList();
					onSelectionUpdated();
				} catch (NativeService.ServiceMissingException e) {
					Log.e(e);
				}
            }
        });
    		
    	
    	// Blank toggles on the room's blank-all flag and always acts on every student in the
    	// student list, ignoring the selection. Blanking unlocks each session first, clears the
    	// lock-all flag, and fades out and disables the drawn lock and unlock icons. Unblanking
    	// restores them to full opacity, enabled and unchecked.
    	mBlankIcon = new ActionBarIconLarge(R.drawable.ic_blank_blank, getResources().getString(R.string.blankAll), new View.OnClickListener(){
    		@Override
            public void onClick(View view) {
    			
    			try {
                    if (!NativeService.getRoom().isBlankAll()){
                        
                        for(int i=0;i < NativeService.getStudentList().getCount();i++){
                            Client c = new Client(NativeService.getInstance(), NativeService.getStudentList().getTokenAtIndex(i));
                            if (c.getSession() != null){
                                c.getSession().unlock();
                                c.getSession().blank();
                            }
                        }
                        
                        NativeService.getRoom().setBlankAll(true);
                        NativeService.getRoom().setLockAll(false);
                        
                        
                        if (mLockIcon.isDrawn()){
                            mLockIcon.getCheckable().setChecked(false);
                            mLockIcon.getView().setAlpha(0.2f);
                            mLockIcon.getView().setEnabled(false);
                        }
                        
                        if (mUnlockIcon.isDrawn()){
                            mUnlockIcon.getView().setAlpha(0.2f);
                            mUnlockIcon.getView().setEnabled(false);
                        }
                        
                        
                    }else{
                        
                        for(int i=0;i < NativeService.getStudentList().getCount();i++){
                            Client c = new Client(NativeService.getInstance(), NativeService.getStudentList().getTokenAtIndex(i));
                            if (c.getSession() != null){
                                c.getSession().unblank();
                            }
                        }
                        NativeService.getRoom().setBlankAll(false);
                        
                        if (mLockIcon.isDrawn()){
                            mLockIcon.getCheckable().setChecked(false);
                            mLockIcon.getView().setAlpha(1.0f);
                            mLockIcon.getView().setEnabled(true);
                        }
                        if (mUnlockIcon.isDrawn()){
                            mUnlockIcon.getView().setAlpha(1.0f);
                            mUnlockIcon.getView().setEnabled(true);
                        }
                        
                    }
                    
                    callOnUpdateToList();
                    onSelectionUpdated();
                    
                    // Runs after the flag is set, so the icon image and label reflect the new
                    // state.
                    refreshBlankStatus();
                } catch (NativeService.ServiceMissingException e) {
                    Log.e(e);
                }
            }
        });
    	 
    
    	
    	
    	mInfoIcon  = new ActionBarIconLarge(R.drawable.ic_student_info, getResources().getString(R.string.info), onInfoListener);
    	mHelpRequests = new ActionBarIconLarge(R.drawable.ic_helprequest, getResources().getString(R.string.helpRequests), onHelpRequestListener);
        mHelpIcon  = new ActionBarIconLarge(R.drawable.ic_help, getResources().getString(R.string.help), onHelpListener);
 
    }
  
    protected void onAttachActionBarIcons(ActionBar actionBar){
    	actionBar.addActionBarItemLeft(mLockIcon);
	    actionBar.addActionBarItemLeft(mUnlockIcon);
	    actionBar.addActionBarItemLeft(mBlankIcon);

        if (getHelpUrl() != null){
            
            actionBar.addActionBarItem(mHelpIcon);
        }
        actionBar.addActionBarItem(mInfoIcon);
        actionBar.addActionBarItem(mHelpRequests);
    }
    
  	@Override
    public void onDrawerOpened() {
         
    }
    
    @Override
    public void onDrawerClosed() {
    }
    
    
    /**
     * Reads the count on the calling thread and posts the badge change to mHandler. E.g. a count
     * of 3 shows a visible badge reading "3", and 0 hides the badge.
     */
    public void onUpdateHelpRequestIcon(){
        if (!mHelpRequests.isDrawn()) return;
        try {
            final int helpRequestCount = HelpRequestList.getInstance().getCount();
            mHandler.post(new Runnable(){
                @Override
                public void run() {
                    if (helpRequestCount > 0){
                        mHelpRequests.getBadge().setVisibility(View.VISIBLE);
                        mHelpRequests.getBadge().setText(Integer.toString(helpRequestCount));
                    }else{
                        mHelpRequests.getBadge().setVisibility(View.GONE);
                    }
                }
            });
        } catch (CoreMissingException e) {
            Log.e(e);
        }
    }
    

    @Override
    public void onResume() {
        super.onResume();
        onUpdateHelpRequestIcon();
        // Registered here and removed in onPause, so badge updates arrive only while the fragment
        // is resumed.
        ClientSession.addAdapterListener(helpRequestListener);
        
        try {
            // Blank-all takes precedence: while it is set, lock and unlock stay faded and
            // disabled. Otherwise they are re-enabled, and the lock icon's check follows the room
            // lock flag.
            if (NativeService.getRoom() != null && NativeService.getRoom().isBlankAll()){
                if (mLockIcon.isDrawn()){
                    mLockIcon.getView().setAlpha(0.2f);
                    mLockIcon.getView().setEnabled(false);
                }
                
                if (mUnlockIcon.isDrawn()){
                    mUnlockIcon.getView().setAlpha(0.2f);
                    mUnlockIcon.getView().setEnabled(false);
                }
                
            }else{
                if (mLockIcon.isDrawn()){
                    mLockIcon.getView().setAlpha(1.0f);
                    mLockIcon.getView().setEnabled(true);
                    mLockIcon.getCheckable().setChecked(NativeService.getRoom().isLockAll());
                }
                
                if (mUnlockIcon.isDrawn()){
                    mUnlockIcon.getView().setAlpha(1.0f);
                    mUnlockIcon.getView().setEnabled(true);
                }
    
            }
        } catch (NativeService.ServiceMissingException e) {
            Log.e(e);
            // Without the service, the selection and blank-status refreshes are skipped.
            return;
        }
        
        onSelectionUpdated();
        
        try {
            refreshBlankStatus();
        } catch (NativeService.ServiceMissingException e) {
            Log.e(e);
        }
    }

  
    
    @Override
    public void onPause() {
        super.onPause();
        ClientSession.removeAdapterListener(helpRequestListener);
    }
    
    /**
     * Called when the list has updated its selection; adopts the given adapter
     * and refreshes the action bar to match it.
     */

    @Override
    public void onUpdateFromList(TutorActionBarAdapter adapter) {
        // A null adapter is ignored, and the current adapter is kept.
        if (adapter == null) return;
        this.setAdapter(adapter);
        onSelectionUpdated();
        
        if (mAdapter instanceof StudentAdapter){
            try {
                // Connection and watch counts are only recomputed when the selection comes from a
                // StudentAdapter.
                onClientSelectionUpdated(getTargetClients());
            } catch (NativeService.ServiceMissingException e) {
                Log.e(e);
            }
        }
    }
    
    
    /**
     * Without a student adapter, every client in the all-group is a target. If the service is
     * missing, an empty list results, which the info icon treats as nothing to do.
     */
    public List<Integer> getTargetClients() {
       if (mAdapter == null || !(mAdapter instanceof StudentAdapter)){
           // No student selection, so target every client
           
           try{
               CoreGroup group = CoreGroup.getAllGroup(NativeService.getInstance());
               return group.getClientTokenListDuplicate();
           } catch (NativeService.ServiceMissingException e) {
               Log.e(e);
               return new ArrayList<Integer>();
           }
       }else{
            return mAdapter.getTargetTokens();
       }
    }
    
    /**
     * Keeps only targets whose session is connected, in their original order; on
     * CoreMissingException the tokens gathered so far are returned.
     */
    public List<Integer> getTargetConnectedClients(){
    	List<Integer> tokenList = new ArrayList<Integer>();
    	
    	 List<Integer> targetTokenList = getTargetClients();
    	 try{
	    	 for (int token : targetTokenList){
	    		 Client client = new Client(NativeService.getInstance(), token);
	    		 if (client.isSessionConnected()){
	    			 tokenList.add(token);
	    		 }
	    	 }
    	 }catch (CoreMissingException e) {
			Log.e(e);
		}
    	 
    	 return tokenList;
    }
    
    
    /**
     * Unboxes into a primitive array of the same length, e.g. [3, 7] becomes {3, 7}; a failure is
     * logged and leaves the remaining slots at zero.
     */
    public static int[] getListAsArray(List<Integer> tokens){
        int[] finalTokensArray = new int[tokens.size()];
        
        try{
            for (int i=0;i < tokens.size(); i++){
                finalTokensArray[i] = tokens.get(i);
            }
        }catch (Exception e) {
            Log.e(e);
        }
        
        return finalTokensArray;
    }
    
    /**
     * Stores the adapter's selected group and tokens in the state bundle, which onCreateView
     * passes to BundleUtils when no adapter is set.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (mAdapter == null){
            Log.e("ActionBar", "How did this become null");
        }else{
            BundleUtils.addSelectedGroupToBundle(out, mAdapter);
            BundleUtils.addSelectedTokensToBundle(out, mAdapter.getSelectedTokens());
        }
    }
    
    /**
     * This method is called when the selected items on the action bar changes (i.e. due to a selected change)
     * 
     * Render different types of selection state:
     * <br/> 1) If no items are selected (ie nothing is selected)
     * <br/> 2) When only one item is selected (ie a single student)
     * <br/> 3) When multiple items are selected (ie more than one client)
     */
    protected void onSelectionUpdated(){
        // Dispatches on selection size: zero, exactly one, or two and more.
        List<Integer> selectedTokens = mAdapter.getSelectedTokens();
        if (selectedTokens.size() == 0){
            onNoItemSelected();
        }else if (selectedTokens.size() == 1){
            onSingleItemSelected();
        }else{
            onMultipleItemsSelected();
        }
    }
    
    /** Called when no item is selected */

    protected void onNoItemSelected()       {  
    	
    }
    /** Called when a single item is selected */
    protected void onSingleItemSelected()   {}
    /** Called when multiple items are selected*/
    protected void onMultipleItemsSelected(){}
    /** Called when no items are connected */
    protected void onNoConnectClients()     {}
    /** Called when one item is connected */
    protected void onSingleConnectClients() {}
    /** Called when exactly one item has watch available */
    protected void onWatchAvailable()       {}
    /**
     * Called when the number of watch-available clients is anything other than one.
     */
    protected void onWatchUnavailable()     {}
    /** Called when more than one client is connected */
    protected void onMultipleConnectClients(){}

    /**
     * Counts only clients that have a session, and each client counts toward both totals
     * independently. E.g. with three tokens (one with no session, one connected and watchable, one
     * connected only), connected is 2 and watchable is 1, so onMultipleConnectClients and
     * onWatchAvailable run. After a CoreMissingException the hooks still run on the partial
     * counts.
     */
    protected void onClientSelectionUpdated(List<Integer> clientTokens) throws NativeService.ServiceMissingException {
        mConnectedCount = 0;
        mWatchableCount = 0;
        try{
            for (int token :clientTokens){
            	Client client = new Client(NativeService.getInstance(), token);
            	ClientSession session = client.getSession();
            	if (session == null) continue;
                if (session.isSessionConnected()){
                    mConnectedCount++;
                }
                if (session.isWatchAvailable()){
                    mWatchableCount++;
                }
            }
        }catch (CoreMissingException e) {
            Log.e(e);
        }
        
        if (mConnectedCount == 0){
            onNoConnectClients();
        }else if (mConnectedCount == 1){
            onSingleConnectClients();
        }else{
            onMultipleConnectClients();
        }
        if (mWatchableCount == 1){
            onWatchAvailable();
        }else{
            onWatchUnavailable();
        }
    }
    
    /**
     * Only the blank-all flag is read: when it is set the icon offers unblank, otherwise blank,
     * and the tag records which.
     */
    private void refreshBlankStatus() throws NativeService.ServiceMissingException, Resources.NotFoundException {
        if (!mBlankIcon.isDrawn()) return;
        
        int updateTo = NativeService.getRoom().isBlankAll() ? BLANK_ALL_STUDENTS_BLANKED : BLANK_SOME_STUDENTS_UNBLANKED;
        
        
        if (updateTo  == BLANK_ALL_STUDENTS_BLANKED){
            mBlankIcon.setTag(BLANK_ALL_STUDENTS_BLANKED);
            mBlankIcon.getImageView().setImageResource(R.drawable.ic_blank_unblank);
            mBlankIcon.setText(getActivity().getResources().getString(R.string.unblankAll));
        }else{
            mBlankIcon.setTag(BLANK_SOME_STUDENTS_UNBLANKED);
            mBlankIcon.getImageView().setImageResource(R.drawable.ic_blank_blank);
            mBlankIcon.setText(getActivity().getResources().getString(R.string.blankAll));
            
        }
    }
}
