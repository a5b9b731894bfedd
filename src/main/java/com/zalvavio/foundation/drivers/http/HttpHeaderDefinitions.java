/*
 * Defines HTTP header-name constants, a fixed set of header names exposed as forbidden, and three
 * enums (connection type, HTTP version, request method). Each enum constant pairs a text verb with
 * a byte form built once when the enum loads. checkCharacterArray lets callers match such byte
 * forms against raw request bytes at an offset, accepting lowercase input wherever the expected
 * byte is an uppercase ASCII letter.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.utils.fStringByteConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HttpHeaderDefinitions
{
    public static final String HTTP_VERSION_BASE = "HTTP/";
    /**
     * Encoded with the platform default charset; every character here is ASCII.
     */
    public static final byte[] HTTP_VERSION_BASE_BYTES = HTTP_VERSION_BASE.getBytes();

    public static final String HEADER_UM_COOKIE = "nirvana_";
    public static final String HEADER_UM_CONNECTION_TYPE = "Connection-Type";

    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CONTENT_LENGTH = "Content-Length";

    public static final String HEADER_USER_AGENT = "User-Agent";

    public static final String HEADER_TRANSFER_ENCODING = "Transfer-Encoding";
    public static final String HEADER_X_FORWARDED_FOR = "X-Forwarded-For";
    public static final String HEADER_UPGRADE = "Upgrade";
    public static final String HEADER_WEBSOCKET_VERSION = "Sec-WebSocket-Version";
    public static final String HEADER_WEBSOCKET_KEY = "Sec-WebSocket-Key";

    public static final String HEADER_CACHE_CONTROL = "Cache-Control";
    public static final String HEADER_HOST = "Host";
    public static final String HEADER_PRAGMA = "Pragma";
    public static final String HEADER_CONNECTION = "Connection";
    public static final String HEADER_COOKIE = "Cookie";
    public static final String HEADER_SET_COOKIE = "Set-Cookie";

    public static final String HEADER_ORIGIN = "Origin";

    public static final String CONTENT_TYPE_TEXT_HTML = "text/html";

    /**
     * Filled only by the static block below and handed out only as a read-only view, so it always
     * holds the eleven names added there.
     */
    private static final List<String> forbiddenHeaders = new ArrayList<String>();

    static
    {
        forbiddenHeaders.add(HEADER_HOST);
        forbiddenHeaders.add(HEADER_CONTENT_TYPE);
        forbiddenHeaders.add(HEADER_CONTENT_LENGTH);
        forbiddenHeaders.add(HEADER_TRANSFER_ENCODING);
        forbiddenHeaders.add(HEADER_X_FORWARDED_FOR);
        forbiddenHeaders.add(HEADER_UPGRADE);
        forbiddenHeaders.add(HEADER_PRAGMA);
        forbiddenHeaders.add(HEADER_CONNECTION);
        forbiddenHeaders.add(HEADER_COOKIE);
        forbiddenHeaders.add(HEADER_SET_COOKIE);
        forbiddenHeaders.add(HEADER_CACHE_CONTROL);
    }

    private static boolean checkCharacter(byte bb, byte comp)
    {
        // Matches the byte exactly, or its lowercase form when comp is an uppercase ASCII letter:
        // for comp 'H' (0x48), 0x48 | 0x20 gives 0x68 'h', so both 'H' and 'h' pass. A lowercase
        // comp matches only itself, so expected sequences must be uppercase to be case-tolerant.
        return bb == comp || (bb == (comp | 0x20) && (comp >= 'A' && comp <= 'Z'));
    }

    /**
     * Compares compare.length bytes of part starting at i, so the caller must supply at least that
     * many bytes from i or indexing throws ArrayIndexOutOfBoundsException. An empty compare array
     * returns true, and i is a local copy, so the caller's index does not move.
     */
    public static boolean checkCharacterArray(byte[] part, int i, byte[] compare)
    {
        for (byte cb : compare)
        {
            if (!checkCharacter(part[i++], cb))
            {
                return false;
            }
        }

        return true;
    }

    public static enum ConnectionType
    {
        unknown("UNKNOWN"), request("REQUEST"), connect("CONNECT"), requestJS("JR"), connectJS("JC");

        private final String verb;
        private final byte[] verbBytes;

        ConnectionType(String verb)
        {
            this.verb = verb;
            verbBytes = fStringByteConverter.convert(this.verb);
        }

        /**
         * Returns the array held by the constant itself, so writing into it would change the verb
         * bytes seen by every caller.
         */
        public byte[] getVerbBytes()
        {
            return (verbBytes);
        }

        public String toString()
        {
            return (verb);
        }
    }

    public static enum HttpVersion
    {
        unknown("UNKNOWN"), version_1_0("1.0"), version_1_1("1.1");

        private final String verb;
        private final byte[] verbBytes;

        HttpVersion(String verb)
        {
            this.verb = verb;
            verbBytes = fStringByteConverter.convert(this.verb);
        }

        public byte[] getVerbBytes()
        {
            return (verbBytes);
        }

        public String toString()
        {
            return (verb);
        }
    }

    public static enum RequestMethods
    {
        unknown("UNKNOWN"), get("GET"), post("POST"), put("PUT"), delete("DELETE"), head("HEAD"), options("OPTIONS");

        private final String verb;
        private final byte[] verbBytes;

        RequestMethods(String verb)
        {
            this.verb = verb;
            verbBytes = fStringByteConverter.convert(this.verb);
        }

        public byte[] getVerbBytes()
        {
            return (verbBytes);
        }

        public String toString()
        {
            return (verb);
        }
    }

    /**
     * Raw-typed read-only view over the static list; attempts to modify it throw
     * UnsupportedOperationException.
     */
    public static List getListOfForbiddenHeaders()
    {
        return Collections.unmodifiableList(forbiddenHeaders);
    }

}
