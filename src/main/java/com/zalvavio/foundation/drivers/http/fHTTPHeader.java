/*
 * Parses one HTTP request head, read from a stream or already placed in a reusable byte buffer,
 * and records offsets into that buffer instead of copying strings. readHeader or processBufferFull
 * first finds the CR LF CR LF terminator and notes where each line starts. processBuffer then
 * picks the request verb, scans the header lines for connection, length, agent, transfer-encoding,
 * forwarding, upgrade and origin values, and parses the query string of the request line. The
 * accessors later slice the same buffer with those offsets, so buffer and offsets belong together:
 * clear resets the offsets between uses, and loadRemaining appends the body after the head.
 */
package com.zalvavio.foundation.drivers.http;

import static com.zalvavio.foundation.drivers.http.HttpHeaderDefinitions.checkCharacterArray;

import com.zalvavio.foundation.drivers.http.HttpHeaderDefinitions.ConnectionType;
import com.zalvavio.foundation.drivers.http.HttpHeaderDefinitions.HttpVersion;
import com.zalvavio.foundation.drivers.http.HttpHeaderDefinitions.RequestMethods;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.utils.fAsciiByteArrayToPrimitiveType;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * HTTP Header object
 * 
 */
public class fHTTPHeader
{
    /**
     * Each pattern is stored as the upper-case byte form of its text, so every checkCharacterArray
     * comparison in this class runs against upper-case patterns.
     */
    private static final byte[] sHTTP = processHeader("HTTP/");
    private static final byte[] sConnectionType = processHeader("Connection-Type");
    private static final byte[] sContentLength = processHeader("Content-Length");
    private static final byte[] sCookie = processHeader("nirvana_");
    private static final byte[] sUserAgent = processHeader("User-Agent");
    private static final byte[] sTransferEncoding = processHeader("Transfer-Encoding");
    private static final byte[] sTransferEncodingChunked = processHeader("chunked");
    private static final byte[] sXForwardedFor = processHeader("X-Forwarded-For");
    private static final byte[] sUpgrade = processHeader("Upgrade");
    private static final byte[] sUpgradeWebsocket = processHeader("websocket");
    private static final byte[] sWSVersion = processHeader("Sec-WebSocket-Version");
    private static final byte[] sWSSecKey = processHeader("Sec-WebSocket-Key");
    private static final byte[] sOrigin = processHeader("Origin");
    private static final byte[] sFirefox = processHeader("Firefox");
    
    /**
     * These query-parameter patterns are looked up with exact matching in findParameterPosition,
     * so F=30 is not taken for F=3, and F=3 is not taken for F=30.
     */
    private static final byte[] sCometCloseRequest = processHeader("F=30");
    private static final byte[] sLongPollFlush = processHeader("F=3");
    private static final byte[] sLongPollFlushAlt = processHeader("F=1");
    private static final byte[] sCometRequestCount = processHeader("R=");
    
    /**
     * These are the values of the P= parameter. NLPJ and NLPC share the prefix NLP, which is why
     * processUrlParameter tests them before NLP.
     */
    private static final byte[] sJavacriptProtocolParamater = processHeader("P=");
    private static final byte[] sCometChunkedDetection = processHeader("NCC");
    private static final byte[] sCometSSEDetection = processHeader("NSSE");
    private static final byte[] sLongPollDetectionJsonP = processHeader("NLPJ");
    private static final byte[] sLongPollDetectionCors = processHeader("NLPC");
    private static final byte[] sLongPollDetection = processHeader("NLP");
    
    
    /**
     * Initial capacity of headerLinePositions; recordLinePosition doubles it when a head has more
     * lines.
     */
    private static final int sHeaderLines = 30;

    /**
     * Head buffer size comes from the HTTPHeaderSize setting, default 5 * 1024 = 5120 bytes;
     * growBuffer allows one doubling, to 10240 with the default.
     */
    private static final int sHeaderBufSize = init();

    private static int init() 
    {
        return fSystemConfiguration.getInt("HTTPHeaderSize", 5 * 1024);
    }

    /**
     * Filled by getHeaderMap and returned unchanged by later calls while it is non-empty.
     */
    private Hashtable<String, String> headerHash;

    private static byte[] processHeader(String aString) 
    {
        return fStringByteConverter.convert(aString.toUpperCase());
    }
    
    /**
     * Offset where each line after the request line starts. Entry 0 is the first header line, so
     * it also marks the end of the request line. The last recorded entry points at the final LF of
     * the blank terminating line, and unused slots hold -1.
     */
    private int[] headerLinePositions = new int[sHeaderLines];

    /**
     * The request bytes; it may be replaced by a larger array in growBuffer or loadRemaining.
     */
    private byte[] buffer = new byte[sHeaderBufSize];
    /**
     * Once the head is complete this is the offset of the first byte after CR LF CR LF; during the
     * search it is the resume point.
     */
    private int endOfHeaderPosition;
    /**
     * Count of valid bytes in buffer; bytes past it are leftovers of earlier use.
     */
    private int endOfBuffer;
    /**
     * Query string bounds: the start is just after '?' and the end is the first space of the
     * request line; each is -1 when not found.
     */
    private int parametersStartIndex;
    private int parametersEndIndex;
    private ConnectionType connectionType;
    private RequestMethods requestMethod;
    private HttpVersion version;
    private int contentLength;
    private int userAgentStartIndex;
    private int userAgentEndIndex;
    private int clientHostNameEndIndex;
    private int clientHostNameStartIndex;
    private int lastLineIndexPosition;
    private int wsVersion;
    /**
     * Only set as a side effect of getWSSecKeyStart.
     */
    private int wsSecKeyEndIndex;

