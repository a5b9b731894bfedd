/*
 * Writes a string-to-string map as a count and then name/value string pairs in insertion order;
 * readExternal replaces the contents with those pairs in that order.
 */
package com.zalvavio.foundation.security.login.events;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The extra name/value fields a connect header carries, kept in insertion order.
 */
public class HeaderMap extends LinkedHashMap<String, String> implements fExternalable {
    private static final long serialVersionUID = 1L;

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException {
        out.writeInt(size());
        for (Map.Entry<String, String> entry : entrySet()) {
            out.writeString(entry.getKey());
            // A null value goes out as an empty string, so {a=null} reads back as {a=""}.
            out.writeString(entry.getValue() == null ? "" : entry.getValue());
        }
    }

    @Override
    public void readExternal(fEventInputStream in) throws IOException {
        clear();
        int count = in.readInt();
        // A negative count is rejected, and zero leaves the map empty after the clear above.
        if (count < 0) {
            throw new IOException("Invalid header field count " + count);
        }
        for (int i = 0; i < count; i++) {
            String name = in.readString();
            // A repeated name keeps its first position but takes the last value read.
            put(name, in.readString());
        }
    }
}
