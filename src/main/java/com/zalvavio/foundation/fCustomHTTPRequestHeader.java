package com.zalvavio.foundation;

/**
 * Allows a custom header field to be added to a clients HTTP connection request to a cluster
 */
public class fCustomHTTPRequestHeader {


    /**
     * Defines which stage of an HTTP connection the supplied header/value pairs should be added to
     */
    public enum fHeaderConnectionScope {
        /**
         * Supplied header/value pairs will be included for both a CONNECT and a POST request in a connection
         */
        ALL_CONNECTIONS,
        /**
         * Supplied header/value pairs will be included in a CONNECT connection only
         */
        CONNECT_CONNECTION,
        /**
         * Supplied header/value pairs will be included in a POST connection only
         */
        POST_CONNECTION
    }


    private final String header;
    private final String value;
    private final fHeaderConnectionScope headerScope;


    /**
     * Constructor
     *
     * @param header          Header field
     * @param value           Header value
     * @param headerScope     Defines which stage of an HTTP connection the supplied header/value pairs should be added
     *                        to
     */
    public fCustomHTTPRequestHeader(String header, String value, fHeaderConnectionScope headerScope)
    {
        this.header = header;
        this.value = value;
        this.headerScope = headerScope;
    }


    /**
     * @return  Header field
     */
    public String getHeader()
    {
        return this.header;
    }


    /**
     * @return  Header value
     */
    public String getValue()
    {
        return this.value;
    }


    /**
     * @return  Defines which stage of an HTTP connection the supplied header/value pairs should be added to
     */
    public fHeaderConnectionScope getHeaderConnectionScope()
    {
        return headerScope;
    }


    @Override
    public final int hashCode()
    {
        return this.header.hashCode();
    }


    @Override
    public boolean equals(Object ob) //NOSONAR
    {
        if (!(ob instanceof fCustomHTTPRequestHeader)) {
            return false;
        }
        fCustomHTTPRequestHeader httpHeader = (fCustomHTTPRequestHeader) ob;
        return this.getHeader().equals(httpHeader.getHeader());
    }

}
