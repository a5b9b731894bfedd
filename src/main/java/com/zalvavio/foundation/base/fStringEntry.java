/*
 * Holds one string value that starts as either raw bytes or a String, and fills in the other form
 * on first request through fStringByteConverter, caching the result. Hashing and ordering always
 * work on the byte form; equality compares Strings only when both sides already hold one. A null
 * input is recorded in isNull and otherwise behaves as an empty value.
 */
package com.zalvavio.foundation.base;

import com.zalvavio.foundation.utils.fStringByteConverter;

import java.util.Arrays;

/**
 * Holds a string either as its encoded bytes or as a String, converting lazily
 * between the two forms.
 */
public class fStringEntry {
    private static final byte[] NULLBYTES = new byte[0];
    private static final String EMPTY_STRING = "";
    /**
     * Keeps a null input apart from an empty one, since both end up as an empty byte array.
     */
    private final boolean isNull;

    private byte[] myData;
    private String myString;

    /**
     * Zero means not yet computed, so a value whose hash really is zero, such as empty bytes, is
     * rehashed on every call.
     */
    private int hash;
    public static final int SIZE_ESTIMATE = 40;


    public fStringEntry(byte[] data) {
        myData = data == null ? NULLBYTES : data;
        isNull = data == null;
    }

    public fStringEntry(String myString) {
        this.myString = myString;
        isNull = myString == null;
    }

    public String getNullableString() {
        return isNull() ? null : getString();
    }

    public boolean isNull() {
        return isNull;
    }
    
    public String getString() {
        if (myString != null) {
            return myString;
        }
        // An empty or missing byte array yields "" without calling the converter.
        if (myData == null || myData.length == 0) {
            return EMPTY_STRING;
        }
        myString = fStringByteConverter.convert(myData);
        return myString;
    }

    public byte[] getBytes() {
        if (myData == null) {
            if (myString == null) {
                myData = NULLBYTES;
            } else {
                myData = fStringByteConverter.convert(myString);
            }
        }
        return myData;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof fStringEntry)) {
            return false;
        }
        final fStringEntry other = (fStringEntry)o;
        if (!other.canEqual(this)) {
            return false;
        }
        // The byte conversion is skipped only when both sides already hold Strings; otherwise
        // bytes are produced on demand and compared.
        if (myString != null && other.myString != null) {
            return myString.equals(other.myString);
        }
        return Arrays.equals(getBytes(), other.getBytes());
        }

    public boolean canEqual(Object other) {
        return other instanceof fStringEntry;
    }

    @Override
    public int hashCode() {
        if (hash==0) {
            for (byte val : getBytes()) {
                // Bytes count as unsigned: bytes {1, -1} give 31*1 + 255 = 286.
                if (val < 0) {
                    hash = 31 * hash + (256 + val);
                } else {
                    hash = 31 * hash + val;
                        }
                }
            }
        return hash;
    }

    protected int compare(Object o) {
        // A null argument returns -1, so this entry orders before null.
        if (o == null) {
            return -1;
        }
        
        if (o instanceof fStringEntry) {
            final fStringEntry other = (fStringEntry)o;
            return compareBytes(getBytes(), other.getBytes());
        }

        if (o instanceof String) {
            String other = (String)o;
            try {
                return compareBytes(getBytes(), fStringByteConverter.convert(other));
            } catch (Exception e) {
                return -1;
            }
        }

        if (o instanceof byte[]) {
            byte[] other = (byte[])o;
            return compareBytes(getBytes(), other);
        }

        // Any other type is compared through its toString, re-entering the String case.
        return compare(o.toString());
    }

    public fStringEntry copy() {
        if (isNull) {
            return new fStringEntry((String)null);
        } else {
            // getBytes() fills myData first, which the arraycopy below then reads.
            final byte[] copied = new byte[getBytes().length];
            System.arraycopy(myData, 0, copied, 0, myData.length);
            return new fStringEntry(copied);
        }
    }

    @Override
    public String toString() {
        return getString();
         }

    private static int compareBytes(byte[] o1, byte[] o2) {
        int len1 = o1.length;
        int len2 = o2.length;
        int lim = Math.min(len1, len2);
        for (int k = 0; k < lim; k++) {
            byte b1 = o1[k];
            byte b2 = o2[k];
            if (b1 != b2) {
                // Masking compares unsigned: -128 against 1 gives 128 - 1 = 127. If one array is a
                // prefix of the other, the length difference decides.
                return (b1 & 0xFF) - (b2 & 0xFF);
        }
        }
        return len1 - len2;
    }
}
