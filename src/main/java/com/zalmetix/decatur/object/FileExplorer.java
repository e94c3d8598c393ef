/*
 * Keeps one FileExplorer per core interface, made on first request in getFileExplorer and bound on
 * creation to the Core's "DropBox" object. getDropboxPath reads the folder path through that
 * binding. destroyAll unbinds every cached explorer and empties the cache, so the next
 * getFileExplorer binds a fresh one.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The shared folder the Core exchanges files in, its bound "DropBox" object.
 */
public class FileExplorer extends CoreInterfaceObject
{
    /** One explorer per core interface. */
    private static Map<CoreInterfaceable, FileExplorer> sExplorers = Collections.synchronizedMap(new HashMap<CoreInterfaceable, FileExplorer>());

    private FileExplorer(CoreInterfaceable coreInterfaceable) throws CoreMissingException
    {
        super(coreInterfaceable);
        // Each explorer keeps this token from creation until destroyAll unbinds it; getDropboxPath
        // reads through it.
        mToken = getCoreMod().bind("DropBox", null);
    }

    public static FileExplorer getFileExplorer(CoreInterfaceable coreInterfaceable) throws CoreMissingException
    {
        // The map is synchronized already, but the check and the put must be one step, or two
        // threads could each create and bind an explorer for the same interface.
        synchronized (sExplorers)
        {
            if (!sExplorers.containsKey(coreInterfaceable))
            {
                sExplorers.put(coreInterfaceable, new FileExplorer(coreInterfaceable));
            }
            return sExplorers.get(coreInterfaceable);
        }
    }

    /** Path of the shared folder (tag 265). */
    public String getDropboxPath() throws CoreMissingException
    {
        // Gives an empty string when the tag is unset.
        return getCoreMod().getTaggedString(mToken, 265, "");
    }

    /** Unbind and forget every explorer. */
    public static void destroyAll()
    {
        synchronized (sExplorers)
        {
            for (FileExplorer aExplorer : sExplorers.values())
            {
                try
                {
                    aExplorer.getCoreMod().unbind(aExplorer.mToken);
                }
                catch (CoreMissingException pCoreMissingException)
                {
                    // A failed unbind is logged and the loop goes on, so the remaining explorers
                    // are still unbound and the map is still cleared.
                    Log.e(pCoreMissingException);
                }
            }
            sExplorers.clear();
        }
    }
}
