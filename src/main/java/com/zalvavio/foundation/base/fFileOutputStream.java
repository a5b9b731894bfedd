package com.zalvavio.foundation.base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * FileOutputStream opened by {@link fFile} while file access monitoring is on. It is recorded in
 * fFile's table of open files under the given name, and removed from it when closed.
 */
class fFileOutputStream extends FileOutputStream {

    private final String myName;

    fFileOutputStream(String name, File file, boolean append) throws IOException {
        super(file, append);
        myName = name;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            fFile.removeFile(myName);
        }
    }
}