    private boolean isForwarded;
    private boolean isWebBasedClient;
    private boolean isNativeNirvana;
    private boolean chunkedInput;
    private boolean foundTransferEncoding;
    private boolean webSocket;
    private boolean javascript;
    private boolean cometChunked;
    /**
     * Cookie span found either in a Connection-Type header value or in the query string; the
     * cookie field instead holds a value supplied through setCookie.
     */
    private int cookieStartIndex;
    private int cookieEndIndex;
    private int originStartIndex;
    private int originEndIndex;
    private byte[] cookie;
    private boolean checkedJavascriptProtocol;
    private boolean serverSentEvents;
    private boolean longPoll;
    private boolean longPollJsonP;
    private boolean corsSupport;
    
    /**
     * True once growBuffer has doubled the buffer; any further growth request fails.
     */
    private boolean extended = false;

    /**
     * Constructor that intialises the object
     */
    public fHTTPHeader() 
    {
        // Puts every offset at its sentinel so the accessors see an unparsed head.
        this.clear();
    }
    
    /**
     * The new instance gets its own buffer of the configured size and fresh sentinels.
     */
    fHTTPHeader createNew()
    {
        return new fHTTPHeader();
    }

    /**
     * Resets all the parsed header state. The buffer contents are left untouched
     */
    public void clear() 
    {
        // A -1 marks an unknown offset, and getHeaderMap and the line loops stop at the first -1
        // in headerLinePositions.
        for (int i = 0; i < headerLinePositions.length; i++) 
        {
            headerLinePositions[i] = -1;
        }
        version = HttpVersion.unknown;
        endOfHeaderPosition = 0;
        endOfBuffer = 0;
        connectionType = ConnectionType.unknown;
        // A contentLength of -1 means no Content-Length was seen; ContentLength reports it as 0.
        contentLength = -1;
        isForwarded = false;
        isWebBasedClient = false;
        isNativeNirvana = false;
        requestMethod = RequestMethods.unknown;
        parametersEndIndex = -1;
        parametersStartIndex = -1;
        userAgentStartIndex = -1;
        userAgentEndIndex = -1;
        clientHostNameStartIndex = -1;
        clientHostNameEndIndex = -1;
        chunkedInput = false;
        foundTransferEncoding = false;
        lastLineIndexPosition = 0;
        webSocket = false;
        wsVersion = -1;
        javascript = false;
        cometChunked = false;
        cookieEndIndex = -1;
        cookieStartIndex = -1;
        wsSecKeyEndIndex = -1;
        cookie = null;
        originEndIndex = 0;
        originStartIndex = -1;
        
        this.corsSupport = false;
        this.checkedJavascriptProtocol = false;
        this.serverSentEvents = false;
        this.longPoll = false;
        this.longPollJsonP = false;
    }

    /**
     * Returns an header map containing the map values parsed from this connection header along with the 
     * buffer containing any buffered data
     * 
     * @return Map of header variables
     */
    public Hashtable<String, Object> getHeaderMapWithBuffer() 
    {
        // Body bytes that arrived with the head, from endOfHeaderPosition up to endOfBuffer, go
        // under the key buffer. Any exception is swallowed, so the caller may get a partial map.
        Hashtable<String, Object> tmpHash = new Hashtable<String, Object>();
        try 
        {
            if (endOfBuffer - endOfHeaderPosition > 0) 
            {
                byte[] tmp = new byte[endOfBuffer - endOfHeaderPosition];
                System.arraycopy(buffer, endOfHeaderPosition, tmp, 0, tmp.length);
                tmpHash.put("buffer", tmp);
            }
            tmpHash.putAll(getHeaderMap());
        } 
        catch (Exception ex) 
        {
        }

        return tmpHash;
    }

    /**
     * Returns a map containing key value pairs from the http header
     * 
     * @return Map of header variables
     */
    public Hashtable<String, String> getHeaderMap() 
    {
        // The cached map is reused only when it has entries.
        if (headerHash != null && headerHash.size() > 0) 
        {
            return headerHash;
        }
        
        Hashtable<String, String> tmpHash = new Hashtable<String, String>();
        try 
        {
            // Command is bytes 0 up to the first header line, so it keeps the request line's
            // trailing CR LF. Each later line runs from tmpStart to the next recorded start and is
            // trimmed and split at its first colon. For GET / HTTP/1.1 CR LF Host: a CR LF CR LF
            // the positions are 16 and 26, so the loop reads bytes 16..25, trims them to Host: a
            // and stores Host mapped to a.
            int tmpStart = headerLinePositions[0];
            tmpHash.put("Command", fStringByteConverter.convert(buffer, 0, headerLinePositions[0]));
            tmpHash.put("HTTP_Version", version + "");
            for (int i = 1; (i < lastLineIndexPosition) && (headerLinePositions[i] != -1); i++) 
            {
                // A segment of two bytes or less, a bare CR LF, is skipped without moving
                // tmpStart, so it merges into the next segment. Lines without a colon are dropped.
                if ((headerLinePositions[i] - tmpStart) > 2) 
                {
                    String tmpEntry = fStringByteConverter.convert(buffer, tmpStart, (headerLinePositions[i] - tmpStart)).trim();
                    if (tmpEntry.indexOf(":") != -1)
                    {
                        tmpHash.put(tmpEntry.substring(0, tmpEntry.indexOf(":")), tmpEntry.substring(tmpEntry.indexOf(":") + 1).trim());
                    }
                    tmpStart = (headerLinePositions[i]);
                }
            }

        } 
        catch (Exception ignored) 
        {
        }
        // Whatever was collected, even after an exception, becomes the cached map.
        this.headerHash = tmpHash;
        return headerHash;
    }

