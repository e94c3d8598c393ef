/*
 * Builds one child view per adapter item inside a vertical LinearLayout and rebuilds all of them
 * whenever the adapter, its data or a listener changes. setAdapter attaches mObserver so that data
 * changes call refresh, and the listener setters call refresh so the new listeners are wired onto
 * freshly built children.
 */
package com.zalmetix.library.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A vertical list that does not scroll: one child per adapter item, rebuilt whenever the adapter
 * reports a change. It is no AdapterView, so the item listeners are given a null parent.
 */
public class LinearListView extends LinearLayout
{
    private ListAdapter mAdapter;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener;

    /**
     * A change and an invalidation both lead to a full rebuild, since refresh reuses no child.
     */
    private final DataSetObserver mObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            refresh();
        }

        @Override
        public void onInvalidated()
        {
            refresh();
        }
    };

    public LinearListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(ListAdapter adapter)
    {
        // The old adapter is unregistered first, so its later changes no longer rebuild this list.
        if (mAdapter != null)
            mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (mAdapter != null)
            mAdapter.registerDataSetObserver(mObserver);
        refresh();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
    {
        mOnItemClickListener = listener;
        refresh();
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener)
    {
        mOnItemLongClickListener = listener;
        refresh();
    }

    private void refresh()
    {
        // All old children go first, so a null adapter or an adapter with zero items leaves the
        // list empty.
        removeAllViews();
        if (mAdapter == null)
            return;

        for (int i = 0; i < mAdapter.getCount(); i++)
        {
            final int position = i;
            // convertView is always null, so the adapter builds a new view for every item on every
            // refresh.
            final View child = mAdapter.getView(position, null, this);

            if (mOnItemClickListener != null)
            {
                child.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The item id is read from the adapter at click time, not when the child
                        // was built.
                        mOnItemClickListener.onItemClick(null, child, position, mAdapter.getItemId(position));
                    }
                });
            }
            if (mOnItemLongClickListener != null)
            {
                child.setOnLongClickListener(new OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        // The listener's return value decides whether the long press is consumed.
                        return mOnItemLongClickListener.onItemLongClick(null, child, position, mAdapter.getItemId(position));
                    }
                });
            }
            addView(child);
        }
    }
}
