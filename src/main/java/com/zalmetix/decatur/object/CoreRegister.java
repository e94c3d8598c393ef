/*
 * Runs the class register as a survey. sendSurvey first clears the previous register, saves the
 * new field settings in the Core config so the constructor can restore them next time, then starts
 * the survey with a JSON description of the fields. The setState override mirrors each recipient's
 * state into session tag 228 and clears the answer tags when a student is asked again. The
 * recipient map and listeners come from CoreSurvey; cancelSurvey keeps answers, while signOut
 * wipes them.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.CoreMod;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The class register: a survey that asks students for their details.
 * <p>Answers arrive on the students' sessions (tags 19, 237-242); each recipient's state is kept in
 * session tag 228 for {@link ClientSession}. The last register settings are kept in the Core config.
 */
public class CoreRegister extends CoreSurvey
{
    /** Session tags of the register answers, cleared when a student is asked again. */
    private static final int[] ANSWER_TAGS = {237, 238, 239, 240, 241, 242};

    /**
     * Always a private copy; getRegister and sendSurvey copy on the way out and in, so callers
     * cannot change it behind the saved config.
     */
    private Register mRegister;

    public CoreRegister(CoreInterfaceable coreInterfaceable) throws CoreMissingException
    {
        super(coreInterfaceable, "Register");
        CoreMod stCore = getCoreMod();
        // Restores the last register sent; with nothing saved this is a register with no fields
        // and empty labels.
        mRegister = new Register(stCore.getConfigInt("Register", "Fields", 0),
                                 stCore.getConfigString("Register", "Field1Text", ""),
                                 stCore.getConfigString("Register", "Field2Text", ""));
    }

    /** The settings of the last register sent; a copy the caller may change. */
    public Register getRegister()
    {
        // The outer class can use the private constructor, so the copy keeps the field bits and
        // both labels exactly.
        return new Register(mRegister.mFields, mRegister.mField1Text, mRegister.mField2Text);
    }

    /**
     * Ask students for the fields of a register, and keep its settings for next time. The last
     * register's results are cleared.
     *
     * @param pTargets The students; an empty list means every connected student.
     */
    public void sendSurvey(Register pRegister, List<Client> pTargets) throws CoreMissingException
    {
        // Clears the previous register's recipients and answers before the new one starts, so old
        // results cannot mix with new ones.
        signOut();
        mRegister = new Register(pRegister.mFields, pRegister.mField1Text, pRegister.mField2Text);
        CoreMod stCore = getCoreMod();
        stCore.setConfigInt("Register", "Fields", mRegister.mFields);
        stCore.setConfigString("Register", "Field1Text", mRegister.mField1Text);
        stCore.setConfigString("Register", "Field2Text", mRegister.mField2Text);

        JSONObject stSurvey = new JSONObject();
        try
        {
            stSurvey.put("Type", 1);
            stSurvey.put("Fields", mRegister.mFields);
            stSurvey.put("CustomField1", mRegister.mField1Text);
            stSurvey.put("CustomField2", mRegister.mField2Text);
        }
        catch (JSONException pE)
        {
        }
        // start is given the targets as passed, so an empty list reaches it unchanged.
        start(pTargets, stSurvey);
    }

    @Override
    protected void setState(int pSession, int pState) throws CoreMissingException
    {
        // The base state is set first, then the same value is written to tag 228 where
        // ClientSession reads it.
        super.setState(pSession, pState);
        getCoreMod().setTaggedInt(pSession, 228, pState);
        // Only a newly asked student has the answer tags blanked, so a student's earlier answers
        // never pass for a reply to this register.
        if (pState == ClientSession.REGISTER_PENDING)
        {
            for (int aTag : ANSWER_TAGS)
            {
                getCoreMod().setTaggedString(pSession, aTag, "");
            }
        }
    }

    /** The answers are already on the session. */
    @Override
    protected boolean acceptResponse(int pSession)
    {
        // Every response is taken as given; there is nothing to copy off the session.
        return true;
    }

    /** Stop the register; the students still to answer get it withdrawn. The answers stay. */
    public void cancelSurvey()
    {
        try
        {
            withdraw();
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
        }
        // Listeners are told even when withdraw failed because the Core was missing.
        for (SurveyListener aListener : getListeners())
        {
            aListener.onCancelled();
        }
    }

