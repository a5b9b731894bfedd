/*
 * Caches one Properties object loaded from a file and reloads it only when the file's modification
 * time or length differs from the values recorded at the last successful load. get() also creates
 * the file with a comment header when it is missing. propertiesChanged only compares those values
 * and never loads.
 */
package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.base.fFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class propertiesLoader
{
    private final Properties props;
    private final String myUsersFile;
    /**
     * A zero value forces the first get() to load.
     */
    private long fileLastMod;
    private long fileLength;
    
    public propertiesLoader(String aUsersFile)
    {
        myUsersFile=aUsersFile;
        props = new Properties();
    }
    
    public Properties get()
    {
        File f = new File(myUsersFile);
        if (!f.exists())
        {
            //Create a new file
            try
            {
                // The stamps are reset so the newly created file is loaded below.
                fileLastMod=-1;
                fileLength=-1;
                f.createNewFile();
                try(OutputStream out = fFile.openFileOutputStream(f))
                {
                    byte[] bytes = fStringByteConverter.convert("# This is the properties file for debugging config\n\r"+
                        "# The format of the file is as below, n is a sequential number starting at zero.\n\r"+
                        "# adapter_n ip address\n\r"+
                        "# ie adapter_0 127.0.0.1");
                    out.write(bytes);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        if (f.lastModified()!=fileLastMod || f.length()!=fileLength)
        {
            // The same Properties instance is cleared and refilled, so earlier references see the
            // new contents; if the read fails it stays cleared.
            props.clear();
            InputStream stream = null;

            try
            {
                stream = fFile.openFileInputStream(myUsersFile);
                props.load( stream );
                stream.close();
                // The stamps are updated only after a successful load, so a failed read is retried
                // on the next call.
                fileLastMod=f.lastModified();
                fileLength=f.length();
            }
            catch (IOException e)
            {
            }
            finally
            {
                try
                {
                    if (stream!=null) stream.close();
                }
                catch (IOException e1)
                {
                }
            }

        }
        return props;
    }
    
    public boolean propertiesChanged()
    {
        File f = new File(myUsersFile);
        // Returns true when the file's current time or length differs from the recorded values.
        return (props==null) || (f.lastModified()!=fileLastMod || f.length()!=fileLength);
    }
}