    /**
     * Grow the buffer by 2x 
     * 
     * @throws IOException 
     */
    void growBuffer() throws IOException
    {
        // Growth happens once: the contents are copied into an array of twice the configured size.
        // With the default 5120 the buffer becomes 10240.
        if(!extended)
        {
            byte [] newBuf = new byte[sHeaderBufSize * 2];
            System.arraycopy(buffer, 0, newBuf, 0, buffer.length);
            buffer = newBuf;
            extended = true;
        }
        else
        {   
            // A second request means the head still has no terminator after the doubled size. The
            // whole buffer text is logged before the exception is thrown.
            IOException e = new IOException("HTTP-Accept: Exceeded buffer size of "+sHeaderBufSize * 2);
            fConstants.logger.log("Header too large: \n" + (this.toString()));
            fConstants.logger.log(e);
            throw e;
        }
    }
    
    /**
     * Load any extra bytes of data required for the message payload
     * 
     * @param anInput The input to read from
     * @throws IOException Thrown if an error occurs during read
     */
    void loadRemaining(InputStream anInput) throws IOException
    {
        // Nothing is read unless a positive Content-Length was parsed, which processHeaderValues
        // only does for post.
        if(contentLength>0)
        {
            // Missing bytes are head length plus body length minus bytes held. If the head ends at
            // 200, Content-Length is 1000 and 500 bytes are held, then 700 more are read starting
            // at offset 500.
            int remainingSize = (contentLength + endOfHeaderPosition)-endOfBuffer;
            if(remainingSize>0)
            {
                int loaded = 0;
                // When the message will not fit, the buffer is replaced by one from fMemoryManager
                // sized for head plus body. The earlier bytes are copied over, so any array
                // obtained earlier from getBuffer no longer holds the data.
                if(endOfBuffer + remainingSize > buffer.length)
                {
                    byte[] oldBuf = buffer;
                    buffer = fMemoryManager.getInstance().allocateBuffer(contentLength + endOfHeaderPosition);
                    System.arraycopy(oldBuf, 0, buffer, 0, oldBuf.length);
                }
                // The read-full-buffer mode of fEventInputStream is switched off during these
                // reads and restored in the finally block, even when a read fails.
                boolean readFullBuffer =false;
                if(anInput instanceof fEventInputStream)
                {
                    readFullBuffer=((fEventInputStream)anInput).isReadFullBuffer();
                    ((fEventInputStream)anInput).setReadFullBuffer(false);
                }
                //Read any remaining hunks until we hit the end of buffer
                try {
                    // Partial reads advance endOfBuffer and reduce remainingSize until the body is
                    // complete. A -1 read ends the loop with an IOException.
                    while(remainingSize!=0)
                    {
                        loaded = anInput.read(buffer, endOfBuffer, remainingSize);
                        if(loaded==-1)
                        {
                            throw new IOException("End of stream");
                        }
                        endOfBuffer+=loaded;
                        remainingSize-=loaded;
                    }
                } finally {
                    if(anInput instanceof fEventInputStream)
                    {
                        ((fEventInputStream)anInput).setReadFullBuffer(readFullBuffer);
                    }
                }
            }
        }
    }
    
    /**
     * Parses the http header from the connection
     * 
     * @param anInput The input to read from
     * @return true if read ok
     * @throws IOException Thrown if an error occurs during read
     */
    boolean readHeader(InputStream anInput) throws IOException 
    {
        try {

            // Resetting these makes continueSearchingForEndOfHeader scan from offset 0 and refill
            // the line positions from slot 0.
            endOfBuffer = 0;
            lastLineIndexPosition = 0;
            this.endOfHeaderPosition = 0;
            boolean readFullBuffer =false;
            // The stream's read-full-buffer mode is saved and switched off for the head reads,
            // then restored in the inner finally block.
            if(anInput instanceof fEventInputStream)
            {
                readFullBuffer=((fEventInputStream)anInput).isReadFullBuffer();
                ((fEventInputStream)anInput).setReadFullBuffer(false);
            }
            try {
                do
                {
                    // A full buffer without a terminator triggers growBuffer, which throws on its
                    // second use.
                    if(buffer.length<=endOfBuffer)
                    {
                        //No more room in the buffer
                        growBuffer();
                    }
                    // Reads go into the free tail of the buffer. A zero-byte read is treated as a
                    // failure just like end of stream.
                    int readCount = anInput.read(buffer, endOfBuffer, buffer.length-endOfBuffer);
                    if(readCount==0)
                    {
                        throw new IOException("Failed to read HTTP header");
                    }
                    else if(readCount==-1)
                    {
                        throw new IOException("EOF Reached on socket");
                    }
                    endOfBuffer+=readCount;
                } while(continueSearchingForEndOfHeader());
            } finally {
                if(anInput instanceof fEventInputStream)
                {
                    ((fEventInputStream)anInput).setReadFullBuffer(readFullBuffer);
                }
            }
            // Parsing runs only after the terminator has been found.
            processBuffer();
            return true;
        } catch (RuntimeException e) {
            // Runtime errors are logged with the current line and buffer indices, then rethrown.
            fConstants.logger.fatal("Error during preProcessBuffer lineIDX="+lastLineIndexPosition+"/"+this.headerLinePositions.length+" bufferIndex="+this.endOfHeaderPosition+"/"+this.buffer.length+" EndOfBuffer="+this.endOfBuffer+"/"+this.buffer.length);
            fConstants.logger.fatal(e);
            throw e;
        }

    }
    

