package com.zalvavio.foundation.base;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * RandomAccessFile opened by {@link fFile} while file access monitoring is on. It is recorded in
 * fFile's table of open files under the given name, and removed from it when closed.
 */
class fRandomAccessFile extends RandomAccessFile {

    private final String myName;

    fRandomAccessFile(String name, File file, String mode) throws IOException {
        super(file, mode);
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
