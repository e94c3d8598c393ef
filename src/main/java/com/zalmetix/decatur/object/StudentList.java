/*
 * Creates Core list 14 for the user with its own Notifiable, which turns each list notification
 * into session news. The default list handling runs first. Then, for notifications 10 and 13, the
 * student's session, if there is one, goes to ClientSession.onStatusChanged. Every notification
 * ends with ClientSession.callOnSessionValueChanged(0).
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.Notifiable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

/** All students of the signed-in room (Core list 14).
 * <p>The Core reports changes to a student's session as an update of the student's entry, so the
 * session listeners and the adapter listeners are told from here.
 */
public class StudentList extends CoreList
{
    /**
     * Set as a field initializer, so it already exists when the constructor passes it to
     * createList.
     */
    private Notifiable mNotifiable = new Notifiable()
    {
        @Override
        public void onNotification(int pNotification, int pError, int pPosition, int pToken)
        {
            mDefaultNotifiable.onNotification(pNotification, pError, pPosition, pToken);
            // An added or updated student may have connected or disconnected.
            if (pNotification == 10 || pNotification == 13)
            {
                try
                {
                    int stSession = getCoreMod().getSessionForNode(pToken);
                    // -1 means the student has no session, so there is no status to report.
                    if (stSession != -1)
                    {
                        ClientSession.onStatusChanged(StudentList.this, stSession);
                    }
                }
                catch (CoreMissingException pCoreMissingException)
                {
                    Log.e(pCoreMissingException);
                }
            }
            // Runs for every notification, not only for 10 and 13.
            ClientSession.callOnSessionValueChanged(0);
        }
    };

    public StudentList(CoreInterfaceable coreInterfaceable) throws CoreMissingException
    {
        super(coreInterfaceable);
        mToken = getCoreMod().createList(getUserID(), 14, "", mNotifiable);
    }
}
