/*
 * Keeps a selection of integer tokens for a list adapter and turns taps and long presses into
 * changes to it. Every change goes through getModifiableSelectedTokens and then
 * onSelectionChanged, which tells the listener whether anything is left selected. Tokens map to
 * items through getItemAsToken and getItemFromToken, which default to positions and may be
 * overridden. The click handlers change the selection and then call notifyDataSetChanged, which
 * also fans out to the registered notify listeners. notifyDataSetChangedSafe lets worker threads
 * request the same redraw through mHandler.
 */
package com.zalmetix.library.common.adapter;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.zalmetix.library.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter whose items can be selected, and which serves as its list's item click listeners. The
 * selection is a list of item tokens (by default, positions).
 * <br/> A tap selects the tapped item alone, or deselects it when it is the only one selected.
 * <br/> A long press switches multi-select on or off and selects the item; while multi-select is
 * on, a tap adds or removes the item.
 */
public abstract class MultiSelectAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    public interface OnSelectionChangedListener
    {
        void onSomethingSelected();

        void onNothingSelected();
    }

    public interface OnNotifyDataSetChangedListener
    {
        void onNotifyDataSetChanged();
    }

    /**
     * The handler notifyDataSetChangedSafe posts to; it should run on the main looper, since the
     * notify it posts touches the list.
     */
    protected Handler mHandler;
    protected OnSelectionChangedListener mOnSelectionChangedListener;
    /**
     * While false, a tap replaces the selection; while true, a tap adds or removes one token.
     */
    protected boolean mMultiSelectActive = false;

    /**
     * Synchronized, because worker threads read the selection.
     */
    private final List<Integer> mSelection = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * Plain list with no lock: listeners are meant to be added and called on the main thread.
     */
    private final List<OnNotifyDataSetChangedListener> mNotifyListeners = new ArrayList<OnNotifyDataSetChangedListener>();

    public MultiSelectAdapter(Handler handler)
    {
        mHandler = handler;
    }

    /**
     * Null removes the listener.
     */
    public void setOnSelectionChangedListener(OnSelectionChangedListener listener)
    {
        mOnSelectionChangedListener = listener;
    }

    public void addOnNotifyDataSetChangedListener(OnNotifyDataSetChangedListener listener)
    {
        mNotifyListeners.add(listener);
    }

    @Override
    public void notifyDataSetChanged()
    {
        // The adapter's own observers are told first, then each added listener in the order it was
        // added.
        super.notifyDataSetChanged();
        for (OnNotifyDataSetChangedListener listener : mNotifyListeners)
        {
            listener.onNotifyDataSetChanged();
        }
    }

    /**
     * May be called from any thread: off the main thread the notify is posted to mHandler.
     */
    public void notifyDataSetChangedSafe()
    {
        // On the main thread the notify runs at once; otherwise it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            notifyDataSetChanged();
        } else
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The list the selection is kept in. Subclasses may keep it elsewhere; this is never called
     * while the adapter is being constructed.
     */
    protected List<Integer> getModifiableSelectedTokens()
    {
        return mSelection;
    }

    /**
     * @return a copy of the selected tokens, in the order they were selected
     */
    public List<Integer> getSelectedTokens()
    {
        List<Integer> selected = getModifiableSelectedTokens();
        // The lock is the synchronized list's own monitor, so copying it cannot interleave with an
        // add or remove from another thread.
        synchronized (selected)
        {
            return new ArrayList<Integer>(selected);
        }
    }

    public int[] getSelectedTokenListAsArray()
    {
        return CollectionUtils.convertIntegerListToArray(getSelectedTokens());
    }

    /**
     * A token already selected is ignored. Does not notify the list, so it may be called while a
     * row is being drawn.
     */
    public void addSelectedToken(int token)
    {
        List<Integer> selected = getModifiableSelectedTokens();
        synchronized (selected)
        {
            // Checking and adding under one lock keeps a token from being added twice by two
            // threads at once.
            if (selected.contains(token))
                return;
            selected.add(token);
        }
        // The listener is called after the lock is released, so its code cannot hold up other
        // threads reading the selection.
        onSelectionChanged();
    }

    public void addSelectedToken(int[] tokens)
    {
        for (int token : tokens)
        {
            addSelectedToken(token);
        }
    }

    public void removeSelectedToken(int token)
    {
        // Integer.valueOf makes this remove the token by value; remove(int) would remove by index.
        // The listener is told only when something was removed.
        if (getModifiableSelectedTokens().remove(Integer.valueOf(token)))
            onSelectionChanged();
    }

    public void clearSelections()
    {
        getModifiableSelectedTokens().clear();
        // Called even when the selection was already empty, so the listener always hears
        // onNothingSelected here.
        onSelectionChanged();
    }

    /**
     * Selects the item at the position, or deselects it when it is selected.
     */
    public void toggleSelectedIndex(int position)
    {
        // The position is mapped to a token through the item, so overridden token schemes work
        // here too.
        Integer token = getItemAsToken(getItem(position));
        List<Integer> selected = getModifiableSelectedTokens();
        synchronized (selected)
        {
            // remove returns false when the token was absent, so a single call both tests and
            // deselects.
            if (!selected.remove(token))
                selected.add(token);
        }
        onSelectionChanged();
    }

    private void onSelectionChanged()
    {
        if (mOnSelectionChangedListener == null)
            return;
        // A listener set to null is skipped; otherwise exactly one of its two methods is called
        // per change.
        if (getModifiableSelectedTokens().isEmpty())
            mOnSelectionChangedListener.onNothingSelected();
        else
            mOnSelectionChangedListener.onSomethingSelected();
    }

    /**
     * @return the position of the first selected token, or -1
     */
    public int getSelectedIndex()
    {
        List<Integer> selected = getSelectedTokens();
        if (selected.isEmpty())
            return -1;
        // With the default tokens each step scans the list again in getItemAsToken, so this costs
        // about count × count comparisons.
        for (int i = 0; i < getCount(); i++)
        {
            if (selected.get(0).equals(getItemAsToken(getItem(i))))
                return i;
        }
        return -1;
    }

    /**
     * By default a token is the item's position, or -1 when the item is not in the list.
     */
    public Integer getItemAsToken(Object item)
    {
        // Items are matched by equals, so with duplicate items every copy maps to the first
        // position; a null item throws.
        for (int i = 0; i < getCount(); i++)
        {
            if (item.equals(getItem(i)))
                return i;
        }
        return -1;
    }

    public Object getItemFromToken(int token)
    {
        return getItem(token);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * parent may be null (LinearListView).
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // In multi-select the tap only toggles; the clearing below applies to single-select taps
        // alone.
        if (!mMultiSelectActive)
        {
            Integer token = getItemAsToken(getItem(position));
            List<Integer> selected = getModifiableSelectedTokens();
            synchronized (selected)
            {
                // The toggle below then deselects the only selected item, or selects the tapped
                // one alone.
                if (!(selected.size() == 1 && selected.contains(token)))
                    selected.clear();
            }
        }
        // Example in single-select: with [2] selected, tapping 2 leaves [2] and the toggle empties
        // it; tapping 5 clears [2] and the toggle gives [5].
        toggleSelectedIndex(position);
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Each long press flips the mode. Example: mode off with [2] selected, long press on 4
        // turns it on and gives [2, 4]; the earlier selection is kept.
        mMultiSelectActive = !mMultiSelectActive;
        // Only an unselected item is toggled, so a long press never deselects.
        if (!getModifiableSelectedTokens().contains(getItemAsToken(getItem(position))))
            toggleSelectedIndex(position);
        notifyDataSetChanged();
        // Returning true consumes the press, so no click follows it.
        return true;
    }
}
