/*
 * Loads the JSON array stored in the Core config under ("Survey", key) once, in the constructor,
 * and keeps it as a list of JSONObjects. Every change (add, replace or remove) rewrites the whole
 * array to the config. It then notifies the list's default notifiable, with the item's index as
 * context and its token as extra. mNextToken starts one above the highest stored token; for
 * example, stored tokens 1, 4 and 2 give 5.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The items of a list kept in the Core config ("Survey", key) as a JSON array. Each item
 * carries its own token; tokens are never reused. Changes are told to the list's listeners.
 */
abstract class ConfigList extends CoreList
{
    /** The service the list was made for. */
    final CoreInterfaceable         mOwner;
    private final String            mKey;
    private final List<JSONObject>  mItems     = new ArrayList<>();
    private int                     mNextToken = 1;
    /** Was the list found in the config? */
    final boolean                   mStored;

    ConfigList(CoreInterfaceable pOwner, String pKey) throws CoreMissingException
    {
        super(pOwner);
        mOwner = pOwner;
        mKey = pKey;
        String stStored = getCoreMod().getConfigString("Survey", pKey, "");
        // An empty string means the key was never written; it is then parsed as "[]" and mStored
        // is false.
        mStored = !stStored.isEmpty();
        try
        {
            JSONArray stItems = new JSONArray(mStored ? stStored : "[]");
            for (int aIndex = 0; aIndex < stItems.length(); ++aIndex)
            {
                JSONObject stItem = stItems.getJSONObject(aIndex);
                mItems.add(stItem);
                // An item that is not an object, or has no Token, throws. The catch keeps the
                // items read before it and drops the rest.
                mNextToken = Math.max(mNextToken, stItem.getInt("Token") + 1);
            }
        }
        catch (JSONException pE)
        {
            Log.e(pE);
        }
    }

    @Override
    public int getCount()
    {
        return mItems.size();
    }

    @Override
    public int getTokenAtIndex(int pIndex)
    {
        // Out-of-range indexes and items without a Token both give -1.
        return pIndex >= 0 && pIndex < mItems.size() ? mItems.get(pIndex).optInt("Token", -1) : -1;
    }

    @Override
    public int getIndexOfToken(int pToken)
    {
        for (int aIndex = 0; aIndex < mItems.size(); ++aIndex)
        {
            if (getTokenAtIndex(aIndex) == pToken)
            {
                return aIndex;
            }
        }
        return -1;
    }

    /** A value of an item, "" when the item or value is missing. */
    String getString(int pToken, String pName)
    {
        int stIndex = getIndexOfToken(pToken);
        return stIndex == -1 ? "" : mItems.get(stIndex).optString(pName, "");
    }

    /** Append an item, giving it the next token. */
    int add(JSONObject pItem) throws CoreMissingException
    {
        // Post-increment: the item gets the current value and the counter moves past it.
        int stToken = mNextToken++;
        setToken(pItem, stToken);
        mItems.add(pItem);
        save();
        // Context is the new last index; for example, a list of size 3 after the add reports index
        // 2.
        mDefaultNotifiable.onNotification(10, 0, mItems.size() - 1, stToken);
        return stToken;
    }

    /** @return false when no item has the token. */
    boolean replace(int pToken, JSONObject pItem) throws CoreMissingException
    {
        int stIndex = getIndexOfToken(pToken);
        if (stIndex == -1)
        {
            return false;
        }
        // The token is written into the new object, so the replacement keeps the old token even if
        // pItem carried another.
        setToken(pItem, pToken);
        mItems.set(stIndex, pItem);
        save();
        mDefaultNotifiable.onNotification(13, 0, stIndex, pToken);
        return true;
    }

    void remove(List<Integer> pTokens) throws CoreMissingException
    {
        for (int aToken : pTokens)
        {
            int stIndex = getIndexOfToken(aToken);
            if (stIndex != -1)
            {
                // The index is looked up again for each token, because earlier removals shift
                // later items down. Unknown or repeated tokens are skipped, and each removal saves
                // and notifies on its own, with the index it had at that moment.
                mItems.remove(stIndex);
                save();
                mDefaultNotifiable.onNotification(12, 0, stIndex, aToken);
            }
        }
    }

    private static void setToken(JSONObject pItem, int pToken)
    {
        try
        {
            pItem.put("Token", pToken);
        }
        catch (JSONException pE)
        {
        }
    }

    private void save() throws CoreMissingException
    {
        // The whole list is serialised on every change, so the stored text always mirrors mItems,
        // Token values included.
        getCoreMod().setConfigString("Survey", mKey, new JSONArray(mItems).toString());
    }
}
