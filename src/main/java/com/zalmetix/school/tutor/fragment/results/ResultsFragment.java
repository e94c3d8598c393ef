/*
 * Shows the tutor's students as a grid in one of three layouts (details, icon or zoomable
 * thumbnail), with a row of group tabs above that filters which students appear. onCreateView
 * loads the student list, builds the tab adapter and then the student adapter, and restores
 * selection and group from saved state. onResume registers the session, thumbnail, selection and
 * random-student listeners and onPause removes them again. Session, thumbnail and random-student
 * events all end in onUpdateToList, which throttles grid refreshes, while the zoom buttons and
 * swipe-to-refresh recompute thumbnail sizing and reconnect clients.
 */
package com.zalmetix.school.tutor.fragment.results;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.ClientSession;
import com.zalmetix.decatur.object.CoreGroup;
import com.zalmetix.decatur.object.CoreList;
import com.zalmetix.decatur.object.GroupList;
import com.zalmetix.decatur.object.RandomStudent;
import com.zalmetix.decatur.object.Thumbnail;
import com.zalmetix.library.common.adapter.MultiSelectAdapter;
import com.zalmetix.library.common.util.CollectionUtils;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.activity.NavigationActivity;
import com.zalmetix.school.tutor.adapter.TabAdapter;
import com.zalmetix.school.tutor.adapter.clients.DetailsStudentAdapter;
import com.zalmetix.school.tutor.adapter.clients.IconStudentAdapter;
import com.zalmetix.school.tutor.adapter.clients.StudentAdapter;
import com.zalmetix.school.tutor.adapter.clients.ThumbnailStudentAdapter;
import com.zalmetix.school.tutor.fragment.TutorFragment;
import com.zalmetix.school.tutor.fragment.chat.ChatResultsFragment;
import com.zalmetix.school.tutor.fragment.groups.GroupResultsFragment;
import com.zalmetix.school.tutor.fragment.qanda.QandAResultsFragment;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.utils.BundleUtils;

import java.util.Date;

public class ResultsFragment extends TutorFragment {

    /**
     * Width increment, in pixels, that getAutofitWidth adds per trial.
     */
    private static final int STEP = 2;
    //////////////////////////////////////////////////////////////////
    // ATTRIBUTES
    //////////////////////////////////////////////////////////////////
    protected StudentAdapter  mAdapter;
    /**
     * Full student list from NativeService; every CoreGroup given to the adapter is built over it,
     * so it must be loaded before setAdapter runs.
     */
    protected CoreList        mAllList;
    /**
     * Column count found by the last getAutofitWidth search; -1 until a search has found a fitting
     * width.
     */
    private   int numColumns = -1;
    //////////////////////////////////////////////////////////////////
    // UI ATTRIBUTES
    //////////////////////////////////////////////////////////////////
    protected GridView mGridView;

    /**
     * Horizontal strip that notifyTabList refills with one view per group tab.
     */
    protected LinearLayout mTabView;
    protected TabAdapter   mTabAdapter;

    protected View mZoomIn;
    protected View mZoomOut;
    protected View mZoomAuto;
    protected View mManageButton;

    //////////////////////////////////////////////////////////////////
    // RANDOM SELECT BUTTON ATTRIBUTES
    //////////////////////////////////////////////////////////////////
    private   ViewGroup mContainer;
    private   View      mRandomSelect;
    private   TextView  mRandomSelectStudentName;
    /**
     * Last layout type passed to setAdapter (0 details, 2 icon, anything else thumbnails), reused
     * by getAdapter to rebuild a missing adapter.
     */
    private   int       mViewType;