    /**
     * Parses the http header from the data already held in the buffer.
     * 
     * @return True if the buffer has been processed successfully
     */
    boolean processBufferFull() 
    {
        try {
            // Works on bytes already in buffer, up to endOfBuffer as set through setEndOfBuffer.
            // It returns false both when the terminator has not arrived and when processBuffer
            // finds no verb, so the return value alone cannot tell these cases apart.
            lastLineIndexPosition = 0;
            this.endOfHeaderPosition = 0;
            if(continueSearchingForEndOfHeader())
            {
                return false;
            }
            try 
            {
                processBuffer();
                return true;
            }
            catch(IOException ex){}
            return false;
        } catch (RuntimeException e) {
            fConstants.logger.fatal("Error during preProcessBuffer lineIDX="+lastLineIndexPosition+"/"+this.headerLinePositions.length+" bufferIndex="+this.endOfHeaderPosition+"/"+this.buffer.length+" EndOfBuffer="+this.endOfBuffer+"/"+this.buffer.length);
            fConstants.logger.fatal(e);
            throw e;
        }
    }

    private void recordLinePosition(int aPosition)
    {
        // When the table is full it doubles, and the new slots are set to -1 so the loops that
        // stop at -1 still find an end.
        if (lastLineIndexPosition >= headerLinePositions.length)
        {
            int oldLength = headerLinePositions.length;
            headerLinePositions = Arrays.copyOf(headerLinePositions, oldLength * 2);
            Arrays.fill(headerLinePositions, oldLength, headerLinePositions.length, -1);
        }
        headerLinePositions[lastLineIndexPosition++] = aPosition;
    }

    private boolean continueSearchingForEndOfHeader()
    {
        // The condition keeps pos through pos+3 inside the valid data so both CR LF pairs can be
        // tested. The scan halts three bytes short of endOfBuffer and resumes there after the next
        // read, so a terminator split across reads is still found.
        while (((endOfHeaderPosition + 3) < endOfBuffer)) 
        {
            //Check if the end of line for each line
            if (buffer[endOfHeaderPosition] == '\r' && buffer[endOfHeaderPosition + 1] == '\n') 
            {
                //Check if the current position is ending the header
                endOfHeaderPosition += 2;
                // A second CR LF right after the first is the blank line that ends the head.
                if (buffer[endOfHeaderPosition] == '\r' && buffer[endOfHeaderPosition + 1] == '\n') 
                {
                    //If so reposition to the end of the http header
                    endOfHeaderPosition += 2;
                    // The final LF's offset is recorded so the last header line has an end offset,
                    // while endOfHeaderPosition now points at the first body byte.
                    recordLinePosition(endOfHeaderPosition - 1);
                    return false;
                }
                //Record the start of the next line
                recordLinePosition(endOfHeaderPosition);
            }
            else
            {
                endOfHeaderPosition++;
            }

        }
        //Check if the end of the buffer has been reached
        return true;
    }

    /**
     * Processes the buffer an extracts all the details
     *
     * @throws IOException Thrown if invalid formatted packet is found
     */
    private void processBuffer() throws IOException 
    {
        // The verb must be known first because processHeaderValues reads Content-Length only for
        // post. The header pass must come before processUrlParameter so a Connection-Type header
        // takes precedence over the query parameter of the same name.
        int urlStartIndex = findRequestType();

        processHeaderValues();

        //Locate the URL parameters and the HTTP version
        processUrlParameterLocations(urlStartIndex);

        //No parameter values, so do nothing
        if (parametersStartIndex == -1) 
        {
            return;
        }
        
        this.processUrlParameter();
    }

    private int findRequestType() throws IOException
    {
        // Every verb is tried at each offset from 0 until one matches, so bytes before the verb
        // are skipped. After a match the index moves past the verb and any spaces, tabs or colons,
        // and the increment at the loop end still runs: for GET /a?x=1 it lands on 4, the slash,
        // and 5 is returned. Passing endOfBuffer raises an IOException. If requestMethod is
        // already set, the loop is skipped and 0 is returned.
        int urlStartIndex = 0;
        //Find the location information from the http header
        while (requestMethod == RequestMethods.unknown)
        {
            if (urlStartIndex >= endOfBuffer) 
            {
                throw new IOException("Unable to find supported request header");
            }
            for (RequestMethods aRequestMethod : RequestMethods.values()) 
            {
                if(checkCharacterArray(buffer, urlStartIndex, aRequestMethod.getVerbBytes())) 
                {
                    requestMethod = aRequestMethod;
                    urlStartIndex = findNonWhiteSpaceAfterField(buffer, urlStartIndex, aRequestMethod.getVerbBytes().length);
                    break;
                }
            }                
            urlStartIndex++;
        }
        return urlStartIndex;
    }
    
