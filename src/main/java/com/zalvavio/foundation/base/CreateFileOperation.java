/*
 * Callback that opens a RandomAccessFile in a given mode, which fFile retries on failure.
 */
package com.zalvavio.foundation.base;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public interface CreateFileOperation {
    public RandomAccessFile operation(String name, File file, String mode) throws IOException ;
}
