/*
 * A live view of a Core list. Count, token and index lookups all ask the Core on each call, so the
 * view always reflects the Core and degrades to empty or -1 when the Core is missing. Subclasses
 * or owners set the token when they create the Core list and pass mDefaultNotifiable. That
 * notifiable then fans the Core's list notifications out to the registered ListListenable objects,
 * and destroy closes the list and drops them.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.Notifiable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper around a Core list: a live view of tokens that changes under the Core's list
 * notifications. Subclasses create the Core list and hand it {@link #mDefaultNotifiable}.
 */
public class CoreList extends CoreInterfaceObject
{
    /**
     * Guarded by its own monitor, since listeners are added and removed from callers while
     * notifications may arrive on another thread.
     */
    private final List<ListListenable> mListeners = new ArrayList<>();

    /** Turns the Core's list notifications into {@link ListListenable} calls (context = position, extra = token). */
    protected Notifiable mDefaultNotifiable = new Notifiable()
    {
        @Override
        public void onNotification(int pNotification, int pError, int pPosition, int pToken)
        {
            Log.logNotification("CoreList", pNotification, pError, pPosition, pToken);
            ListListenable[] stListeners;
            synchronized (mListeners)
            {
                // Listeners are copied under the lock and called outside it, so a listener can
                // remove itself during a callback without a concurrent modification error.
                stListeners = mListeners.toArray(new ListListenable[0]);
            }
            for (ListListenable aListener : stListeners)
            {
                // Each notification code maps to one listener call; any other code is logged but
                // reaches no listener.
                switch (pNotification)
                {
                    case 8:
                        aListener.listItemCleared(pPosition, pToken);
                        break;
                    case 9:
                        aListener.listUpdated(pPosition, pToken);
                        break;
                    case 10:
                        aListener.listItemAdded(pPosition, pToken);
                        break;
                    case 12:
                        aListener.listItemRemoved(pPosition, pToken);
                        break;
                    case 13:
                        aListener.listItemUpdated(pPosition, pToken);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /** The token stays -1 until a subclass creates its Core list. */
    public CoreList(CoreInterfaceable coreInterfaceable)
    {
        super(coreInterfaceable);
    }

    /** Number of tokens in the list; 0 when the Core is missing. */
    public int getCount()
    {
        try
        {
            // With the token still -1, the call goes to the Core with that token as it stands.
            return getCoreMod().getListSize(mToken, 0);
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
            return 0;
        }
    }

    /** Token at an index; -1 when there is none. */
    public int getTokenAtIndex(int pIndex)
    {
        try
        {
            return getCoreMod().getListedNode(mToken, pIndex);
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
            return -1;
        }
    }

    /** First index of a token; -1 when it is not listed. */
    public int getIndexOfToken(int pToken)
    {
        // Each step asks the Core for one token; with no Core, getCount is 0 and the answer is -1.
        int stCount = getCount();
        for (int aIndex = 0; aIndex < stCount; ++aIndex)
        {
            if (getTokenAtIndex(aIndex) == pToken)
            {
                return aIndex;
            }
        }
        return -1;
    }

    /** A listener added twice is kept once. */
    public void addListener(ListListenable pListener)
    {
        synchronized (mListeners)
        {
            // Identity follows the listener's equals method, which ListListenable does not
            // override.
            if (!mListeners.contains(pListener))
            {
                mListeners.add(pListener);
            }
        }
    }

    public void removeListener(ListListenable pListener)
    {
        synchronized (mListeners)
        {
            mListeners.remove(pListener);
        }
    }

    /** Close the Core list and drop the listeners. */
    @Override
    public void destroy()
    {
        // Listeners go first, so nothing is told about changes while the list is closing.
        synchronized (mListeners)
        {
            mListeners.clear();
        }
        // Only a list that was actually created is closed; a bare CoreList never has one.
        if (mToken != -1)
        {
            try
            {
                getCoreMod().closeList(mToken);
            }
            catch (CoreMissingException pCoreMissingException)
            {
                Log.e(pCoreMissingException);
            }
        }
    }

    /** Changes to a list; override the ones wanted. pos is the position in the list, token the item's token. */
    public static class ListListenable
    {
        public void listUpdated(int pos, int token)
        {
        }

        public void listItemUpdated(int pos, int token)
        {
        }

        public void listItemAdded(int pos, int token)
        {
        }

        public void listItemRemoved(int pos, int token)
        {
        }

        public void listItemCleared(int pos, int token)
        {
        }
    }
}
