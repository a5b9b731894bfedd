package com.zalvavio.foundation.base;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Implemented by objects that serialise themselves to, and restore themselves from, the
 * foundation event streams. readExternal must read back exactly what writeExternal wrote.
 */
public interface fExternalable {

    void writeExternal(fEventOutputStream out) throws IOException;

    void readExternal(fEventInputStream in) throws IOException;
}
