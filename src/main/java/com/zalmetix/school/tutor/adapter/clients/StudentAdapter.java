/*
 * Adapts a CoreList of client tokens to student cells. It builds a Client wrapper for each
 * position on demand and draws status icons (battery, wifi, lock, blank, chat, help request,
 * rewards, warning) sized to the current zoom level. Selections live in a static map keyed by the
 * group token, so adapters over the same group share one selection list. A list listener drops a
 * client's token from that list when the client is removed. Thumbnail size follows the zoom level
 * unless setAutosizeWidth fixes a cell width, which increaseZoomLevel and decreaseZoomLevel clear
 * again; Windows clients can be barred from selection and are then drawn as disconnected.
 */
package com.zalmetix.school.tutor.adapter.clients;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.ClientSession;
import com.zalmetix.decatur.object.CoreGroup;
import com.zalmetix.decatur.object.CoreList;
import com.zalmetix.decatur.object.Thumbnail;
import com.zalmetix.library.common.util.ActivityUtils;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.adapter.CoreListAdapter;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.view.CarefulImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StudentAdapter extends CoreListAdapter {
    /**
     * Icons are one tenth of the zoom width, so a zoom width of 200 gives 20 px icons.
     */
    private static final int ICON_SIZE_PERCENT = 10;
    /**
     * Static and synchronized: maps a group token to its selected client tokens and is shared by
     * every adapter instance; the lists are created lazily in getModifiableSelectedTokens.
     */
    private final static Map<Integer, List<Integer>> mSelectedTokens = Collections.synchronizedMap(new HashMap<Integer, List<Integer>>());

    /**
     * Cached views of one cell, filled by loadIntoHolder; fields stay null when the layout lacks
     * that id, which is why refreshMetaDataIcons null-checks the icon views.
     */
    public class ViewHolder {


        public CarefulImageView carefulImage;
        public TextView text;
        ImageView image, wifi, chat, battery, rewards, lock, blank, helprequest, warning, surveyResponse;
        TextView rewardCount;
        View performMultipleSelectCandidate;
        View surveyColour;
    }

    /**
     * Icon pixel size and reward text size per zoom level, indexed like STATIC_ZOOM_VALUES;
     * because they are static, each new adapter recomputes them for all instances.
     */
    private static int[] META_DATA_SIZES;
    private static int[] META_TEXT_SIZES;

    /**
     * Fixed cell width set by setAutosizeWidth; -1, or any value not above 0, means the zoomed
     * width is used instead.
     */
    private int mCellWidth = -1;
    /**
     * Ratio stored alongside mCellWidth and read only while mCellWidth > 0.
     */
    private float mRatio;

    /**
     * When false, Windows clients cannot be toggled into the selection and their thumbnails show
     * as disconnected.
     */
    private boolean mCanSelectWindowsStudents = true;

    /**
     * Backs the adapter with the group's client list, then setGroup sets the backing list to that
     * same list.
     */
    public StudentAdapter(Handler handler, FragmentActivity fragmentActivity, CoreGroup coreGroup) {
        super(handler, fragmentActivity, coreGroup.getClientList());
        setGroup(coreGroup);
        setMetadataSizes(fragmentActivity);
        setStudentListListener(coreGroup.getClientList());
    }

    /**
     * Backs the adapter with a plain list; unlike the group constructor, it does not call
     * setGroup.
     */
    public StudentAdapter(Handler handler, FragmentActivity fragmentActivity, CoreList coreList) {
        super(handler, fragmentActivity, coreList);
        setMetadataSizes(fragmentActivity);
        setStudentListListener(coreList);
    }

    /**
     * Only removals matter here: a removed client's token is dropped from the selection so it is
     * no longer targeted, and other events are ignored.
     */
    private void setStudentListListener(CoreList coreList){
        coreList.addListener(new CoreList.ListListenable() {
            @Override
            public void listUpdated(int pos, int token) {
            }

            @Override
            public void listItemUpdated(int pos, int token) {
            }

            @Override
            public void listItemAdded(int pos, int token) {
            }

            @Override
            public void listItemRemoved(int pos, int token) {
                removeSelectedToken(token);
            }

            @Override
            public void listItemCleared(int pos, int token) {
            }
        });
    }

    /**
     * The icon size uses integer division, and the text size is (icon size - 5) px divided by
     * scaledDensity to get sp, then truncated. Example: zoom width 200 gives 20 px; with
     * scaledDensity 2.0, (20 - 5) / 2.0 = 7.5, stored as 7.
     */
    private void setMetadataSizes(FragmentActivity fragmentActivity) {
        META_DATA_SIZES = new int[STATIC_ZOOM_VALUES.length];
        META_TEXT_SIZES = new int[STATIC_ZOOM_VALUES.length];

        for (int i = 0; i < META_DATA_SIZES.length; ++i) {
            META_DATA_SIZES[i] = (STATIC_ZOOM_VALUES[i] / ICON_SIZE_PERCENT);
            META_TEXT_SIZES[i] = (int) ((META_DATA_SIZES[i] - 5) / fragmentActivity.getResources().getDisplayMetrics().scaledDensity);
        }
    }

    /**
     * Keeps the backing list in step with the group, so positions index into that group's client
     * list.
     */
    public void setGroup(CoreGroup coreGroup) {
        super.setGroup(coreGroup);
        setBackingList(coreGroup.getClientList());
    }

    /**
     * Returns the current group's selection list, creating an empty synchronized list on first use
     * so callers can add to it directly.
     */
    @Override
    protected List<Integer> getModifiableSelectedTokens() {
        if (!mSelectedTokens.containsKey(getBackingToken())) {
            mSelectedTokens.put(getBackingToken(), Collections.synchronizedList(new ArrayList<Integer>()));
        }
        return mSelectedTokens.get(getBackingToken());
    }

    /**
     * The selection key is the group's token, so switching group also switches to that group's
     * selection.
     */
    protected int getBackingToken() {
        return getGroup().getToken();
    }

    /**
     * An empty selection means the whole group, so the group's full client token list is returned;
     * otherwise the selection itself is returned.
     */
    @Override
    public List<Integer> getTargetTokens() {
        List<Integer> selected = getSelectedTokens();

        // No current selection / all students for group
        if (selected.size() == 0) {
            return getGroup().getClientTokenListDuplicate();
        }

        return selected;
    }

    /**
     * Builds a new Client wrapper for the token at this position on each call; it returns null
     * when the core is missing, which callers must handle.
     */
    @Override
    public Object getItem(int position) {
        try {
            return new Client(NativeService.getInstance(), mBackingList.getTokenAtIndex(position));
        } catch (CoreMissingException e) {
            Log.e(e);
            return null;
        }
    }

    /**
     * -1 stands for anything that is not a Client, including null.
     */
    @Override
    public Integer getItemAsToken(Object item) {
        if (item instanceof Client)
            return ((Client) item).getToken();
        return -1;
    }

    /**
     * A negative index means the token is not in the backing list, so null is returned.
     */
    @Override
    public Object getItemFromToken(int token) {
        int position = mBackingList.getIndexOfToken(token);
        return position < 0 ? null : getItem(position);
    }

    /**
     * A double-click starts a connection only for clients that are neither connected nor already
     * connecting, so repeated clicks don't start a second attempt.
     */
    @Override
    public void onItemDoubleClick(AdapterView<?> parent, View view, int position, long id) {
        Client client = (Client) getItem(position);
        if (client != null && !client.isSessionConnected() && !client.isSessionConnecting()) {
            try {
                client.connect();
            } catch (CoreMissingException e) {
                Log.e(e);
            }
        }
    }

    /**
     * Looks up every cell view by id; ids missing from the layout leave the matching field null.
     */
    protected void loadIntoHolder(ViewHolder viewHolder, View convertView) {
        viewHolder.carefulImage = convertView.findViewById(R.id.carefulImage);
        viewHolder.chat = convertView.findViewById(R.id.chatIndicator);
        viewHolder.image = convertView.findViewById(R.id.icon);
        viewHolder.text = convertView.findViewById(R.id.text);
        viewHolder.wifi = convertView.findViewById(R.id.wifiIndicator);
        viewHolder.battery = convertView.findViewById(R.id.batteryIndicator);
        viewHolder.rewards = convertView.findViewById(R.id.rewards);
        viewHolder.helprequest = convertView.findViewById(R.id.helpRequest);
        viewHolder.rewardCount = convertView.findViewById(R.id.rewardCount);
        viewHolder.warning = convertView.findViewById(R.id.warning);

        viewHolder.lock = convertView.findViewById(R.id.lockIndicator);
        viewHolder.blank = convertView.findViewById(R.id.blankIndicator);
        viewHolder.surveyColour = convertView.findViewById(R.id.surveyColour);
        viewHolder.performMultipleSelectCandidate = convertView.findViewById(R.id.performMultipleSelectCandidate);
    }

    /**
     * Expects an already inflated view, because it reads the tag without inflating. Random-select
     * targets are added to the selection before the multi-select effect runs, so they are drawn as
     * selected.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;
        if (view.getTag() != null) {
            //Cache the views at the time of initialize for performance reason
            holder = (ViewHolder) view.getTag();
        } else {
            holder = new ViewHolder();
            loadIntoHolder(holder, view);
            view.setTag(holder);
        }

        try {
            Client client = (Client) getItem(position);
            holder.text.setText(client.getDisplayName());
            refreshMetaDataIcons(client, holder);
            if (client.isRandomSelectTarget())
                addSelectedToken(client.getToken());
            performMultiSelectEffect(client.getToken(), holder.performMultipleSelectCandidate);
        } catch (CoreMissingException e) {
            Log.e(e);
        }
        return view;
    }


    /**
     * For connected clients, each indicator shows only when it has data and is sized from
     * META_DATA_SIZES for the current zoom. For disconnected clients, all indicators are hidden
     * and the warning shows only for a reject string.
     */
    public void refreshMetaDataIcons(Client client, ViewHolder holder) throws CoreMissingException {
        if (client == null)
            return;

        if (client.isSessionConnected()) {
            if (holder.warning != null) {
                holder.warning.setVisibility(View.GONE);
            }
            final ClientSession clientSession = client.getSession();


            if (holder.battery != null) {

                //Hide the battery image if we are not able to get the battery level information
                int batteryLevel = client.getBatteryLevel();
                // -1 means the battery level is unknown.
                if (batteryLevel == -1) {
                    holder.battery.setVisibility(View.GONE);
                } else {
                    holder.battery.getLayoutParams().height = META_DATA_SIZES[getZoomLevel()];
                    holder.battery.getLayoutParams().width = META_DATA_SIZES[getZoomLevel()];
                    holder.battery.setVisibility(View.VISIBLE);

                    // Levels map to five images in 25-point bands, with 100 and above shown as
                    // full. Example: 60 while not charging falls in 50 to 74 and shows
                    // battery_50percent, while 24 shows the red image.
                    if (client.isCharging()) {
                        if (batteryLevel < 25) {
                            holder.battery.setImageResource(R.drawable.battery_charge_10percent_red);
                        } else if (batteryLevel < 50) {
                            holder.battery.setImageResource(R.drawable.battery_charge_25percent);
                        } else if (batteryLevel < 75) {
                            holder.battery.setImageResource(R.drawable.battery_charge_50percent);
                        } else if (batteryLevel < 100) {
                            holder.battery.setImageResource(R.drawable.battery_charge_75percent);
                        } else {
                            holder.battery.setImageResource(R.drawable.battery_charge_100percent);
                        }
                    } else {

                        if (batteryLevel < 25) {
                            holder.battery.setImageResource((R.drawable.battery_10percent_red));
                        } else if (batteryLevel < 50) {
                            holder.battery.setImageResource((R.drawable.battery_25percent));
                        } else if (batteryLevel < 75) {
                            holder.battery.setImageResource((R.drawable.battery_50percent));
                        } else if (batteryLevel < 100) {
                            holder.battery.setImageResource((R.drawable.battery_75percent));
                        } else {
                            holder.battery.setImageResource((R.drawable.battery_100percent));
                        }
                    }
                }
            }


            if (holder.lock != null) {
                if (clientSession.isLocked()) {
                    holder.lock.getLayoutParams().height = META_DATA_SIZES[getZoomLevel()];
                    holder.lock.getLayoutParams().width = META_DATA_SIZES[getZoomLevel()];
                    holder.lock.setVisibility(View.VISIBLE);
                } else {
                    holder.lock.setVisibility(View.GONE);
                }
            }

            if (holder.blank != null) {
                if (clientSession.isBlanked()) {
                    holder.blank.getLayoutParams().height = META_DATA_SIZES[getZoomLevel()];
                    holder.blank.getLayoutParams().width = META_DATA_SIZES[getZoomLevel()];
                    holder.blank.setVisibility(View.VISIBLE);
                } else {
                    holder.blank.setVisibility(View.GONE);
                }
            }

            if (holder.chat != null) {
                // The chat icon shows whenever NativeService returns a chat object for this
                // client.
                if (NativeService.getInstance().getChat(client) != null) {
                    holder.chat.getLayoutParams().height = META_DATA_SIZES[getZoomLevel()];
                    holder.chat.getLayoutParams().width = META_DATA_SIZES[getZoomLevel()];
                    holder.chat.setVisibility(View.VISIBLE);
                } else {
                    holder.chat.setVisibility(View.GONE);
                }
            }
            if (holder.wifi != null) {
                // -1 means there is no signal reading; other values use 20-point bands, so 35
                // shows signal_2_yellow and 80 or more shows signal_5.
                if (client.getWifiStrength() == -1) {
                    holder.wifi.setVisibility(View.GONE);
                } else {
                    holder.wifi.getLayoutParams().height = META_DATA_SIZES[getZoomLevel()];
                    holder.wifi.getLayoutParams().width = META_DATA_SIZES[getZoomLevel()];
                    holder.wifi.setVisibility(View.VISIBLE);
                    if (client.getWifiStrength() < 20) {
                        holder.wifi.setImageResource(R.drawable.signal_1_red);
                    } else if (client.getWifiStrength() < 40) {
                        holder.wifi.setImageResource(R.drawable.signal_2_yellow);
                    } else if (client.getWifiStrength() < 60) {
                        holder.wifi.setImageResource(R.drawable.signal_3);
                    } else if (client.getWifiStrength() < 80) {
                        holder.wifi.setImageResource(R.drawable.signal_4);
                    } else {
                        holder.wifi.setImageResource(R.drawable.signal_5);
                    }
                }
            }

            if (holder.helprequest != null) {
                if (client.isHelpRequestActive()) {
                    holder.helprequest.getLayoutParams().height = META_DATA_SIZES[getZoomLevel()];
                    holder.helprequest.getLayoutParams().width = META_DATA_SIZES[getZoomLevel()];
                    holder.helprequest.setVisibility(View.VISIBLE);
                } else {
                    holder.helprequest.setVisibility(View.GONE);
                }
            }

            if (holder.rewards != null) {
                // The count appears beside the icon as "x N", with the text size matched to the
                // zoom level.
                if (client.getRewardCount() > 0) {
                    holder.rewards.getLayoutParams().height = META_DATA_SIZES[getZoomLevel()];
                    holder.rewards.getLayoutParams().width = META_DATA_SIZES[getZoomLevel()];
                    holder.rewards.setVisibility(View.VISIBLE);
                    holder.rewardCount.setVisibility(View.VISIBLE);
                    holder.rewardCount.setText("x " + client.getRewardCount());
                    holder.rewardCount.setTextSize(META_TEXT_SIZES[getZoomLevel()]);
                } else {
                    holder.rewards.setVisibility(View.GONE);
                    holder.rewardCount.setVisibility(View.GONE);
                }
            }
        } else {
            if (holder.warning != null) {
                // The warning shows only when the reject string is non-null and non-empty.
                if (client.getRejectString() != null && !client.getRejectString().equals("")) {
                    holder.warning.setVisibility(View.VISIBLE);
                } else {
                    holder.warning.setVisibility(View.GONE);
                }
            }
            if (holder.chat != null) {
                holder.chat.setVisibility(View.GONE);

            }
            if (holder.battery != null) {
                holder.battery.setVisibility(View.GONE);
            }
            if (holder.wifi != null) {
                holder.wifi.setVisibility(View.GONE);
            }
            if (holder.rewards != null) {
                holder.rewards.setVisibility(View.GONE);
            }
            if (holder.rewardCount != null) {
                holder.rewardCount.setVisibility(View.GONE);
            }
            if (holder.helprequest != null) {
                holder.helprequest.setVisibility(View.GONE);
            }
            if (holder.lock != null) {
                holder.lock.setVisibility(View.GONE);
            }
            if (holder.blank != null) {
                holder.blank.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ignores the toggle for Windows clients while they are disallowed; a missing core is logged
     * and the toggle is skipped.
     */
    @Override
    public void toggleSelectedIndex(int index) {
        Client client = (Client) getItem(index);
        try {
            if (client != null && client.isWindows() && !mCanSelectWindowsStudents) {
                return;
            }
            super.toggleSelectedIndex(index);
        } catch (CoreMissingException e) {
            Log.e(e);
        }

    }

    /**
     * Sizes the view first so the drawn state uses the current cell size. The Windows check comes
     * before the connection check, so a disallowed Windows client looks disconnected even when it
     * is connected. postInvalidate queues a redraw and may be called off the UI thread.
     */
    public void refreshThumbnailData(Client client, CarefulImageView imageView) {
        try {
            refreshThumbnailSize(imageView);

            if (client.isWindows() && !mCanSelectWindowsStudents) {
                imageView.setConnected(false);
            } else if (client.isSessionConnected()) {
                imageView.setConnected(true);

                ClientSession session = client.getSession();
                imageView.setThumbnailAvailable(session.isWatchAvailable());
                imageView.setSession(client.getSessionToken(), getHeightToWidthRatio());
            } else {
                imageView.setConnected(false);
            }
            imageView.postInvalidate();
        } catch (CoreMissingException e) {
            Log.e(e);
        }
    }

    /**
     * Sizes the survey colour block like a thumbnail and fills it with the given colour.
     */
    public void refreshSurveyView(Client client, View surveyColour, int color) {
        refreshThumbnailSize(surveyColour);
        surveyColour.setBackgroundColor(color);

    }

    /**
     * Changes the existing layout params in place without requesting a layout, so the new size
     * applies on the next layout pass.
     */
    protected void refreshThumbnailSize(View imageView) {
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.width = getThumbnailWidth();
        lp.height = getThumbnailHeight();
    }

    /**
     * A fixed autosize width wins; otherwise the float zoomed width is truncated.
     */
    public int getThumbnailWidth() {
        if (mCellWidth > 0) {
            return mCellWidth;
        }

        return (int) mZoomedWidth;
    }

    /**
     * Height is the width divided by the ratio, so a width of 320 with a ratio of 1.6 gives 200.
     */
    public int getThumbnailHeight() {
        return (int) (getThumbnailWidth() / getHeightToWidthRatio());
    }

    /**
     * Uses the autosize ratio while a fixed width is set, otherwise Thumbnail's ratio.
     */
    public float getHeightToWidthRatio() {
        if (mCellWidth > 0) {
            return mRatio;
        } else {

            return Thumbnail.getRatio();
        }
    }

    /**
     * Clears the fixed width so the new zoom level decides the thumbnail size again.
     */
    public void increaseZoomLevel() {
        mCellWidth = -1;
        super.increaseZoomLevel();
    }

    /**
     * Clears the fixed width so the new zoom level decides the thumbnail size again.
     */
    public void decreaseZoomLevel() {
        mCellWidth = -1;
        super.decreaseZoomLevel();
    }

    /*
     * Steps to the zoom level below the first one that fits the required size, then
     *  moves to maximum zoom without notifying and stores the width that we require.
     */
    public void setAutosizeWidth(float forcedWidth, float ratio) {
        // Example with zoom widths 100, 200 and 300 and a forcedWidth of 250: index 1 fails (250 >
        // 200) and index 2 fits, so level 1 is set. If forcedWidth exceeds every width, the loop
        // sets no level. Either way, the level then jumps to the last one without notifying, and
        // mCellWidth overrides the size.
        for (int i = 1; i < STATIC_ZOOM_VALUES.length; ++i)     // Skip zoom level 0
        {
            if (forcedWidth <= STATIC_ZOOM_VALUES[i]) {
                setZoomLevel(i - 1);

                break;
            }
        }

        setZoomLevelWithoutNotify(STATIC_ZOOM_VALUES.length - 1);

        // Set the fixed size.
        mCellWidth = (int) forcedWidth;
        // Any positive truncated width makes getThumbnailWidth and getHeightToWidthRatio use these
        // fixed values.
        mRatio = ratio;

    }

    /**
     * Serialises notifications on this adapter instance, so concurrent callers don't run the
     * superclass notification at the same time.
     */
    @Override
    public void notifyDataSetChanged() {
        synchronized (this) {
            super.notifyDataSetChanged();
        }
    }

    public void setAllowWindowsStudentsToBeSelected(boolean allowed) {
        mCanSelectWindowsStudents = allowed;
    }

    protected void setContainerHeight(View imageHolder, float fontHeight) {
        ViewGroup.LayoutParams lp = imageHolder.getLayoutParams();
        // Fractional heights are truncated, and the params are changed in place.
        lp.height = (int) fontHeight;
    }

    /**
     * Measures a throwaway single-line TextView at textSize sp, limited to deviceWidth with
     * unconstrained height, and adds 2 px to the measured height.
     */
    public int getTextViewHeight(Context context, String text, int textSize, int deviceWidth) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setSingleLine(true);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(widthMeasureSpec, heightMeasureSpec);
        return textView.getMeasuredHeight() + 2;
    }

    public void setMaximumItemWidth(Context context, int maximumWidth) {
        // Leaves 8 dp of margin on each side. Example: 400 px at a density where 8 dp is 16 px
        // gives 400 - 32 = 368.
        mMaximumWidth = (maximumWidth) - ActivityUtils.getPixelsFromDp(context, 8) * 2;

        // Steps the zoom down until its width fits or level 0 is reached, updating mZoomedWidth at
        // each step; if the current level already fits, mZoomedWidth is left unchanged.
        while (StudentAdapter.STATIC_ZOOM_VALUES[getZoomLevel()] > mMaximumWidth && getZoomLevel() > 0) {
            setZoomLevel(getZoomLevel() - 1);
            mZoomedWidth = StudentAdapter.STATIC_ZOOM_VALUES[getZoomLevel()];
        }

        // Notifies even when the zoom level did not change.
        notifyDataSetChanged();
    }
}