    private void processHeaderValues()
    {
        //Store the header values
        int i = 0;
        // After the increment, headerLinePositions[i] is the start of the next line, so
        // subtracting 2 drops the CR LF from value ends. Each field in the else-if chain is taken
        // from its first occurrence only.
        while (i < lastLineIndexPosition && headerLinePositions[i] != -1) 
        {
            final int linePosition = headerLinePositions[i++];
            if ((connectionType == ConnectionType.unknown) && checkCharacterArray(buffer, linePosition, sConnectionType)) 
            {
                final int nonWhitespaceOffset = findNonWhiteSpaceAfterField(buffer, linePosition, sConnectionType.length);
                // A request value also searches the rest of that line for the sCookie pattern,
                // stopping at the next line start. The cookie then ends two bytes before that
                // start, at the CR.
                if (checkCharacterArray(buffer, nonWhitespaceOffset, ConnectionType.request.getVerbBytes())) 
                {
                    isNativeNirvana=true;
                    connectionType = ConnectionType.request;
                    //Store any cookie location if supplied
                    int cookieLocation =findNonWhiteSpaceAfterField(buffer, nonWhitespaceOffset, ConnectionType.request.getVerbBytes().length); 
                    while(cookieLocation<headerLinePositions[i])
                    {
                        if(checkCharacterArray(buffer, cookieLocation, sCookie))
                        {
                            cookieStartIndex=cookieLocation;
                            cookieEndIndex=headerLinePositions[i]-2;
                            break;
                        }                
                        cookieLocation++;
                    }
                } 
                else if (checkCharacterArray(buffer, nonWhitespaceOffset, ConnectionType.connect.getVerbBytes())) 
                {
                    connectionType = ConnectionType.connect;
                    isNativeNirvana=true;
                }
                else if (checkCharacterArray(buffer, nonWhitespaceOffset, ConnectionType.requestJS.getVerbBytes())) 
                {
                    connectionType = ConnectionType.requestJS;
                    javascript = true;
                }
                else if (checkCharacterArray(buffer, nonWhitespaceOffset, ConnectionType.connectJS.getVerbBytes())) 
                {
                    connectionType = ConnectionType.connectJS;
                    javascript = true;
                }
            } 
            else if (requestMethod==RequestMethods.post && contentLength == -1 && checkCharacterArray(buffer, linePosition, sContentLength)) 
            {
                //Set the content length for the receive
                int nonWhitespaceOffset = findNonWhiteSpaceAfterField(buffer, linePosition, sContentLength.length);
                // The length passed runs up to the next line start, so it includes the line's CR
                // LF.
                contentLength = fAsciiByteArrayToPrimitiveType.convertToInt(buffer, nonWhitespaceOffset, headerLinePositions[i] - nonWhitespaceOffset);
            } 
            else if (userAgentStartIndex == -1 && checkCharacterArray(buffer, linePosition, sUserAgent)) 
            {
                userAgentStartIndex = findNonWhiteSpaceAfterField(buffer, linePosition, sUserAgent.length);
                userAgentEndIndex = headerLinePositions[i] - 2;
                //Ensure it is the first time the Transfer-encoding value is present
            } 
            else if (!foundTransferEncoding && checkCharacterArray(buffer, linePosition, sTransferEncoding)) 
            {
                foundTransferEncoding = true;
                final int nonWhitespaceOffset = findNonWhiteSpaceAfterField(buffer, linePosition, sTransferEncoding.length);
                if (checkCharacterArray(buffer, nonWhitespaceOffset, sTransferEncodingChunked)) 
                {
                    chunkedInput = true;
                }
                //Ensure it is the first time the forwarded value is present
            } 
            else if (!isForwarded && checkCharacterArray(buffer, linePosition, sXForwardedFor)) 
            {
                isForwarded = true;
                clientHostNameStartIndex = findNonWhiteSpaceAfterField(buffer, linePosition, sXForwardedFor.length);
                clientHostNameEndIndex = headerLinePositions[i] - 2;
                //Ensure it is the first time the Upgrade value is present
            } 
            else if (!webSocket && checkCharacterArray(buffer, linePosition, sUpgrade)) 
            {
                final int nonWhitespaceOffset = findNonWhiteSpaceAfterField(buffer, linePosition, sUpgrade.length);
                webSocket = checkCharacterArray(buffer, nonWhitespaceOffset, sUpgradeWebsocket);
            }
            // Origin is tested in its own if, so it is checked on every line whether or not a
            // branch above matched.
            if (originStartIndex==-1 && checkCharacterArray(buffer, linePosition, sOrigin)) 
            {
                originStartIndex = findNonWhiteSpaceAfterField(buffer, linePosition, sOrigin.length);
                originEndIndex = headerLinePositions[i] - 2;
            }
        }
    }
    

