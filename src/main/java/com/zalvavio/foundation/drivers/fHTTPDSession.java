/*
 * Turns one HTTP connection into a stream-style driver. Writes go straight to the lower driver's
 * output stream, while reads come from an internal pipe that pushData fills with each request
 * body. pushData copies either a Content-Length body or a chunked body into the pipe and fires
 * dataReady on the registered listener after data lands. The inWrite flag links pushData and
 * close: concurrent pushes wait briefly for it to clear, and close gives an in-flight push a short
 * grace period.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fExceptionHandler;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.http.fBaseHTTPDriver;
import com.zalvavio.foundation.drivers.http.fHTTPDriver;
import com.zalvavio.foundation.drivers.http.fHTTPHeader;
import com.zalvavio.foundation.drivers.http.fServerHTTPBaseDriver;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.PipedInputStream;
import com.zalvavio.foundation.io.PipedOutputStream;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

public class fHTTPDSession extends fHTTPInstanceDriver {
    /**
     * Carriage-return byte that ends a chunk-size line.
     */
    private final static byte sReturn = 13;
    
    private final long myKey;
    private final byte[] myCookie;
    /**
     * Holds the hex digits of one chunk-size line, so at most 10 digits fit before the chunk is
     * rejected.
     */
    private final byte[] myLengthBuffer = new byte[10];
    private final String myClientHost;
    private final long myCreationTime;
    private final PipedOutputStream myPos;
    private final byte[] myBuffer = new byte[sMyBufferSize];
    /**
     * Used both as the pipe capacity and as the size of the read buffer, 5 × 1024 = 5120 bytes.
     */
    private static int sMyBufferSize = 5 * 1024;
    private final fBaseHTTPDriver myLowerDriver;
    private final fServerHTTPBaseDriver myBase;
    private final boolean isRequireClientAuth;
    
    /**
     * Next free slot in myLengthBuffer; it is reset to 0 after each chunk size is parsed.
     */
    private int myLengthBufferIdx;
    /**
     * Counts dataReady calls made during one pushData, so pushData can send a final notification
     * when none was made.
     */
    private int notifyCount;
    /**
     * True while pushData is copying a body; close waits on it and other pushData calls wait for
     * it to clear.
     */
    private boolean inWrite;
    private Throwable myCloseException; 
    
    fHTTPDSession(fBaseHTTPDriver lowerDriver, fLoginContext ctx, fSubject sub, long key, String clientHost, fServerHTTPBaseDriver base,byte[] cookie){
        super(ctx);
        myKey = key;
        myCookie=cookie;
        myClientHost = clientHost;
        myCreationTime = fTimer.getTicks();
        myLowerDriver = lowerDriver;
        
        setOutputStream(myLowerDriver.getOutputStream());
        // Reads by the session's users come from this pipe, which is fed only through myPos.
        setInputStream(new PipedInputStream(sMyBufferSize));
        
        myPos = new PipedOutputStream((PipedInputStream) getInputStream());
        
        myBase = base;
        mySubject = sub;
        // Secure lower drivers give the nhps identifier and their own client-auth setting; all
        // others give nhp with client auth off. The chosen identifier is then copied down to the
        // lower driver.
        if(myLowerDriver.isSecure()){
            setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nhps);
            isRequireClientAuth = myLowerDriver.isRequireClientAuth();
        }else{
            isRequireClientAuth = false;
            setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nhp);
        }
        myLowerDriver.setProtocolIdentifier(getProtocolIdentifier());
    }

    @Override
    public boolean isSecure() {
        return myLowerDriver.isSecure();
    }
    public boolean isRequireClientAuth(){
        return isRequireClientAuth;
    }
    @Override
    public boolean supportAsyncReading() {
        return myLowerDriver.supportAsyncReading();
    }

    @Override
    public boolean supportAsyncWriting() {
        return myLowerDriver.supportAsyncWriting();
    }

    public String getId() {
        if( myLowerDriver != null ){
            return myLowerDriver.getId();
        }
        return "[Closed]";
    }

    @Override
    public int getLocalPort() {
        return myLowerDriver.getLocalPort();
    }
    
    public String getLocalId() {
        if( myLowerDriver != null ){
            return myLowerDriver.getLocalId();
        }
        return "[Closed]";
    }

    @Override
    public fConnectionDetails getConnectionDetails() {
        return myLowerDriver.getConnectionDetails();
    }

    public fDriver getRawDriver(){
        return myLowerDriver;
    }
    
    @Override
    public long getLastRead() {
        return myLowerDriver.getLastRead();
    }

    @Override
    public long getLastWrite() {
        return myLowerDriver.getLastWrite();
    }

    @Override
    public void setLastWrite() {
        myLowerDriver.setLastWrite();
    }
    
    @Override
    public void setLastRead() {
        myLowerDriver.setLastRead();
    }
    
    @Override
    public int getTimeout() {
        return myLowerDriver.getTimeout();
    }

    public String getClientHost(){
        return myClientHost;
    }
    
    @Override
    public void setTimeout(int timeout) {
        // A failure in the lower driver is logged and not rethrown, so callers never see it.
        try {
            myLowerDriver.setTimeout(timeout);
        } catch (Exception e) {
            fConstants.logger.error(e);
        }
    }

    @Override
    public synchronized void registerListener(fAsyncReadListener listener) throws Exception {
        // Hooks the transport under the lower driver so read errors there close this session
        // through AsyncListener.
        myLowerDriver.getLowerDriver().registerListener(new AsyncListener());
        super.registerListener(listener);
        // Data may already be in the pipe before a listener exists, so the new listener is
        // notified at once instead of waiting for the next push.
        if( myListener != null && getInputStream().available() != 0 ){
            myListener.dataReady();
        }
    }

    @Override
    public void close() throws IOException {
        // Teardown runs only when setClosed returns false; a true result ends the call, so
        // repeated closes do nothing more.
        if( setClosed(true) ){
            return;
        }
        if( fConstants.logger.isDebugEnabled() ){
            fConstants.logger.debug("Protocol: "+getProtocolIdentifier().toString()+": "+getId()+" disconnected.");
        }
        myBase.closeDriver(this);
        myLowerDriver.close();

        getInputStream().close();
        super.close();
        myPos.close();
        getOutputStream().close();
        if( myListener != null ){
            // A listener that can take an exception is given the failure that caused the close,
            // for example a bad chunk size, before it is closed.
            if( myListener instanceof fExceptionHandler && myCloseException != null ){
                ((fExceptionHandler) myListener).setException(myCloseException);
            }
            myListener.close();
        }
        // Gives an active pushData up to 20 sleeps of 10 ms, about 200 ms, to finish before close
        // returns.
        int waits = 0;
        while( inWrite && waits < 20){
            waits++;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {/*INGORE*/}
        }
    }

    @Override
    public fSubject getSubject() {
        // The subject is fetched once from the lower driver and then cached.
        if( mySubject != null ){
            return mySubject;
        }
        mySubject = myLowerDriver.getSubject();
        return mySubject;
    }
    
    public boolean pushData(InputStream p_is, fHTTPDriver p_baseDriver, fHTTPHeader p_headers) throws IOException
    {
        int contentLength = p_headers.ContentLength();
        byte[] buffer = p_headers.getBuffer();
        int endoOfHeaderLocation = p_headers.getEndoOfHeaderLocation();
        int endOfBuffer = p_headers.getEndOfBuffer();
        myLowerDriver.setLastRead();
        
        // Waits up to 100 ms, parking 1 ms at a time, for another push to finish; if it is still
        // writing, the connection is closed.
        long deadline = fTimer.currentTimeMillis()+100;
        while(inWrite && deadline > fTimer.currentTimeMillis()){
            fJDKHelper.park(1L);
        }
        if( inWrite ){
            fConstants.logger.error("HTTP: Stalled in data transfer, closing connection");
            close();
            return true;
        }
        // Returns true on every path that does not throw, including the closed and stalled cases.
        synchronized (this) {
            try {
                if( isClosed()){
                    fConstants.logger.error("HTTP: Partial data pushed as connection was closed");
                    return true;
                }
                inWrite = true;
                notifyCount = 0;
                if (p_headers.isChunkedInput()){
                    pushDataChunked(p_is,buffer,endoOfHeaderLocation,endOfBuffer);
                }else{
                    pushDataNormal(p_is,contentLength,buffer,endoOfHeaderLocation,endOfBuffer);
                }
                // Makes sure the reader is woken at least once per request, even when no bytes
                // were copied.
                if( notifyCount == 0 && myListener != null ){
                    myListener.dataReady();
                }
            } finally { 
                inWrite = false;
            }
        }           
        return true;
    }
    
    /**
     * Reads a chunk-size line up to CR, skips the LF, and copies that many bytes. The first size
     * is taken from the bytes already in the header buffer, and later sizes from the stream. For
     * example, the line "1A\r\n" parses as hex 26. Any failure sets the exception and closes the
     * session instead of throwing.
     */
    private synchronized void pushDataChunked(InputStream p_is, byte[] p_buffer, int startIdx, int endIdx) {
        int read=0; 
        int i=startIdx;
        Arrays.fill(myLengthBuffer,(byte)0);
        myLengthBufferIdx=0;
        boolean foundLen=false;
        try {
            while(read!=-1 && i<endIdx && !foundLen) {
                if (findLen(p_buffer[i++])) {
                    int chunkLen=parseChunkLength(myLengthBufferIdx);
                    // The LF after the CR is skipped in the buffer if it is there, or else read
                    // from the stream.
                    if (i<endIdx) {
                        i++;
                    } else {
                        p_is.read();
                    }
                    pushDataNormal(p_is,chunkLen,p_buffer,i,endIdx);
                    myLengthBufferIdx=0;
                    foundLen=true;
                }
            }
            while(read!=-1) {
                while (true) {
                    read=p_is.read();
                    if (read==-1) {
                        break;
                    } else {
                        if (findLen((byte)read)) {
                            // A CR with no digits before it is the CRLF that ends a chunk's data;
                            // its LF is consumed and the scan goes on.
                            if (myLengthBufferIdx==0) {
                                p_is.read();
                                continue;
                            }
                            int chunkLen=parseChunkLength(myLengthBufferIdx);
                            p_is.read();
                            // Passing startIdx equal to endIdx means there are no buffered bytes,
                            // so the whole chunk is read from the stream.
                            pushDataNormal(p_is,chunkLen,null,endIdx,endIdx);
                            myLengthBufferIdx=0;
                            break;
                        }
                    }
                }
            }     
        } catch (Throwable e) {
            fConstants.logger.error("HTTP: Chunked data transfer failed, closing connection");
            setException(e);
            try {
                close();
            } catch (IOException ce) {
                /*INGORE*/
            }
        }
    }
    /**
     * Returns true on CR and otherwise stores the byte. An 11th stored byte causes rejectChunk to
     * close the session and throw.
     */
    private boolean findLen(byte p_char) throws IOException {
        if (p_char==sReturn) {
            return true;
        }
        if (myLengthBufferIdx >= myLengthBuffer.length) {
            rejectChunk();
        }
        myLengthBuffer[myLengthBufferIdx++]=p_char;
        return false;
    }
    private int parseChunkLength(int p_len) throws IOException {
        int chunkLen;
        try {
            String len= fStringByteConverter.convert(myLengthBuffer,0,p_len);
            // Parses as base 16. A bad digit throws NumberFormatException, which is caught as a
            // RuntimeException and rejected; a value with a leading minus sign parses but is
            // rejected as negative.
            chunkLen=Integer.parseInt(len,16);
        } catch (RuntimeException e) {
            rejectChunk();
            // This line is reached only if rejectChunk does not throw, and rejectChunk always
            // throws.
            return 0;
        }
        if (chunkLen < 0) {
            rejectChunk();
        }
        return chunkLen;
    }
    private void rejectChunk() throws IOException {
        fConstants.logger.error("HTTP: Invalid chunk size received, closing connection");
        close();
        throw new IOException("HTTP: Invalid chunk size");
    }
    /**
     * Copies exactly termLength bytes. It first takes up to termLength bytes from
     * p_buffer[startIdx..endIdx), then reads the rest from p_is in blocks of up to 5120 bytes. The
     * invariant currSize + remaining == termLength holds throughout.
     */
    private synchronized void pushDataNormal(InputStream p_is, int termLength, byte[] p_buffer, int startIdx, int endIdx) throws IOException {
        int remaining = termLength;
        // Push initial data
        int currSize = endIdx - startIdx;
        if( termLength < currSize ){
            currSize = termLength;
        }
        boolean dataPushed = false;
        if( startIdx < endIdx ){
            // When the pipe is empty, the data is written before the listener is notified.
            // Otherwise the listener is notified first so the reader drains while the new bytes
            // are written.
            if( getInputStream().available() == 0 ){
                pushAllWithNotify(p_buffer, startIdx, currSize);
                dataPushed = true;
            }else{
                if( myListener != null ){
                    myListener.dataReady();
                    notifyCount++;
                }
                pushAll(p_buffer, startIdx, currSize);
            }
        }
        remaining -= currSize;
        if( remaining == 0 ){
            myPos.flush();
            if( !dataPushed && myListener != null ){
                myListener.dataReady();
                notifyCount++;
            }
            return;
        }
        int b = 0;
        int loopCnt = 0;
        while( remaining != 0 ){
            // Reads are capped at remaining, so bytes after the body are never taken from the
            // stream.
            if( remaining < sMyBufferSize ){
                b = p_is.read(myBuffer,0,remaining);
            }else{
                b = p_is.read(myBuffer,0,sMyBufferSize);
            }
            // After more than 100 zero-length reads in a row, the source is treated as ended.
            if( b == 0){
                loopCnt++;
                if( loopCnt > 100 ){
                    //Likely the online stream source has died - break out of this loop
                    fConstants.logger.error("HTTP: Unable to read data from stream");
                    b = -1;
                }
            }
            if( b == -1){
                if( remaining != 0 ){
                    fConstants.logger.error("HTTP: Partial data received before connection closed");
                    //Invalid data from the connection close
                    try{
                        close();
                        return;
                    }catch(Exception e){
                        /*INGORE*/
                    }
                }
                continue;
            }
            // Because reads never exceed remaining, currSize reaches termLength exactly on the
            // last read and the trim below is then zero.
            remaining -= b;
            loopCnt =0;
            currSize += b;
            if( currSize >= termLength ){
                b -= currSize - termLength;
            }
            pushAllWithNotify(myBuffer, 0, b);
         }
    }

    private void pushAll( byte[] buffer, int loc, int size ) throws IOException{
        myPos.write(buffer, loc, size);
        myPos.flush();
    }
    
    private void pushAllWithNotify( byte[] buffer, int loc, int size ) throws IOException{
        
         // Writes the first 10 bytes and notifies before writing the rest, so a waiting reader can
         // start early. Smaller writes notify only after all bytes are in the pipe.
         if( size > 10 ){
             pushAll(buffer, loc, 10);
             loc+=10;
             size-= 10;
             if( myListener != null ){
                 myListener.dataReady();
                 notifyCount++;
             }
             pushAll(buffer, loc, size);
         }else{
             pushAll(buffer, loc, size);
             if( myListener != null ){
                 myListener.dataReady();
                 notifyCount++;
             }
         }
    }

    @Override
    public long getKey() {
        return myKey;
    }

    @Override
    public byte[] getCookieAsBytes() {
        return myCookie;
    }

    public long getCreationTime() {
        return myCreationTime;
    }
    
    public void setException(Throwable closeException){ 
        myCloseException = closeException;
    }
    
    public Throwable getException(){
        return myCloseException;
    }
    
    public class AsyncListener implements fAsyncReadListener {

        AsyncListener(){
            
        }
        
        public void dataReady() {
            try {
                // Calls available only to bring up a lower read error, which then closes the
                // session.
                myLowerDriver.getInputStream().available();
            } catch (IOException e) {
                setException(e);
                close();
            }
            
        }

        public void close() {
            try {
                fHTTPDSession.this.close();
            } catch (Exception e) {
                fConstants.logger.warn(e);
            }
        }
        
    }

    @Override
    public Map<String, String> getExtraConnectHeaders() {
        return myLowerDriver.getExtraConnectHeaders();
    }
    
}
