/*
 * Reads one saved answer set from the shared SurveyAnswerList by its token, fetching each field
 * afresh on every call instead of holding a copy.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;

/** A saved answer set, an entry of {@link SurveyAnswerList}.
 */
public class CoreAnswer extends CoreInterfaceObject
{
    /**
     * The token only keys the entry in SurveyAnswerList; no Core object is created or bound here.
     */
    public CoreAnswer(CoreInterfaceable coreInterfaceable, int pToken)
    {
        super(coreInterfaceable);
        mToken = pToken;
    }

    /** The comma-separated answers, "" when the set is no longer saved. */
    public String getText() throws CoreMissingException
    {
        return SurveyAnswerList.getInstance().getString(mToken, "Text");
    }

    /** Was the set added by the tutor rather than built in? */
    public boolean isUserDefined() throws CoreMissingException
    {
        // Any stored value other than exactly "true", including "", reads as false.
        return SurveyAnswerList.getInstance().getString(mToken, "UserDefined").equals("true");
    }
}