    private void processUrlParameterLocations(int scanPos) 
    {
        // The scan runs from just past the URL's first byte up to the start of the first header
        // line. For GET /a?x=1 HTTP/1.1, '?' at 6 gives start 7, the space at 10 gives end 10, and
        // HTTP/ at 11 lets the version be read from 16. Without '?' the end is still set but the
        // start stays -1, and the version stays unknown unless it is 1.1 or 1.0.
        for (; scanPos < headerLinePositions[0]; scanPos++) 
        {
            if (parametersStartIndex ==-1 && buffer[scanPos] == '?') 
            {
                parametersStartIndex = scanPos + 1;
            } 
            else if (parametersEndIndex==-1 && buffer[scanPos] == ' ') 
            {
                parametersEndIndex = scanPos;
            } 
            else if (parametersEndIndex>-1 && checkCharacterArray(buffer, scanPos, sHTTP)) 
            {
                int versionStart = scanPos + sHTTP.length;
                if (checkCharacterArray(buffer, versionStart, HttpVersion.version_1_1.getVerbBytes())) 
                {
                    version = HttpVersion.version_1_1;
                } 
                else if (checkCharacterArray(buffer, versionStart, HttpVersion.version_1_0.getVerbBytes())) 
                {
                    version = HttpVersion.version_1_0;
                }
                break;
            }
        }
    }

        private void processUrlParameter() 
        {
        //Parameters start parsing
        int scanPos = parametersStartIndex;
        // Names are tested only at the first byte of each parameter. After that test newParam is
        // cleared and the rest of the parameter is skipped byte by byte until the next '&'.
        boolean newParam=true;
        
        while (scanPos < parametersEndIndex) 
        {
            if (buffer[scanPos]=='&')
            {
                scanPos++;
                newParam=true;
            }
            else if(newParam)
            {
                if(connectionType==ConnectionType.unknown && checkCharacterArray(buffer, scanPos, sConnectionType)) 
                {
                    // The extra 1 skips the '='. This parameter is honoured only if no
                    // Connection-Type header already set the type.
                    scanPos += sConnectionType.length +1/* skip over '=' */;
                    if (checkCharacterArray(buffer, scanPos, ConnectionType.request.getVerbBytes())) 
                    {
                        isWebBasedClient=true;
                        isNativeNirvana=true;
                        connectionType = ConnectionType.request;
                        scanPos += ConnectionType.request.getVerbBytes().length;
                    } 
                    else if (checkCharacterArray(buffer, scanPos, ConnectionType.connect.getVerbBytes())) 
                    {
                        scanPos += ConnectionType.connect.getVerbBytes().length;
                        connectionType = ConnectionType.connect;
                        isWebBasedClient=true;
                        isNativeNirvana=true;
                    } 
                    else if (checkCharacterArray(buffer, scanPos, ConnectionType.requestJS.getVerbBytes())) 
                    {
                        scanPos += ConnectionType.requestJS.getVerbBytes().length;
                        connectionType = ConnectionType.requestJS;
                        javascript = true;
                    } 
                    else if (checkCharacterArray(buffer, scanPos, ConnectionType.connectJS.getVerbBytes())) 
                    {
                        scanPos += ConnectionType.connectJS.getVerbBytes().length;
                        connectionType = ConnectionType.connectJS;
                        javascript = true;
                    }
                } 
                else if(cookieEndIndex==-1 && checkCharacterArray(buffer, scanPos, sCookie))
                {
                    //Parse cookie
                    cookieStartIndex = scanPos;
                    // The recorded span starts at the name, so it includes the sCookie prefix, and
                    // ends at the next space or '&'. A cookie already found in a header takes
                    // precedence because cookieEndIndex is then no longer -1.
                    scanPos = findEndOfParameter(buffer, scanPos, parametersEndIndex);
                    cookieEndIndex = scanPos;
                }
                else if (javascript && !checkedJavascriptProtocol && checkCharacterArray(buffer, scanPos, sJavacriptProtocolParamater))
                {
                    // P= is examined once and only for the JS connection types. The value sets the
                    // matching transport flags, and both NCC and NLPC also turn on corsSupport.
                    scanPos += sJavacriptProtocolParamater.length;
                    checkedJavascriptProtocol = true;
                    if (checkCharacterArray(buffer, scanPos, sCometChunkedDetection))  
                    {
                        this.cometChunked = true;
                        this.corsSupport = true;
                        scanPos += sCometChunkedDetection.length;
                    } 
                    else if (checkCharacterArray(buffer, scanPos, sLongPollDetectionJsonP)) 
                    {
                        this.longPollJsonP  =true;
                        this.longPoll = true;
                        scanPos += sLongPollDetectionJsonP.length;
                    }
                    else if (checkCharacterArray(buffer, scanPos, sLongPollDetectionCors)) 
                    {
                        this.corsSupport = true;
                        this.longPoll = true;
                        scanPos += sLongPollDetectionCors.length;
                    }
                    else if (checkCharacterArray(buffer, scanPos, sLongPollDetection)) 
                    {
                        this.longPoll = true;
                        scanPos += sLongPollDetection.length;
                    }
                    else if (checkCharacterArray(buffer, scanPos, sCometSSEDetection))  
                    {
                        this.serverSentEvents = true;
                        scanPos += sCometSSEDetection.length;
                    }
                }
                newParam=false;
            }
            else
            {
                scanPos++;
            }
        }
    }
    

    private static int findNonWhiteSpaceAfterField(byte[] anArray, int aStart, int anOffset) 
    {
        // Spaces, tabs and colons after a field name are skipped, so both Origin: x and Origin : x
        // reach x.
        aStart += anOffset;
        while ((anArray[aStart] == ' ') || anArray[aStart] == '\t' || anArray[aStart] == ':') 
        {
            aStart++;
        }
        return aStart;
    }

