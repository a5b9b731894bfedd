package com.zalvavio.foundation.security.auth;

/**
 * One attribute of a directory entry, such as a user's PASSWORD or DN. The value keeps the type
 * the directory gave it (String, char[], byte[]...).
 */
public class fAttribute {
    private final String myName;
    private final Object myValue;

    public fAttribute(String name, Object value) {
        myName = name;
        myValue = value;
    }

    public String getName() {
        return myName;
    }

    public Object getValue() {
        return myValue;
    }

    @Override
    public String toString() {
        // values may be secrets, so only their type is shown
        return myName + "=<" + (myValue == null ? "null" : myValue.getClass().getSimpleName()) + ">";
    }
}
