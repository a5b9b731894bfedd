package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.fConstants;

import java.io.File;
import java.io.IOException;

/**
 * File operations that depend on the JDK; this default renames through java.io.File.
 */
public class fDefaultFileSupport
{
    /**
     * @param toRename the file to rename
     * @param newFile its new name
     * @param replaceExisting whether an existing file of the new name is replaced
     * @throws IOException if the new name exists (and is not to be replaced) or the rename fails
     */
    public void renameFile(File toRename, File newFile, boolean replaceExisting) throws IOException
    {
        if (newFile.exists())
        {
            if (!replaceExisting)
            {
                throw new IOException("Failed to rename file " + toRename.getAbsolutePath() + " to " + newFile.getAbsolutePath()
                        + ". New file exists and replaceExisting is false");
            }
            if (!newFile.delete())
            {
                throw new IOException("Failed to rename file " + toRename.getAbsolutePath() + " to " + newFile.getAbsolutePath()
                        + ". Unable to delete the existing file");
            }
        }
        if (!toRename.renameTo(newFile))
        {
            throw new IOException("Failed to rename file " + toRename.getAbsolutePath() + " to " + newFile.getAbsolutePath());
        }
    }

    protected void log(String message, Exception e)
    {
        fConstants.logger.warn(message, e);
    }
}
