/*
 * Keeps the survey answer sets as JSON items with "Text" and "UserDefined" in the Core config
 * under "Answers", through the add, remove and getString calls of ConfigList. One instance exists
 * per running service. Its constructor seeds the four built-in sets, marked not user-defined, when
 * mStored is false.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.school.tutor.service.NativeService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The answer sets a survey question may use: a few built in, the rest added by the tutor.
 * Kept in the Core config.
 */
public class SurveyAnswerList extends ConfigList
{
    /** Saved on first use. */
    private static final String[] PREDEFINED = {"Yes,No", "True,False", "Agree,Disagree", "A,B,C,D"};

    private static SurveyAnswerList sInstance;

    private SurveyAnswerList(CoreInterfaceable coreInterfaceable) throws CoreMissingException
    {
        super(coreInterfaceable, "Answers");
        if (!mStored)
        {
            for (String aAnswer : PREDEFINED)
            {
                add(toItem(aAnswer, false));
            }
        }
    }

    /** The list of the running service. */
    public static synchronized SurveyAnswerList getInstance() throws CoreMissingException
    {
        NativeService stService = NativeService.getInstance();
        // Rebuilt when the service instance changes, so a new service never uses a list tied to
        // the old service's Core.
        if (sInstance == null || sInstance.mOwner != stService)
        {
            sInstance = new SurveyAnswerList(stService);
        }
        return sInstance;
    }

    /** Is there an answer set with exactly this text? */
    public boolean answerExists(String pAnswerText)
    {
        for (int aIndex = 0; aIndex < getCount(); ++aIndex)
        {
            // The match is exact and case-sensitive: "yes,no" does not match "Yes,No".
            if (getString(getTokenAtIndex(aIndex), "Text").equals(pAnswerText))
            {
                return true;
            }
        }
        return false;
    }

    /** Save an answer set of the tutor's, e.g. "Yes,No,Maybe". */
    public CoreAnswer addUserDefinedAnswer(String pAnswerText) throws CoreMissingException
    {
        // Marked user-defined, unlike the built-in sets, and wrapped with the token that add
        // returns.
        return new CoreAnswer(this, add(toItem(pAnswerText, true)));
    }

    /** Delete answer sets. */
    public void deleteAnswer(List<Integer> pTokens) throws CoreMissingException
    {
        remove(pTokens);
    }

    /**
     * Builds the stored item, e.g. ("Yes,No", false) gives {"Text":"Yes,No","UserDefined":false}.
     */
    private static JSONObject toItem(String pText, boolean pUserDefined)
    {
        JSONObject stItem = new JSONObject();
        try
        {
            stItem.put("Text", pText);
            stItem.put("UserDefined", pUserDefined);
        }
        catch (JSONException pE)
        {
        }
        return stItem;
    }
}