    private static int findEndOfParameter(byte[] anArray, int aStart, int aFinish) 
    {
        // Stops at a space, at '&' or at aFinish, whichever comes first.
        while ((aStart < aFinish) && anArray[aStart] != ' ' && anArray[aStart] != '&') 
        {
            aStart++;
        }
        return aStart;
    }
    
    
    /**
     * Checks to see if this is a request to flush out long pollings
     * @return true if a flush was requested
     */
    boolean isLongPollFlush()
    {
        // Both tags are matched exactly, so a parameter such as F=30 counts as neither.
        return this.checkForParameter(sLongPollFlush) || this.checkForParameter(sLongPollFlushAlt);
    }
    
    /**
     * Checks to see if this is the request to kill a comet poll connection
     * @return true if a close was requested
     */
    public boolean isCometCloseRequest()
    {
        return this.checkForParameter(sCometCloseRequest);
    }
    
    private boolean checkForParameter(byte [] tag)
    {
        return findParameterPosition(tag) > -1;
    }

    
    /**
     * Looks for a specific paramater
     * @param tag parameter to find
     * @return position, -1 if not found
     */
    private int findParameterPosition(final byte [] tag)
    {
        return findParameterPosition(tag, true);
    }

    private int findParameterPosition(final byte [] tag, final boolean exactMatch)
    {
        // Returns -1 when there is no query string.
        if(this.parametersStartIndex > -1)
        {
            int scanPos = this.parametersStartIndex;
            boolean newParam=true;
            while(scanPos<this.parametersEndIndex)
            {
                if (buffer[scanPos]=='&')
                {
                    newParam=true;
                }
                else if(newParam)
                {
                    // With exactMatch the tag must be followed by '&' or by the end of the
                    // parameters. In F=30&R=2 the tag F=3 fails because the next byte is '0',
                    // while F=30 matches at the parameter start.
                    if(checkCharacterArray(buffer, scanPos, tag) && (!exactMatch || scanPos+tag.length==this.parametersEndIndex || buffer[scanPos+tag.length]=='&'))
                    {
                        return scanPos;
                    }
                    newParam=false;
               }
                scanPos++;
            }
        }
        return -1;
    }
    
    
    /**
     * If this is a comet call it expects an incrementing number
     * @return Request number
     */
    int cometRequestNumber()
    {
        // Prefix matching finds R= with its number. In R=12&F=1 the number runs from after R= to
        // the '&' and converts to 12; the method returns -1 when R= is absent.
        int numberStart = findParameterPosition(sCometRequestCount, false);
        if(numberStart>-1)
        {
            numberStart+=sCometRequestCount.length;
            int numberEnd =  findEndOfParameter(buffer, numberStart, this.parametersEndIndex);
            return fAsciiByteArrayToPrimitiveType.convertToInt(buffer, numberStart, numberEnd-numberStart);
        }
        return -1;
    }
    
    /**
     * The content data length
     * 
     * @return Length of contentData
     */
    public int ContentLength() 
    {
        if (contentLength == -1) 
        {
            return 0;
        }
        return contentLength;
    }

    /**
     * Checks whether the request method is a GET
     * 
     * @return True if the request method is a GET
     */
    public boolean isGet() 
    {
        return requestMethod==RequestMethods.get;
    }

    /**
     * Returns the starting location of the parameters, -1 if no parameters found
     *  @return parameter start location
     */
    int getParametersStartIndex() 
    {
        return this.parametersStartIndex;
    }

    /**
     * Returns the ending location of the parameters, -1 if no parameters found
     *  @return parameter finish location
     */
    int getParametersEndIndex() 
    {
        return this.parametersEndIndex;
    }
    
    /**
     * Returns true if a nirvana session cookie was found in the request
     * @return boolean
     */
    public boolean hasCookie()
    {
        // Only a cookie found in the request counts here, not one supplied through setCookie.
        return this.cookieEndIndex>-1;
    }
    

    /**
     * Returns a long hash for the nirvana session cookie value, if not set, return 0
     * @return long
     */
    public long getLongCookie()
    {
        if(this.cookieEndIndex!=-1)
        {
            // The cookie found in the request is preferred over a value supplied through
            // setCookie.
            return ByteArrayHash.hash(buffer, cookieStartIndex, this.cookieEndIndex-cookieStartIndex);    
        }
        else if(this.cookie!=null)
        {
            return ByteArrayHash.hash(cookie);
        }
        return 0;
    }
    
    /**
     * Returns the cookie value that has been set, or null
     * @return cookie bytes
     */
    public byte [] getCookie()
    {
        return this.cookie;
    }

    /**
     * Returns client host name
     * 
     * @return Client host name
     */
    public String ClientHostName() 
    {
        if (isForwarded) 
        {
            // Returns the whole X-Forwarded-For value up to its CR, or null when that header was
            // absent.
            return fStringByteConverter.convert(buffer, this.clientHostNameStartIndex, this.clientHostNameEndIndex - this.clientHostNameStartIndex);
        }
        return null;
    }

    /**
     * Returns user agent block
     * 
     * @return User agent
     */
    String UserAgent() 
    {
        // Slices the first User-Agent value up to its CR; both indices stay -1 when the header is
        // absent.
        return fStringByteConverter.convert(buffer, this.userAgentStartIndex, this.userAgentEndIndex - this.userAgentStartIndex);
    }

    public boolean isCometChunking()
    {
        return cometChunked;
    }
    
