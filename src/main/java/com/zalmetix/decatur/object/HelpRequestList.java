/*
 * Presents the students with an active help request as a CoreList. It is built on each call by
 * walking the service's student list and keeping each token whose Client reports an active
 * request. It holds no token or cache, so count, index and token lookups each rebuild the list;
 * they agree with each other only while requests don't change between calls.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.school.tutor.service.NativeService;

import java.util.ArrayList;
import java.util.List;

/** The students with an active help request (session tag 408).
 * <p>A filter over the student list read afresh on each call, so it is always current; the
 * adapters hear of changes through {@link ClientSession.AdapterListenable}.
 */
public class HelpRequestList extends CoreList
{
    private HelpRequestList(CoreInterfaceable coreInterfaceable)
    {
        super(coreInterfaceable);
    }

    /** The list for the running service. It keeps no state of its own. */
    public static HelpRequestList getInstance() throws CoreMissingException
    {
        return new HelpRequestList(NativeService.getInstance());
    }

    private List<Integer> getRequests()
    {
        List<Integer> stTokens = new ArrayList<>();
        try
        {
            // If the service is gone, the error is logged and whatever was gathered so far is
            // returned, possibly an empty list.
            CoreList stStudents = NativeService.getStudentList();
            for (int aIndex = 0; aIndex < stStudents.getCount(); ++aIndex)
            {
                int stToken = stStudents.getTokenAtIndex(aIndex);
                if (new Client(this, stToken).isHelpRequestActive())
                {
                    stTokens.add(stToken);
                }
            }
        }
        catch (NativeService.ServiceMissingException pServiceMissingException)
        {
            Log.e(pServiceMissingException);
        }
        return stTokens;
    }

    @Override
    public int getCount()
    {
        return getRequests().size();
    }

    @Override
    public int getTokenAtIndex(int pIndex)
    {
        List<Integer> stTokens = getRequests();
        // Gives -1 for an index outside the list, e.g. index 2 when there are two requests.
        return pIndex >= 0 && pIndex < stTokens.size() ? stTokens.get(pIndex) : -1;
    }

    @Override
    public int getIndexOfToken(int pToken)
    {
        // pToken is boxed, so indexOf compares values. It gives -1 when the student has no active
        // request.
        return getRequests().indexOf(pToken);
    }
}
