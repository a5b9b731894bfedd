package com.zalvavio.foundation.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * FileInputStream opened by {@link fFile} while file access monitoring is on. It is recorded in
 * fFile's table of open files under the given name, and removed from it when closed.
 */
class fFileInputStream extends FileInputStream {

    private final String myName;

    fFileInputStream(String name, File file) throws IOException {
        super(file);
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