    /** Clear the register: its recipients, their state and their answers. */
    public void signOut()
    {
        try
        {
            withdraw();
            // Iterates a copy of the keys so the map can change while the Core is updated; 0
            // resets the state tag.
            for (Integer aSession : new ArrayList<>(mRecipients.keySet()))
            {
                getCoreMod().setTaggedInt(aSession, 228, 0);
                for (int aTag : ANSWER_TAGS)
                {
                    getCoreMod().setTaggedString(aSession, aTag, "");
                }
            }
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
        }
        // Runs even after a Core failure, so the register always ends up with no recipients.
        mRecipients.clear();
    }

    /** Are there register results to clear or print? */
    public boolean hasValidToken()
    {
        return !mRecipients.isEmpty();
    }

    public int getPendingCount()
    {
        return countPending();
    }

    /** Recipients that have not dropped out, so a drop-out does not count as registered. */
    public int getRecipientCount()
    {
        int stCount = 0;
        // The map is shared with CoreSurvey, so it is read under its lock; e.g. three recipients
        // with one REGISTER_FAILED count as 2.
        synchronized (mRecipients)
        {
            for (int aState : mRecipients.values())
            {
                if (aState != ClientSession.REGISTER_FAILED)
                {
                    ++stCount;
                }
            }
        }
        return stCount;
    }

    public void clearListeners()
    {
        // Clears the inherited list directly, without the locking or notices any other path may
        // use.
        mListeners.clear();
    }

    /** The fields a register asks for (kStudentRegister* bits) and the labels of the two custom ones. */
    public static class Register
    {
        private static final int FORENAME      = 1;
        private static final int SURNAME       = 2;
        private static final int CLASSNAME     = 4;
        private static final int STUDENT_ID    = 8;
        private static final int CUSTOM_FIELD1 = 16;
        private static final int CUSTOM_FIELD2 = 32;
        private static final int USERNAME      = 512;

        private int    mFields;
        private String mField1Text;
        private String mField2Text;

        /** A register asking for nothing yet. */
        public Register()
        {
            this(0, "", "");
        }

        /**
         * Private so that outside callers start from an empty register and build it up with the
         * setters.
         */
        private Register(int pFields, String pField1Text, String pField2Text)
        {
            mFields = pFields;
            mField1Text = pField1Text;
            mField2Text = pField2Text;
        }

        private boolean use(int pField)
        {
            // Bits combine freely: FORENAME | SURNAME is 3, and use(SURNAME) tests 3 & 2, which is
            // non-zero.
            return (mFields & pField) != 0;
        }

        private void set(int pField, boolean pUse)
        {
            // Sets or clears one bit only: with mFields 3, set(SURNAME, false) gives 3 & ~2 = 1.
            mFields = pUse ? mFields | pField : mFields & ~pField;
        }

        public boolean useLoggedOnUserName()
        {
            return use(USERNAME);
        }

        public void setLoggedOnUserName(boolean pUse)
        {
            set(USERNAME, pUse);
        }

        public boolean useFirstname()
        {
            return use(FORENAME);
        }

        public void setFirstname(boolean pUse)
        {
            set(FORENAME, pUse);
        }

        public boolean useSurname()
        {
            return use(SURNAME);
        }

        public void setSurname(boolean pUse)
        {
            set(SURNAME, pUse);
        }

        public boolean useClassname()
        {
            return use(CLASSNAME);
        }

        public void setClassname(boolean pUse)
        {
            set(CLASSNAME, pUse);
        }

        public boolean useStudentNo()
        {
            return use(STUDENT_ID);
        }

        public void setStudentNo(boolean pUse)
        {
            set(STUDENT_ID, pUse);
        }

        public boolean useField1()
        {
            return use(CUSTOM_FIELD1);
        }

        public void setField1(boolean pUse)
        {
            set(CUSTOM_FIELD1, pUse);
        }

        public boolean useField2()
        {
            return use(CUSTOM_FIELD2);
        }

        public void setField2(boolean pUse)
        {
            set(CUSTOM_FIELD2, pUse);
        }

        public String getField1Text()
        {
            return mField1Text;
        }

        public void setField1Text(String pText)
        {
            mField1Text = pText;
        }

        public String getField2Text()
        {
            return mField2Text;
        }

        public void setField2Text(String pText)
        {
            mField2Text = pText;
        }

        /** How many fields are asked for, 0 to 7. */
        public int getNumberOfDisplayedFields()
        {
            // Counts set bits, so FORENAME, SURNAME and USERNAME (1 + 2 + 512 = 515) give 3.
            return Integer.bitCount(mFields);
        }

        /** Is at least one field asked for? Custom field labels are checked when the register is sent. */
        public boolean canRegister()
        {
            // True for any set bit, including one whose custom label is still empty.
            return mFields != 0;
        }
    }
}
