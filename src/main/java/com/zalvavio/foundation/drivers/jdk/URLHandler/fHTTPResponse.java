package com.zalvavio.foundation.drivers.jdk.URLHandler;

/**
 * The status of an HTTP response: its code and description.
 */
public class fHTTPResponse
{
    private int myResponse = -1;
    private String myDescription = "";

    public fHTTPResponse()
    {
    }

    /**
     * Reads the status line of a response, such as {@code HTTP/1.1 200 OK}. A line that is not a
     * status line leaves the code -1, with the line as the description.
     *
     * @param statusLine the first line of the response, may be null
     */
    public fHTTPResponse(String statusLine)
    {
        if (statusLine == null)
        {
            return;
        }
        String[] parts = statusLine.trim().split("\\s+", 3);
        if (parts.length >= 2 && parts[0].startsWith("HTTP/"))
        {
            try
            {
                myResponse = Integer.parseInt(parts[1]);
                myDescription = parts.length == 3 ? parts[2] : "";
                return;
            }
            catch (NumberFormatException e)
            {
                // not a status code
            }
        }
        myDescription = statusLine;
    }

    public int getResponse()
    {
        return myResponse;
    }

    public void setResponse(int response)
    {
        myResponse = response;
    }

    public void setDescription(String description)
    {
        myDescription = description;
    }

    @Override
    public String toString()
    {
        return myResponse + " " + myDescription;
    }
}
