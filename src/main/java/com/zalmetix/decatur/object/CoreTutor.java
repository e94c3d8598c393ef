/*
 * Reads lesson details live from four string tags of the bound Tutor object, and stages new values
 * in fields until updateObjectives writes them. Reads go through getDetail, which turns a null
 * value or a missing Core into an empty string, so the getters and isModified never see null from
 * the Core. Writes skip null fields, so only details set since construction are changed.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

/** The tutor's lesson details, held on the Core's bound "Tutor" object.
 * <p>The setters only stage a value; {@link #updateObjectives()} hands them to the Core, which keeps
 * them and shows them to the students.
 */
public class CoreTutor extends CoreInterfaceObject
{
    private static final int TAG_TITLE      = 252;
    private static final int TAG_TEACHER    = 254;
    private static final int TAG_OBJECTIVES = 255;
    private static final int TAG_OUTCOME    = 256;

    /**
     * Null until a setter runs, and a null field is never written.
     */
    private String mTutorName;
    private String mLessonTitle;
    private String mObjectives;
    private String mOutcomes;

    public CoreTutor(CoreInterfaceable coreInterfaceable) throws CoreMissingException
    {
        super(coreInterfaceable);
        mToken = getCoreMod().bind("Tutor", null);
    }

    public String getTutorName()
    {
        return getDetail(TAG_TEACHER);
    }

    public String getLessonTitle()
    {
        return getDetail(TAG_TITLE);
    }

    public String getObjectives()
    {
        return getDetail(TAG_OBJECTIVES);
    }

    public String getOutcomes()
    {
        return getDetail(TAG_OUTCOME);
    }

    public void setTutorName(String pTutorName)
    {
        mTutorName = pTutorName;
    }

    public void setLessonTitle(String pLessonTitle)
    {
        mLessonTitle = pLessonTitle;
    }

    public void setObjectives(String pObjectives)
    {
        mObjectives = pObjectives;
    }

    public void setOutcomes(String pOutcomes)
    {
        mOutcomes = pOutcomes;
    }

    /** Hand the staged details to the Core. Details never set are left as they are. */
    public void updateObjectives() throws CoreMissingException
    {
        setDetail(TAG_TEACHER, mTutorName);
        setDetail(TAG_TITLE, mLessonTitle);
        setDetail(TAG_OBJECTIVES, mObjectives);
        setDetail(TAG_OUTCOME, mOutcomes);
    }

    /** Does any value differ from the stored details? Note the order of the arguments. */
    public boolean isModified(String pLessonTitle, String pObjectives, String pOutcomes, String pTutorName)
    {
        // The getters return at least an empty string, so equals always has a receiver; a null
        // argument compares unequal and counts as modified.
        return !getLessonTitle().equals(pLessonTitle) || !getObjectives().equals(pObjectives)
                || !getOutcomes().equals(pOutcomes) || !getTutorName().equals(pTutorName);
    }

    private String getDetail(int pTag)
    {
        try
        {
            String stValue = getCoreMod().getTaggedString(mToken, pTag, "");
            // Guards against a null from the Core even though a default is passed.
            return stValue == null ? "" : stValue;
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
            return "";
        }
    }

    private void setDetail(int pTag, String pValue) throws CoreMissingException
    {
        if (pValue != null)
        {
            getCoreMod().setTaggedString(mToken, pTag, pValue);
        }
    }

    /** The "Tutor" object is bound, so it is unbound. */
    @Override
    public void destroy()
    {
        try
        {
            // Releases the binding made in the constructor; staged values not yet handed over are
            // dropped with the object.
            getCoreMod().unbind(mToken);
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
        }
    }
}