    boolean isCometSSE()
    {
        return serverSentEvents;
    }

    boolean isLongPollJsonP()
    {
        return this.longPollJsonP;
    }
    
    public boolean isLongPoll()
    {
        return this.longPoll;
    }
    
    boolean isCORSSupport()
    {
        return this.corsSupport;
    }
    
    /**
     * These setters override flags that processUrlParameter derived from the P= parameter.
     */
    public void setCorsSupport(boolean support)
    {
        this.corsSupport = support;
    }
    
    public void setCometChunking(boolean isChunked)
    {
        this.cometChunked = isChunked;
    }

    int getOriginStartIndex()
    {
        return this.originStartIndex;
    }
    
    int getOriginEndIndex()
    {
        return this.originEndIndex;
    }
    

    /**
     * Returns connection type
     * 
     * @return Connection type
     */
    public ConnectionType getConnectionType() 
    {
        return connectionType;
    }

    /**
     * The byte buffer that was used to store the header information for this request
     * 
     * @return Returns the http header byte[]
     */
    public byte[] getBuffer() 
    {
        // This is the live array, not a copy. growBuffer and loadRemaining may replace it, so read
        // it again after calling them.
        return this.buffer;
    }

    /**
     * Returns the location inside the byte buffer that the header ends
     * 
     * @return Returns the position
     */
    public int getEndoOfHeaderLocation() 
    {
        // Offset of the first body byte, just past CR LF CR LF.
        return this.endOfHeaderPosition;
    }
    
    /**
     * Returns the end of buffer position, which is the limit of data in the buffer. This could be less than the overall buffer size
     * 
     * @return Returns the EndOfBuffer
     */
    public int getEndOfBuffer() 
    {
        return this.endOfBuffer;
    }

    /**
     * Returns the version of the http header
     * @return version
     */
    public HttpVersion getVersion() 
    {
        return version;
    }
    
    /**
     * Set the version of the http header
     * @param aForceHttpVersion version
     */
    public void setVersion(HttpVersion aForceHttpVersion) 
    {
        this.version=aForceHttpVersion;
    }

    /**
     * processBufferFull scans only up to this count of valid bytes.
     */
    void setEndOfBuffer(int anEndOfBuffer) 
    {
        this.endOfBuffer = anEndOfBuffer;
    }

    /**
     * Sets the cookie value
     * @param cookie to set
     */
    public void setCookie(byte[] cookie) 
    {
        this.cookie=cookie;
    }

    /**
     * Determine if this request was forwarded
     * @return true if forwarded
     */
    boolean isForwarded() 
    {
        return isForwarded;
    }
    
    /**
     * Determine if this request is from a web based client
     * @return true if a web based client
     */
    boolean isWebBasedClient() 
    {
        return isWebBasedClient;
    }
    
    /**
     * This connection is used for transfer-encoding, returns true if transfer-encoding : chunked is used
     * 
     * @return boolean if transfer encoding is used
     */
    public boolean isChunkedInput() 
    {
        return chunkedInput;
    }

    boolean isWebSocket() 
    {
        return webSocket;
    }

    int getWSVersion() 
    {
        // The version is looked up on first use and cached. The number runs from after the field
        // name to the CR, and a missing header leaves -1, so later calls search again.
        if (wsVersion == -1) 
        {
            int i = 0;
            while (i < lastLineIndexPosition && headerLinePositions[i] != -1) 
            {
                final int linePosition = headerLinePositions[i++];
                if (checkCharacterArray(buffer, linePosition, sWSVersion)) 
                {
                    int tmpStart = findNonWhiteSpaceAfterField(buffer, linePosition, sWSVersion.length);
                    wsVersion = fAsciiByteArrayToPrimitiveType.convertToInt(buffer, tmpStart, headerLinePositions[i] - 2 - tmpStart);
                    break;
                }
            }
        }
        return wsVersion;
    }

    int getWSSecKeyStart() 
    {
        int i = 0;
        while (i < lastLineIndexPosition && headerLinePositions[i] != -1) 
        {
            final int linePosition = headerLinePositions[i++];
            if (checkCharacterArray(buffer, linePosition, sWSSecKey)) 
            {
                // Records the key's end as a side effect, so getWsSecKeyEnd is only meaningful
                // after this call has found the key.
                wsSecKeyEndIndex =headerLinePositions[i] - 2;
                return findNonWhiteSpaceAfterField(buffer, linePosition, sWSSecKey.length);
            }
        }
        return -1;
    }
    
    int getWsSecKeyEnd() 
    {
        return this.wsSecKeyEndIndex;
    }

    /**
     * Accessor to see if the client is javascript
     * @return boolean
     */
    public boolean isJavascript()
    {
        return this.javascript;
    }

    boolean isNativeNirvana() 
    {
        return isNativeNirvana;
    }
    

    /**
     * Checks whether the user agent identifies a Firefox based browser
     * @return true if firefox based
     */
    boolean isFirefox() 
    {
        // Searches for the sFirefox pattern at each offset of the User-Agent span. With no
        // User-Agent both bounds are -1, so the loop never runs and false is returned.
        for (int i = this.userAgentStartIndex; i < userAgentEndIndex; i++) 
        {
            if (checkCharacterArray(buffer, i, sFirefox)) 
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() 
    {
        // Converts the whole array, including any bytes past endOfBuffer.
        return fStringByteConverter.convert(buffer)+"\n";
    }

}
