/*
 * Keeps the survey questions as JSON items with "Question", "Answers" and "Type" in the Core
 * config under "Questions", one instance per running service. addQuestion and modifyQuestion build
 * the item with toItem and store it through ConfigList's add or replace, handing back a
 * CoreQuestion for its token. deleteQuestion removes items by token.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.school.tutor.service.NativeService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The saved survey questions, each with its comma-separated answers. Kept in the Core config.
 */
public class SurveyQuestionList extends ConfigList
{
    private static SurveyQuestionList sInstance;

    private SurveyQuestionList(CoreInterfaceable coreInterfaceable) throws CoreMissingException
    {
        super(coreInterfaceable, "Questions");
    }

    /** The list of the running service. */
    public static synchronized SurveyQuestionList getInstance() throws CoreMissingException
    {
        NativeService stService = NativeService.getInstance();
        // A new service instance gets a new list, bound to its own Core.
        if (sInstance == null || sInstance.mOwner != stService)
        {
            sInstance = new SurveyQuestionList(stService);
        }
        return sInstance;
    }

    /**
     * Save a new question.
     *
     * @param pAnswers Comma-separated answers, e.g. "Yes,No".
     * @param pType    1 when the answers are a saved answer set, 0 when typed in.
     */
    public CoreQuestion addQuestion(String pQuestion, String pAnswers, int pType) throws CoreMissingException
    {
        return new CoreQuestion(this, add(toItem(pQuestion, pAnswers, pType)));
    }

    /** Change a saved question; one no longer saved is saved again. */
    public CoreQuestion modifyQuestion(int pToken, String pQuestion, String pAnswers, int pType) throws CoreMissingException
    {
        // When replace finds no item for pToken, the question is added instead and the result
        // wraps the new token, so callers must take the token from the returned CoreQuestion and
        // not keep pToken.
        if (!replace(pToken, toItem(pQuestion, pAnswers, pType)))
        {
            return addQuestion(pQuestion, pAnswers, pType);
        }
        return new CoreQuestion(this, pToken);
    }

    public void deleteQuestion(List<Integer> pTokens) throws CoreMissingException
    {
        remove(pTokens);
    }

    private static JSONObject toItem(String pQuestion, String pAnswers, int pType)
    {
        JSONObject stItem = new JSONObject();
        try
        {
            // E.g. ("Pick one", "A,B,C,D", 1) gives {"Question":"Pick
            // one","Answers":"A,B,C,D","Type":1}.
            stItem.put("Question", pQuestion);
            stItem.put("Answers", pAnswers);
            stItem.put("Type", pType);
        }
        catch (JSONException pE)
        {
        }
        return stItem;
    }
}
