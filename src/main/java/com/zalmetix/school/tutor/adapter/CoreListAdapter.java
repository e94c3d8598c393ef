/*
 * Base adapter whose rows are the tokens of a CoreList held in the inherited mBackingList. Callers
 * switch change tracking on and off with addBackingListListener and removeBackingListListener.
 * setBackingList moves the listener when the list is swapped, so a list that is not current never
 * keeps it. Any change reported by the list leads to a full redraw, and the row count is the
 * list's count, or zero without a list.
 */
package com.zalmetix.school.tutor.adapter;

import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import com.zalmetix.decatur.object.CoreList;

/**
 * Adapter over a CoreList of tokens; subclasses turn the tokens into rows. While listening, any
 * change to the list redraws the rows, from whichever thread the list reports on.
 */
public abstract class CoreListAdapter extends TutorActionBarAdapter
{
	/**
	 * Whether tracking is wanted. It stays true while the list is null, so a list set later gets
	 * the listener.
	 */
	private boolean mListening = false;

	/**
	 * Every kind of change is treated the same way. The position and token are ignored and all
	 * rows are redrawn.
	 */
	private final CoreList.ListListenable mBackingListListener = new CoreList.ListListenable()
	{
		@Override
		public void listUpdated(int pos, int token)
		{
			notifyDataSetChangedSafe();
		}

		@Override
		public void listItemUpdated(int pos, int token)
		{
			notifyDataSetChangedSafe();
		}

		@Override
		public void listItemAdded(int pos, int token)
		{
			notifyDataSetChangedSafe();
		}

		@Override
		public void listItemRemoved(int pos, int token)
		{
			notifyDataSetChangedSafe();
		}

		@Override
		public void listItemCleared(int pos, int token)
		{
			notifyDataSetChangedSafe();
		}
	};

	public CoreListAdapter(Handler handler, FragmentActivity activity, CoreList backingList)
	{
		super(handler, activity);
		// The listener is not attached here. Tracking starts only with addBackingListListener.
		mBackingList = backingList;
	}

	/**
	 * The listener, when attached, moves to the new list.
	 */
	public void setBackingList(CoreList backingList)
	{
		// Detaching from the old list before the swap stops it from redrawing this adapter after
		// it is replaced.
		if (mListening && (mBackingList != null))
			mBackingList.removeListener(mBackingListListener);
		mBackingList = backingList;
		if (mListening && (mBackingList != null))
			mBackingList.addListener(mBackingListListener);
	}

	public void addBackingListListener()
	{
		mListening = true;
		if (mBackingList != null)
			mBackingList.addListener(mBackingListListener);
	}

	public void removeBackingListListener()
	{
		mListening = false;
		if (mBackingList != null)
			mBackingList.removeListener(mBackingListListener);
	}

	@Override
	public int getCount()
	{
		// A null list gives no rows. TabAdapter builds its single all-students tab on this zero.
		if (mBackingList == null)
			return 0;
		return mBackingList.getCount();
	}
}
