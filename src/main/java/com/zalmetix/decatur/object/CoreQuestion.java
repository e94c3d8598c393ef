/*
 * Reads one saved survey question from the shared SurveyQuestionList by its token, fetching the
 * question and answer text afresh on each call.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;

/** A saved survey question, an entry of {@link SurveyQuestionList}.
 */
public class CoreQuestion extends CoreInterfaceObject
{
    /**
     * The token only keys the entry in SurveyQuestionList; nothing is created in the Core.
     */
    public CoreQuestion(CoreInterfaceable coreInterfaceable, int pToken)
    {
        super(coreInterfaceable);
        mToken = pToken;
    }

    /** The question, "" when it is no longer saved. */
    public String getQuestionText() throws CoreMissingException
    {
        return SurveyQuestionList.getInstance().getString(mToken, "Question");
    }

    /** The comma-separated answers, e.g. "Yes,No". */
    public String getAnswerText() throws CoreMissingException
    {
        return SurveyQuestionList.getInstance().getString(mToken, "Answers");
    }
}