    //////////////////////////////////////////////////////////////////
    // LISTENERS
    //////////////////////////////////////////////////////////////////
    ClientSession.AdapterListenable mUpdateListener = new ClientSession.AdapterListenable() {

        @Override
        public void onUpdated(int type) {
            // Posts to mHandler so the tab rebuild and grid refresh run on the handler's thread,
            // whatever thread reported the session change.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    notifyTabList();
                    onUpdateToList();

                }
            });

        }
    };
    private   Thumbnail.OnThumbnailUpdatedListenable mThumbListener = new Thumbnail
            .OnThumbnailUpdatedListenable() {

        @Override
        public void onThumbnailUpdated(int width, int height, int ratio, int clientToken) {

            // Size and token arguments are ignored; any thumbnail update just goes through the
            // throttled grid refresh.
            onUpdateToList();
        }
    };
    /**
     * Forwards both selection outcomes the same way, so the host hears of every change in the
     * student selection.
     */
    protected MultiSelectAdapter.OnSelectionChangedListener mOnSelectionListener = new
            MultiSelectAdapter.OnSelectionChangedListener() {

        @Override
        public void onSomethingSelected() {
            callOnUpdateFromList(mAdapter);

        }

        @Override
        public void onNothingSelected() {
            callOnUpdateFromList(mAdapter);

        }
    };
    /**
     * Time in milliseconds of the last grid refresh; onUpdateToList compares it with updateDelay.
     */
    long    mLastUpdated = 0;
    /**
     * True while a delayed refresh is queued, so further updates inside the window don't queue
     * another.
     */
    boolean mUpdatingIn  = false;
    private int updateDelay = 250;

    /**
     * Static, so the chosen group tab survives the fragment being recreated; -2 is the value
     * setTabAdapter treats as no group selected.
     */
    public static int sPreviouslySelectedGroup = -2;
    private RandomStudent.RandomStudentListenable mRandomStudentListener = new RandomStudent
            .RandomStudentListenable() {

        @Override
        public void onRandomStudentFinished() {
            // true marks the draw as finished, so the overlay is removed and the picked student is
            // scrolled to.
            ResultsFragment.this.onRandomStudentChanged(true);
            //Play audio, play audio
            try {
                NativeService.getInstance().playSound(R.raw.studentpicked, false);
            } catch (CoreMissingException e) {
                Log.e(e);
            }

        }

        @Override
        public void onRandomStudentChanged() {
            // false marks an intermediate step, which shows or updates the overlay with the
            // current candidate's name.
            ResultsFragment.this.onRandomStudentChanged(false);
            //Play audio, play audio
            try {
                NativeService.getInstance().playSound(R.raw.studentselected, false);
            } catch (CoreMissingException e) {
                Log.e(e);
            }

        }
    };

    //////////////////////////////////////////////////////////////////
    // OVERRIDABLES
    //////////////////////////////////////////////////////////////////
    @Override
    public boolean isRootFragment() {

        return true;
    }

    protected int getLayoutId() {

        return R.layout.fragment_results;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Views are looked up in getLayoutId's layout, so subclasses that swap the layout must
        // keep these ids.
        View root = inflater.inflate(getLayoutId(), container, false);

        mGridView = root.findViewById(R.id.gridView);
        mTabView = root.findViewById(R.id.tabScrollView);

        mZoomIn = root.findViewById(R.id.zoomIn);
        mZoomOut = root.findViewById(R.id.zoomOut);
        mZoomAuto = root.findViewById(R.id.zoomAuto);
        mManageButton = root.findViewById(R.id.manage);
        // Opens the group management screen in place of this content.
        mManageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTutorActivity().setContentFragment(GroupResultsFragment.class
                        .getCanonicalName());
            }
        });

        this.setRefreshAction((SwipeRefreshLayout) root.findViewById(R.id.swipe_container));

        mZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captures the first visible position before the zoom changes column widths, so
                // setSelection below can put the user back at the same student.
                generateNewRatio();
                StudentAdapter adapter = getAdapter();
                int index = mGridView.getFirstVisiblePosition();

                // Only thumbnail adapters zoom; for the others the column reset below is the only
                // effect.
                if (adapter instanceof ThumbnailStudentAdapter) {

                    ((ThumbnailStudentAdapter) adapter).increaseZoomLevel();

                    try {
                        // Thumbnail delivery is paused and resumed with the new size so later
                        // thumbnails come in at the zoomed dimensions.
                        Thumbnail.pause();
                        Thumbnail.resume(mThumbListener, mAdapter.getThumbnailWidth(), mAdapter
                                .getThumbnailHeight());

                    } catch (CoreMissingException e) {
                        Log.e(e);
                    }


                    onGridViewSizeChange();
                }

                // Rebuilds AUTO_FIT columns from the adapter's new thumbnail width.
                resetGridViewColumns();
                mGridView.setSelection(index);

            }
        });

        mZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateNewRatio();

                StudentAdapter adapter = getAdapter();
                int index = mGridView.getFirstVisiblePosition();
                if (adapter instanceof ThumbnailStudentAdapter) {
                    ((ThumbnailStudentAdapter) adapter).decreaseZoomLevel();
                    try {
                        Thumbnail.pause();
                        Thumbnail.resume(mThumbListener, mAdapter
                                .getThumbnailWidth(), mAdapter.getThumbnailHeight());
                    } catch (CoreMissingException e) {
                        Log.e(e);
                    }

                    onGridViewSizeChange();
                }

                resetGridViewColumns();
                mGridView.setSelection(index);
            }
        });

        mZoomAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The width search below loops in small steps, so it runs off the main thread and
                // only the results are applied through mHandler.
                new Thread() {
                    @Override
                    public void run() {
                        generateNewRatio();

                        final float imageRatio = mAdapter.getHeightToWidthRatio();
                        int maxScreenHeight = mGridView.getHeight();
                        int maxScreenWidth = mGridView.getWidth();
                        int textViewHeight = mAdapter.getTextViewHeight(
                                getActivity(), "YyGg", 12, maxScreenWidth);
                        float horizontalSpacing = (float) Math.floor(getResources().getDimension
                                (R.dimen.gridview_vertical_spacing));
                        // Rows get the grid spacing plus a small padding, so the vertical gap is
                        // larger than the horizontal one.
                        float verticalSpacing = horizontalSpacing +
                                (float) Math.floor(getResources().getDimension(R.dimen
                                .verySmallPadding));
                        int numItems = mAdapter.getCount();
                        // Counts at most 50 items, so a large class still gets a usable thumbnail
                        // size instead of tiny cells.
                        numItems = numItems > 50 ? 50 : numItems;

                        // Starts the search at width 1 and climbs by STEP, keeping the largest
                        // width whose grid still holds numItems; the search also sets numColumns.
                        final float autosizeWidth = getAutofitWidth(numItems, maxScreenHeight,
                                maxScreenWidth, textViewHeight, imageRatio,
                                horizontalSpacing, verticalSpacing, 1);

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.setAutosizeWidth(autosizeWidth, imageRatio);
                                // Fixes the column count from the search and clears the column
                                // width, leaving item width to the adapter's autosize setting.
                                mGridView.setNumColumns(numColumns);
                                mGridView.setColumnWidth(-1);
                                onGridViewSizeChange();

                                try {
                                    Thumbnail.pause();
                                    Thumbnail.resume(mThumbListener, mAdapter
                                            .getThumbnailWidth(), mAdapter.getThumbnailHeight());
                                } catch (CoreMissingException e) {
                                    Log.e(e);
                                }

                            }
                        });

                    }
                }.start();

            }
        });

        try {
            // The list must exist before setTabAdapter and setAdapter, which build groups over it;
            // without the service the activity is finished and the bare view returned.
            mAllList = NativeService.getStudentList();
        } catch (NativeService.ServiceMissingException e) {
            Log.e(e);
            getActivity().finish();
            return root;
        }

        // Creates mTabAdapter first because setAdapter reads its selected group.
        setTabAdapter();


        if (getArguments() != null) {
            // The bundle's int picks the layout type; with no arguments thumbnails (type 1) are
            // used.
            setAdapter(BundleUtils.getIntFromBundle(getArguments()));
        } else {
            setAdapter(1);
        }

        try {
            // Q and A results restore nothing here; chat results restore only selected tokens; all
            // others also restore the group tab, from the bundle or else from the static last
            // choice.
            if (!(this instanceof QandAResultsFragment)) {
                if (this instanceof ChatResultsFragment) {
                    if (savedInstanceState != null) {
                        BundleUtils.restoreSelectedTokensFromBundle(mAdapter, savedInstanceState);
                    }
                } else {
                    int selectedToken = sPreviouslySelectedGroup;
                    if (savedInstanceState != null) {
                        BundleUtils.restoreSelectedTokensFromBundle(mAdapter, savedInstanceState);
                        selectedToken = BundleUtils.getSelectedGroupFromBundle(savedInstanceState);
                    }
                    // Rebuilds the group from its token so both the tab strip and the student grid
                    // show the same group.
                    CoreGroup groupWhichWasSelectedBefore = new CoreGroup(NativeService.getInstance
                            (), selectedToken);
                    mTabAdapter.setSelectedGroup(groupWhichWasSelectedBefore);
                    mAdapter.setGroup(groupWhichWasSelectedBefore);
                }
            }


        } catch (NativeService.ServiceMissingException e) {
            Log.e(e);
        }


        // The overlay for random selection is later added to and removed from this root.
        mContainer = (ViewGroup) root;

        if (savedInstanceState != null) {

            // Multi-select mode is restored after the adapter exists, since setAdapter created a
            // fresh adapter.
            mAdapter.setMultiSelectActive(BundleUtils.getMultiSelectActiveFromBundle
                    (savedInstanceState));

        }

        return root;
    }

    @Override
    protected void onLayoutFinished(Bundle savedInstanceState) {

        super.onLayoutFinished(savedInstanceState);

        // Needs the measured grid width, so this waits for layout; the guard skips it once the
        // fragment is detached.
        if (mAdapter != null && mGridView != null && !isDetached()) {
            mAdapter.setMaximumItemWidth(getActivity(), mGridView.getWidth());
        }

        // Updates the zoom buttons now that the adapter knows its maximum item width.
        onGridViewSizeChange();
    }

    public void resetGridViewColumns() {

        // AUTO_FIT lets the column width below decide how many columns fit.
        mGridView.setNumColumns(GridView.AUTO_FIT);
        // Column width is thumbnail width plus grid spacing, so AUTO_FIT fits as many columns as
        // whole cells allow.
        mGridView.setColumnWidth((int) (mAdapter.getThumbnailWidth()
                + getResources().getDimension(R.dimen.gridview_vertical_spacing)));

    }

    private void generateNewRatio() {

        // Holds the adapter's monitor while the thumbnail ratio is regenerated, serialising it
        // with other code that locks the adapter.
        synchronized (mAdapter) {
            Thumbnail.generateRatio();
        }
    }

    /**
     * Height of a candidate is width / imageRatio. Example with width 1000, height 800, caption
     * 20, spacings 8 and 12, 12 items, ratio 1.5: width 251 gives 3 columns (1000/259) and 4 rows
     * (800/199.3), 12 cells, so it fits; 253 gives 3 rows, 9 cells, so the loop stops and 251 is
     * returned with numColumns 3.
     */
    private float getAutofitWidth(int numItems,
                                  float maxScreenHeight,
                                  float maxScreenWidth,
                                  int textViewHeight,
                                  float imageRatio,
                                  float horizontalSpacing,
                                  float verticalSpacing,
                                  int candidateWidth) {

        while (true) {
            // Stops once a single cell would be as wide as the grid.
            if (!(candidateWidth < maxScreenWidth)) {
                Log.e("RecursionWidth", "A single view is wider than the grid!");
                break;
            }
            float candidateHeight = candidateWidth / imageRatio;

            if (candidateHeight > maxScreenHeight)
            //We have exceeded the largest screen height though, size of the imageview
            {
                break;
            }
            float candidateTotalHorizontalSpacing = candidateWidth + horizontalSpacing;
            float candidateTotalVerticalSpacing = candidateHeight + textViewHeight +
                    verticalSpacing;

            // Columns and rows are whole cells that fit in the grid, each cell including its
            // spacing.
            int columns = (int) Math.floor(maxScreenWidth / candidateTotalHorizontalSpacing);
            int rows = (int) Math.floor(maxScreenHeight / candidateTotalVerticalSpacing);

            if (columns * candidateTotalHorizontalSpacing > maxScreenWidth) { // We have exceeded
                // the width of the screen
                break;
            }
            if (rows * candidateTotalVerticalSpacing > maxScreenHeight) { // We have exceeded the
                // height of the screen
                break;
            }
            if (rows * columns < numItems) { // The candidate grid is too small
                break;
            }

            // Records the column count of the latest width that fitted.
            numColumns = columns;

            candidateWidth += STEP;
        }
        // Step back to the last width that still fitted
        candidateWidth -= STEP;

        return candidateWidth;
    }

    @Override
    public void onStart() {

        super.onStart();

        StudentAdapter adapter = mAdapter;

        // Highlights menu entry 1 for the icon layout and entry 0 for all others.
        if (adapter != null && adapter instanceof IconStudentAdapter) {
            getTutorActivity().setSelectedMenuIcon(1);
        } else {
            getTutorActivity().setSelectedMenuIcon(0);
        }

    }

    @Override
    public void onResume() {

        super.onResume();
        // Re-checks the tab adapter so a group deleted while paused is unselected before listeners
        // are attached.
        setTabAdapter();
        if (getAdapter() instanceof ThumbnailStudentAdapter) {
            // Thumbnail delivery only restarts when the thumbnail layout is active; onPause always
            // pauses it.
            resumeThumbnails();
        }
        ClientSession.addAdapterListener(mUpdateListener);
        // Applies the current tab selection at once, so the grid shows the tab's group before any
        // tab event arrives.
        getTabSelectionChangedListener().onSomethingSelected();
        if (mAdapter != null) {
            mAdapter.setOnSelectionChangedListener(mOnSelectionListener);
            // Re-registers the adapter on its backing list; onPause removes it, so paused
            // fragments get no list callbacks.
            mAdapter.addBackingListListener();
        }
        if (mTabAdapter != null) {
            mTabAdapter.setOnSelectionChangedListener(getTabSelectionChangedListener());
        }
        RandomStudent.addRandomStudentListener(mRandomStudentListener);
    }

    @Override
    public void onPause() {

        // Detaches every listener attached in onResume so no callbacks reach the fragment while it
        // is paused.
        super.onPause();
        if (mAdapter != null) {
            mAdapter.setOnSelectionChangedListener(null);
            mAdapter.removeBackingListListener();
        }
        if (mTabAdapter != null) {
            mTabAdapter.setOnSelectionChangedListener(null);
        }
        RandomStudent.removeRandomStudentListener();
        ClientSession.removeAdapterListener(mUpdateListener);
        RandomStudent.addRandomStudentListener(null);
        try {
            Thumbnail.pause();
        } catch (CoreMissingException e) {
            Log.e(e);
        }
    }

    //////////////////////////////////////////////////////////////////
    // PUBLICS
    //////////////////////////////////////////////////////////////////
    protected void setTabAdapter() {

        try {
            if (mTabAdapter == null) {
                // First call: builds the tabs from the groups of the current room.
                mTabAdapter = new TabAdapter(mHandler, getActivity());
                mTabAdapter.setBackingList(GroupList.getGroupListFromRoom(NativeService
                        .getInstance(), NativeService.getRoom().getToken()));

            } else {
                // Later calls: if a group is selected, it is checked against the room's current
                // groups and the selection is cleared when the group no longer exists.
                if (mTabAdapter.getSelectedGroup() != -2) {
                    boolean found = false;
                    GroupList grouplist = GroupList.getGroupListFromRoom(NativeService
                            .getInstance(), NativeService.getRoom().getToken());
                    for (int i = 0; i < grouplist.getCount(); i++) {
                        if (mTabAdapter.getSelectedGroup() == grouplist.getTokenAtIndex(i)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        mTabAdapter.setSelectedGroup(null);
                    }
                }
            }
        } catch (CoreMissingException e) {
            // Without the core the activity is finished and no tab listener is attached.
            Log.e(e);
            getActivity().finish();
            return;
        }

        if (mTabAdapter != null) {
            mTabAdapter.setOnSelectionChangedListener(getTabSelectionChangedListener());
        }

        // Redraws the tab strip in either case so it matches the group list.
        notifyTabList();

    }

    protected void notifyTabList() {

        // Skips the rebuild before the tab adapter exists or once the fragment has no activity.
        if (mTabAdapter == null || getActivity() == null) {
            return;
        }
        try {
            // Rebuilds every tab view from scratch rather than reusing views, so the strip matches
            // the adapter exactly.
            mTabView.removeAllViews();
            for (int i = 0; i < mTabAdapter.getCount(); i++) {
                View v = mTabAdapter.getView(i, null, mTabView);
                mTabView.addView(v);
            }

            // Appends a 10 pixel wide empty view as a spacer after the last tab.
            View buffer = new View(getActivity());
            buffer.setLayoutParams(new ViewGroup.LayoutParams(10, 0));
            mTabView.addView(buffer);
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Subclasses override the hook below instead of onSaveInstanceState, so the framework call
        // above always happens.
        overridableOnSaveInstanceState(outState);

    }

    protected void overridableOnSaveInstanceState(Bundle outState) {

        if (mAdapter == null) {
            Log.e(getLoggingName(), "Empty adapter");
        } else {

            // Saves selected tokens, group and multi-select flag; onCreateView reads the same keys
            // back through BundleUtils.
            BundleUtils.addSelectedTokensToBundle(outState, mAdapter);
            BundleUtils.addSelectedGroupToBundle(outState, mAdapter);
            BundleUtils.addMultiSelectActiveToBundle(outState, mAdapter);
        }

    }

    protected MultiSelectAdapter.OnSelectionChangedListener getTabSelectionChangedListener() {

        // Returns a new listener on every call; onResume uses one directly to apply the current
        // tab at once.
        return new MultiSelectAdapter.OnSelectionChangedListener() {
            @Override
            public void onSomethingSelected() {

                notifyTabList();
                // Remembers the tab in the static field so a recreated fragment reopens on the
                // same group.
                sPreviouslySelectedGroup = mTabAdapter.getSelectedGroup();
                // Filters the student grid to the tab's group over the full student list.
                mAdapter.setGroup(new CoreGroup(mAllList, sPreviouslySelectedGroup));
                mAdapter.notifyDataSetChanged();
                callOnUpdateFromList(mAdapter);

            }

            @Override
            public void onNothingSelected() {

            }
        };
    }

    protected void onGridViewSizeChange() {

        if (mGridView == null || mAdapter == null) {
            return;
        }

        // Each zoom button is dimmed to 20% opacity and disabled when the adapter cannot zoom
        // further that way.
        if (mAdapter.canDecreaseZoom()) {
            mZoomOut.setAlpha(1f);
            mZoomOut.setEnabled(true);
        } else {
            mZoomOut.setAlpha(0.2f);
            mZoomOut.setEnabled(false);
        }
        if (mAdapter.canIncreaseZoom()) {
            mZoomIn.setAlpha(1f);
            mZoomIn.setEnabled(true);
        } else {
            mZoomIn.setAlpha(0.2f);
            mZoomIn.setEnabled(false);
        }

    }

    protected void setAdapter(int type) {

        mViewType = type;
        // Locks the fragment while the adapter is swapped, so other code synchronised on it never
        // sees a half-built adapter.
        synchronized (this) {
            int[] ids = null;
            if (mAdapter != null) {
                // Carries the selected students over to the new adapter, so switching layouts
                // keeps the selection.
                ids = CollectionUtils.convertIntegerListToArray(mAdapter.getSelectedTokens());
            }
            // Uses the tab adapter's selected group, so setTabAdapter must have run first.
            CoreGroup group = new CoreGroup(mAllList, mTabAdapter.getSelectedGroup());
            // Type 2 is the icon grid and type 0 a single-column detail list; neither supports
            // zoom, so those buttons are hidden.
            if (type == 2) {
                mAdapter = new IconStudentAdapter(mHandler, getActivity(), group);
                mGridView.setNumColumns(GridView.AUTO_FIT);
                mGridView.setColumnWidth((int) getResources().getDimension(R.dimen
                        .gridview_iconsize));
                mZoomIn.setVisibility(View.GONE);
                mZoomOut.setVisibility(View.GONE);
                mZoomAuto.setVisibility(View.GONE);
            } else if (type == 0) {
                mAdapter = new DetailsStudentAdapter(mHandler, getActivity(), group);
                mGridView.setNumColumns(1);
                mZoomIn.setVisibility(View.GONE);
                mZoomOut.setVisibility(View.GONE);
                mZoomAuto.setVisibility(View.GONE);
            } else {
                // Any other type gets the thumbnail grid with zoom buttons and starts thumbnail
                // delivery at its size.
                mAdapter = new ThumbnailStudentAdapter(mHandler, getActivity(), group);
                mGridView.setNumColumns(GridView.AUTO_FIT);
                mGridView.setColumnWidth(mAdapter.getThumbnailWidth());
                mZoomIn.setVisibility(View.VISIBLE);
                mZoomOut.setVisibility(View.VISIBLE);
                mZoomAuto.setVisibility(View.VISIBLE);
                resumeThumbnails();
            }
            mAdapter.setGroup(group);
            if (ids != null) {
                mAdapter.addSelectedToken(ids);
            }
            // Wires clicks, long clicks and selection callbacks to the new adapter.
            attachAdapter();
        }
    }

    protected void resumeThumbnails() {

        try {
            Thumbnail.resume(mThumbListener,
                    mAdapter.getThumbnailWidth(),
                    mAdapter.getThumbnailHeight());
        } catch (CoreMissingException e) {
            Log.e(e);
        }
    }

    protected void attachAdapter() {

        // The adapter itself handles item clicks and long clicks.
        mGridView.setOnItemClickListener(mAdapter);
        mGridView.setOnItemLongClickListener(mAdapter);
        mGridView.setAdapter(mAdapter);
        mAdapter.setOnSelectionChangedListener(mOnSelectionListener);
    }

    public StudentAdapter getAdapter() {

        // Lazily rebuilds the adapter with the last layout type when none exists.
        if (mAdapter == null) {
            setAdapter(mViewType);
        }
        return mAdapter;
    }

    /**
     * Replaces the adapter without rewiring the grid or listeners; attachAdapter does that wiring.
     */
    protected void setAdapter(StudentAdapter adapter) {

        mAdapter = adapter;
    }

    public int[] getSelectedTokens() {

        // Returns an empty array when there is no adapter, so callers need no null check.
        if (mAdapter != null) {
            return mAdapter.getSelectedTokenListAsArray();
        } else {
            return new int[0];
        }
    }

    protected int getDefaultViewType() {

        return 1;
    }

    @Override
    public void onUpdateToList() {

        // During a random draw every update redraws at once so the draw stays live.
        if (RandomStudent.isRandomSelectInProgress()) {
            mAdapter.notifyDataSetChangedSafe();
        } else {
            //Set to true to ensure that we won't make
            // updates loads til the next scheduled one
            Date now = new Date();
            // Otherwise refreshes at most once per updateDelay ms: e.g. refresh at t=0, update at
            // t=100 queues one run for t=350, and an update at t=200 is dropped because
            // mUpdatingIn is set.
            if (now.getTime() - mLastUpdated > updateDelay) {
                mAdapter.notifyDataSetChangedSafe();
                callOnUpdateFromList(mAdapter);
                mLastUpdated = new Date().getTime();
            } else if (!mUpdatingIn) {
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                        callOnUpdateFromList(mAdapter);
                        mLastUpdated = (new Date()).getTime();
                        // Clears the flag so the next update inside a window can queue a new run.
                        mUpdatingIn = false;
                    }
                }, updateDelay);
                mUpdatingIn = true;
            }
        }

    }

    public void setRefreshAction(final SwipeRefreshLayout swipeLayout) {
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Hides the spinner after one second however long the refresh thread takes.
                generateNewRatio();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (swipeLayout != null) {
                            swipeLayout.setRefreshing(false);
                        }
                    }
                }, 1000);
                // Refreshes the tutor state and reconnects every listed client whose session is
                // not connected, off the main thread.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            NativeService.getInstance().getCoreMod().refreshTutor();
                            if (mAdapter == null) {
                                return;
                            }
                            for (int i = 0; i < mAdapter.getCount(); i++) {
                                Client client = (Client) mAdapter.getItem(i);
                                if (client != null && !client.isSessionConnected()) {
                                    client.connect();
                                }
                            }
                        } catch (CoreMissingException e) {
                            Log.e(e);
                        }
                    }
                }.start();
                if (mAdapter == null) {
                    return;
                }
                // Redraws the grid at once; the thread's reconnects only show on later updates.
                mAdapter.notifyDataSetChanged();
            }
        });

        // Schemes for the progress bar
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    public NavigationActivity getActionBarContainer() {

        return (NavigationActivity) getActivity();
    }

    @Override
    public String getActionBar() {

        return ResultsActionBarFragment.class.getCanonicalName();
    }

    public void onRandomStudentChanged(final boolean isFinishedOnly) {

        // Ignores events once the fragment has lost its adapter, activity or view.
        if (mAdapter == null || getActivity() == null || getView() == null) {
            return;
        }
        if (!isFinishedOnly) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    // Inflates the overlay only once per draw and keeps it in mContainer until
                    // removeRandomSelectOverlay.
                    if (mRandomSelect == null) {
                        mRandomSelect = LayoutInflater.from(getActivity()).inflate(R.layout
                                        .include_ransomselect_overlay,
                                (ViewGroup) getView(), false);
                        mRandomSelectStudentName = mRandomSelect.findViewById(R.id
                                .randomSelectStudentName);
                        mContainer.addView(mRandomSelect);
                    }
                    try {
                        // Loops over every student without stopping, so the last candidate in
                        // adapter order is the name shown.
                        for (int i = 0; i < mAdapter.getCount(); i++) {
                            Client client = (Client) mAdapter.getItem(i);
                            if (client != null && client.isRandomSelectCandidate()) {
                                mRandomSelectStudentName.setText(client.getName());
                            }
                        }
                        NativeService.getInstance().playSound(R.raw.studentselected, false);

                    } catch (CoreMissingException e) {
                        Log.e(e);
                    }
                }
            });
        } else {
            // Clears any selection, then scrolls to and selects each target the draw picked.
            mAdapter.clearSelections();
            try {
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    Client client = (Client) mAdapter.getItem(i);
                    if (client != null && client.isRandomSelectTarget()) {
                        scrollToClientToken(client.getToken());
                    }

                }
                NativeService.getInstance().playSound(R.raw.studentpicked, false);
            } catch (CoreMissingException e) {
                Log.e(e);
            }

            // Removes the overlay and redraws so the final state of the draw is shown.
            removeRandomSelectOverlay();
            if (getAdapter() != null) {
                getAdapter().notifyDataSetChangedSafe();
            }
        }
    }

    public void removeRandomSelectOverlay() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {

                // Runs on mHandler; clearing the field makes the next draw inflate a fresh
                // overlay.
                mContainer.removeView(mRandomSelect);
                mRandomSelect = null;

            }
        });
    }

    public void performRandomSelect() {

        getAdapter().clearSelections();
        try {
            // Draws among the students of the group shown in the grid; the outcome arrives through
            // mRandomStudentListener.
            RandomStudent.startRandomStudents(NativeService.getInstance(), getAdapter().getGroup
                    ().getToken());
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    public void scrollToParticipantToken(final int participantToken) {
        mHandler.post(new Runnable() {
            public void run() {
                // Selects every client whose session participant has the given token; the grid
                // scrolls to the last match, and stays put if none matches.
                mAdapter.clearSelections();
                int position = -1;
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    Client client = (Client) mAdapter.getItem(i);
                    try {
                        if (client.getSession() != null && client.getSession().getParticipant() !=
                                null && client.getSession().getParticipant().getToken() ==
                                participantToken) {
                            mAdapter.addSelectedToken(client.getToken());
                            position = i;
                        }
                    } catch (CoreMissingException e) {
                        Log.e(e);
                    }

                }

                if (position != -1) {
                    mGridView.smoothScrollToPosition(position);
                }
                mAdapter.notifyDataSetChanged();
            }
        });

    }

    public void scrollToClientToken(final int target) {
        mHandler.post(new Runnable() {
            public void run() {
                mAdapter.clearSelections();
                // Selects the target token even when no listed client has it; scrolling only
                // happens when one does, to the last matching position.
                mAdapter.addSelectedToken(new int[]{target});
                int position = -1;
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    Client client = (Client) mAdapter.getItem(i);
                    if (client.getToken() == target) {
                        position = i;
                    }
                }
                if (position != -1) {
                    mGridView.smoothScrollToPosition(position);
                }
                mAdapter.notifyDataSetChanged();
            }
        });

    }
}
