/*
 * Wraps one entry of a shared folder by its index. Each call lists the folder named by tag 265 of
 * the folder token, sorts the listing and takes the entry at mIndex, so the object follows
 * whatever file holds that place now.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;

import java.io.File;
import java.util.Arrays;

/** One file of a shared folder, picked by its place in the folder's listing sorted by name.
 */
public class FileExplorerFile extends CoreInterfaceObject
{
    private final int mIndex;

    /**
     * @param pFolderToken A folder object whose path is its tag 265, such as the "DropBox".
     * @param pIndex       Place of the file in the folder's listing sorted by name.
     */
    public FileExplorerFile(CoreInterfaceable coreInterfaceable, int pFolderToken, int pIndex)
    {
        super(coreInterfaceable);
        mToken = pFolderToken;
        mIndex = pIndex;
    }

    private File getFile() throws CoreMissingException
    {
        File[] stFiles = new File(getCoreMod().getTaggedString(mToken, 265, "")).listFiles();
        // listFiles gives null when the path is not a readable directory. That case, and an index
        // outside 0 to length - 1, throws CoreMissingException.
        if (stFiles == null || mIndex < 0 || mIndex >= stFiles.length)
        {
            throw new CoreMissingException();
        }
        // Files sort by path name, which is case-sensitive on Android, so "B.txt" comes before
        // "a.txt".
        Arrays.sort(stFiles);
        return stFiles[mIndex];
    }

    /** The file name with its extension. */
    public String getName() throws CoreMissingException
    {
        return getFile().getName();
    }

    /** Rename the file within its folder. */
    public void renameFile(String pName) throws CoreMissingException
    {
        File stFile = getFile();
        // The new name stays in the same folder, and a refused rename throws. After a rename the
        // sorted place of the file can change, so mIndex may then point at another file.
        if (!stFile.renameTo(new File(stFile.getParentFile(), pName)))
        {
            throw new CoreMissingException();
        }
    }
}
