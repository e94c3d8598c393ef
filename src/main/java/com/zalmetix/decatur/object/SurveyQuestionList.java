package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.school.tutor.service.NativeService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The saved survey questions, each with its comma-separated answers. Kept in the Core config.
 */
public class SurveyQuestionList extends CoreList
{
    private static SurveyQuestionList sInstance;

    private final CoreInterfaceable mOwner;
    private final ConfigItems       mItems;

    private SurveyQuestionList(CoreInterfaceable coreInterfaceable) throws CoreMissingException
    {
        super(coreInterfaceable);
        mOwner = coreInterfaceable;
        mItems = new ConfigItems(this, "Questions");
    }

    /** The list of the running service. */
    public static synchronized SurveyQuestionList getInstance() throws CoreMissingException
    {
        NativeService stService = NativeService.getInstance();
        if (sInstance == null || sInstance.mOwner != stService)
        {
            sInstance = new SurveyQuestionList(stService);
        }
        return sInstance;
    }

    @Override
    public int getCount()
    {
        return mItems.getCount();
    }

    @Override
    public int getTokenAtIndex(int pIndex)
    {
        return mItems.getTokenAtIndex(pIndex);
    }

    @Override
    public int getIndexOfToken(int pToken)
    {
        return mItems.getIndexOfToken(pToken);
    }

    /** A value of a saved question, "" when there is none. */
    String getString(int pToken, String pName)
    {
        return mItems.getString(pToken, pName);
    }

    /**
     * Save a new question.
     *
     * @param pAnswers Comma-separated answers, e.g. "Yes,No".
     * @param pType    1 when the answers are a saved answer set, 0 when typed in.
     */
    public CoreQuestion addQuestion(String pQuestion, String pAnswers, int pType) throws CoreMissingException
    {
        return new CoreQuestion(this, mItems.add(toItem(pQuestion, pAnswers, pType)));
    }

    /** Change a saved question; one no longer saved is saved again. */
    public CoreQuestion modifyQuestion(int pToken, String pQuestion, String pAnswers, int pType) throws CoreMissingException
    {
        if (!mItems.replace(pToken, toItem(pQuestion, pAnswers, pType)))
        {
            return addQuestion(pQuestion, pAnswers, pType);
        }
        return new CoreQuestion(this, pToken);
    }

    public void deleteQuestion(List<Integer> pTokens) throws CoreMissingException
    {
        mItems.remove(pTokens);
    }

    private static JSONObject toItem(String pQuestion, String pAnswers, int pType)
    {
        JSONObject stItem = new JSONObject();
        try
        {
            stItem.put("Question", pQuestion);
            stItem.put("Answers", pAnswers);
            stItem.put("Type", pType);
        }
        catch (JSONException pE)
        {
        }
        return stItem;
    }

    /**
     * The items of a list kept in the Core config ("Survey", key) as a JSON array. Each item
     * carries its own token; tokens are never reused. Changes are told to the list's listeners.
     */
    static class ConfigItems
    {
        private final CoreList          mList;
        private final String            mKey;
        private final List<JSONObject>  mItems     = new ArrayList<>();
        private int                     mNextToken = 1;
        /** Was the list found in the config? */
        final boolean                   mStored;

        ConfigItems(CoreList pList, String pKey) throws CoreMissingException
        {
            mList = pList;
            mKey = pKey;
            String stStored = pList.getCoreMod().getConfigString("Survey", pKey, "");
            mStored = !stStored.isEmpty();
            try
            {
                JSONArray stItems = new JSONArray(mStored ? stStored : "[]");
                for (int aIndex = 0; aIndex < stItems.length(); ++aIndex)
                {
                    JSONObject stItem = stItems.getJSONObject(aIndex);
                    mItems.add(stItem);
                    mNextToken = Math.max(mNextToken, stItem.getInt("Token") + 1);
                }
            }
            catch (JSONException pE)
            {
                Log.e(pE);
            }
        }

        int getCount()
        {
            return mItems.size();
        }

        int getTokenAtIndex(int pIndex)
        {
            return pIndex >= 0 && pIndex < mItems.size() ? mItems.get(pIndex).optInt("Token", -1) : -1;
        }

        int getIndexOfToken(int pToken)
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
            int stToken = mNextToken++;
            setToken(pItem, stToken);
            mItems.add(pItem);
            save();
            mList.mDefaultNotifiable.onNotification(10, 0, mItems.size() - 1, stToken);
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
            setToken(pItem, pToken);
            mItems.set(stIndex, pItem);
            save();
            mList.mDefaultNotifiable.onNotification(13, 0, stIndex, pToken);
            return true;
        }

        void remove(List<Integer> pTokens) throws CoreMissingException
        {
            for (int aToken : pTokens)
            {
                int stIndex = getIndexOfToken(aToken);
                if (stIndex != -1)
                {
                    mItems.remove(stIndex);
                    save();
                    mList.mDefaultNotifiable.onNotification(12, 0, stIndex, aToken);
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
            mList.getCoreMod().setConfigString("Survey", mKey, new JSONArray(mItems).toString());
        }
    }
}
