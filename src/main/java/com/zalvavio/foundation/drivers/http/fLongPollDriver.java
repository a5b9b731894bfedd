/*
 * Implements a long-poll HTTP comet driver: outgoing messages collect in an in-memory
 * LockedOutputStream and go out as one JSON array, or a JSONP callback call, in the response to a
 * client's flush request. pushData takes each incoming request, feeds its parameters and body to
 * the input side, and for flush requests parks an fLongPollTask in one of two static flusher
 * queues shared by every driver. A flush on the buffer moves a parked task from the idle queue to
 * the active queue so it fires soon. flushIO then writes headers and the buffered, optionally
 * gzipped, payload to the request's own HTTP driver. isClosing decides whether HTTP/1.1 responses
 * keep the connection open or carry Connection: close.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fByteArrayOutputStream;
import com.zalvavio.foundation.io.javascript.fStreamWrapperInterface;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fAsciiEncoder;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

public class fLongPollDriver extends fBaseCometDriver {
    /**
     * Holds tasks for polls with nothing to send; they wait up to myIdleWait. This queue is
     * static, so it is shared by all long-poll drivers.
     */
    private static final fLongPollDriverFlusher myIdleQueue;

    /**
     * Holds tasks with data pending. They are due after myCompletionWait, or at once when a
     * response was forced. This queue is also static and shared.
     */
    private static final fLongPollDriverFlusher myActiveQueue;

    /**
     * JSONP prefix; sendBuffer closes it with "]);" so the payload becomes one callback call
     * wrapping an array.
     */
    private static final byte[] startPackingLP;

    private final static byte[] sHTTP11HeaderClose;

    private final static byte[] sHTTP10Header;

    private final static byte[] sGZipped;

    private final static byte[] sContentLength;

    private static final byte[] sContentType;

    private final static byte[] sEnd;

    private final static byte[] sJSOrigin;

    private final static byte[] sJSOriginCredentials;

    private long myIdleWait;

    private long myCompletionWait;

    private final fConnectionDetails myLowerDetails;

    private final boolean isJsonPStream;

    private boolean isFirstFlush;

    /**
     * Sequence number written into the first element of every packet and incremented each time one
     * starts, so the client can order its responses.
     */
    private long myLastFlushPacket;

    private final LockedOutputStream lockedOutputStream;

    /**
     * Starts true in the constructor, but the LockedOutputStream constructor resets it to false.
     * Once a Connection: close header is written or the stream closes, it stays true.
     */
    private boolean isClosing;

    static {
        myIdleQueue = new fLongPollDriverFlusher();
        myActiveQueue = new fLongPollDriverFlusher();
        startPackingLP = "LPReadyStateCB([".getBytes();
        // The Date header is built once at class load, so every response from these byte arrays
        // repeats that same time.
        sHTTP11HeaderClose = ("HTTP/1.1 200 OK\r\nDate: " + new Date() + "\r\n" + fBaseHTTPDriver.sMyServerString + "Cache-Control: no-store,no-cache\r\nConnection: close\r\n").getBytes();
        sHTTP10Header = ("HTTP/1.0 200 OK\r\nDate: " + new Date() + "\r\n" + fBaseHTTPDriver.sMyServerString + "Cache-Control: no-store,no-cache\r\n").getBytes();
        sGZipped = "Content-Encoding: gzip\r\n".getBytes();
        sContentLength = "Content-Length: ".getBytes();
        sContentType = "Content-Type: application/javascript\r\n".getBytes();
        sEnd = "\r\n".getBytes();
        sJSOrigin = "Access-Control-Allow-Origin: ".getBytes();
        sJSOriginCredentials = "Access-Control-Allow-Credentials: true\r\n".getBytes();
    }

    public fLongPollDriver(fHTTPDriver base, fLoginContext ctx, fSubject subject, fHTTPHeader req, fServerHTTPBaseDriver parent) {
        super(base, ctx, subject, req, parent);
        this.myIdleWait = 60000L;
        this.myCompletionWait = 50L;
        this.isClosing = true;
        this.myLowerDetails = base.getLowerDriver().getConnectionDetails();
        // The cast binds to myIdleWait before the multiply, so the default of 60000 gives a 120000
        // ms lower-driver timeout. This is twice the longest idle wait a parked poll can take.
        base.getLowerDriver().setTimeout((int) this.myIdleWait * 2);
        this.isJsonPStream = req.isLongPollJsonP();
        this.isFirstFlush = true;
        if (base.isSecure()) {
            this.setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.lps);
        } else {
            this.setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.lp);
        }
        this.myLastFlushPacket = 0L;
        // Must come last: creating LockedOutputStream clears isClosing, which was set true above.
        this.setOutputStream(this.lockedOutputStream = new LockedOutputStream());
    }

    @Override
    public void close() throws IOException {
        if (!this.isClosed()) {
            this.getOutputStream().close();
            super.close();
        }
    }

    @Override
    public boolean supportAsyncReading() {
        return true;
    }

    @Override
    public boolean supportAsyncWriting() {
        return false;
    }

    @Override
    public fConnectionDetails getConnectionDetails() {
        // Builds fresh details from the lower driver's host, port and file, tagged lp or lps.
        return new fConnectionDetails(this.getProtocolIdentifier(), this.myLowerDetails.getHost(), this.myLowerDetails.getPort(), this.myLowerDetails.getFile());
    }

    @Override
    public int getTimeout() {
        return 10;
    }

    @Override
    public void registerListener(fAsyncReadListener listener) throws Exception {
        super.registerListener(listener);
        // Data pushed before a listener existed would otherwise wait for the next request, so the
        // new listener is told at once.
        if (this.getInputStream().available() != 0) {
            this.myListener.dataReady();
        }
    }

    @Override
    public boolean pushData(InputStream is, fHTTPDriver base, fHTTPHeader req) throws IOException {

        final boolean isFlush = req.isLongPollFlush();
        if (!isFlush) {
            // Guards ordering of non-flush requests. With myNextRequestNumber at 5, a request
            // numbered 3 or 4 closes the connection with an IOException, while 5 moves the
            // expectation to 6. A value of 0 means nothing has been accepted yet, so any number
            // passes.
            if (req.cometRequestNumber() < this.myNextRequestNumber && this.myNextRequestNumber != 0) {
                throw new IOException("Received old javascript request, closing connection.");
            }
            this.myNextRequestNumber = req.cometRequestNumber() + 1;
        }

        if (!req.isGet()) {
            // Bodies of non-GET requests may still be on the wire, so they are read fully before
            // their offsets are used.
            req.loadRemaining(is);
        }
        if (req.ContentLength() > 0) {
            // When there is a body, its start offset and length are passed along; otherwise -1 and
            // 0 mark that there is none.
            this.pushData(req.getBuffer(), req.getParametersStartIndex(), req.getParametersEndIndex() - req.getParametersStartIndex(), req.getEndoOfHeaderLocation(), req.ContentLength());
        }
        else {
            this.pushData(req.getBuffer(), req.getParametersStartIndex(), req.getParametersEndIndex() - req.getParametersStartIndex(), -1, 0);
        }
        if (isFlush) {
            // A flush request gets no reply here; its response is deferred to the task that
            // scheduleTask queues.
            this.lockedOutputStream.scheduleTask(base, req);
        }
        else if (this.isJsonPStream) {
            OutputStream out = base.getOutputStream();
            // A JSONP data request is answered at once with headers only, a zero length and no
            // content type.
            this.generateHeader(out, 0, false, req, false);
            out.flush();
        }
        else {
            req.setCorsSupport(this.corsSupport);
            base.sendOKHeaders(req, req.isCometCloseRequest());
            base.deallocate();
        }

        return false;
    }

    @Override
    public void setLastWrite() {
    }

    public void setIdleWait(long idleWait) {
        this.myIdleWait = idleWait;
    }

    public void setCompletionWait(long completionWait) {
        this.myCompletionWait = completionWait;
    }

    /**
     * Runs the send for a parked poll and resets the lower-driver timeout each time. The test is
     * true only while nothing has been sent yet and the buffer is empty. In that case a new task
     * is queued instead of sending an empty array. Any failure closes the whole driver.
     */
    void flushIO(fHTTPDriver base, fHTTPHeader req) throws IOException {
        try {
            base.getLowerDriver().setTimeout((int) this.myIdleWait * 2);
            if (this.lockedOutputStream.isFirstFlushInt && (this.lockedOutputStream.myOs.size() <= 0 || !this.lockedOutputStream.isFirstFlushInt)) {
                this.lockedOutputStream.myTask = null;
                this.lockedOutputStream.scheduleTask(base, req);
            }
            else {
                this.lockedOutputStream.sendBuffer(base, req);
                // The driver's own setLastWrite is empty, so the last-write time advances only
                // here, after a buffer really goes out.
                super.setLastWrite();
            }
        }
        catch (Exception e) {
            this.close();
        }
    }

    /**
     * Thread-safe buffer for outgoing messages, wrapped in an in-memory array whose contents
     * sendBuffer drains. Every public method synchronizes on the stream, so writers and the send
     * path never interleave. It also tracks whether the current task is idle or active and whether
     * an immediate response was requested.
     */
    public class LockedOutputStream extends fStreamWrapperInterface {
        private final fByteArrayOutputStream myOs;

        private boolean isIdle;

        private boolean responseQueued;

        private fLongPollTask myTask;
        /**
         * True until the first sendBuffer; flushIO uses it to avoid sending an empty first
         * response.
         */
        private boolean isFirstFlushInt;

        LockedOutputStream() {
            super(new fByteArrayOutputStream(fBaseCometDriver.sPipedBufferSize));
            this.isFirstFlushInt = true;
            this.myOs = (fByteArrayOutputStream) this.myOutputStream;
            this.isIdle = true;
            fLongPollDriver.this.isClosing = false;
            this.myTask = null;
            this.responseQueued = false;
        }

        @Override
        public synchronized void write(byte[] buf) throws IOException {

            if (this.isClosed) {
                throw new IOException("Connection closed");
            }
            this.myOutputStream.write(buf);
            this.bytesSent += buf.length;
        }

        @Override
        public synchronized void write(int b) throws IOException {

            if (this.isClosed) {
                throw new IOException("Connection closed");
            }
            this.myOutputStream.write(b);
            this.bytesSent++;
        }

        @Override
        public synchronized void write(byte[] buf, int offset, int size) throws IOException {

            if (this.isClosed) {
                throw new IOException("Connection closed");
            }
            this.myOutputStream.write(buf, offset, size);
            this.bytesSent += size;
        }

        @Override
        public synchronized void flush() throws IOException {

            if (this.isClosed) {
                throw new IOException("Connection closed");
            }
            this.myOutputStream.flush();
            if (this.myOs.size() != 0) {
                // With no parked poll, data just stays buffered until the next flush request
                // schedules a task.
                if (this.myTask != null) {
                    // Moves an idle task to the active queue. A forced response (flushImmediately)
                    // makes it due now; otherwise it is due after myCompletionWait (50 ms by
                    // default) so further writes can join the batch.
                    if (this.isIdle) {
                        this.isIdle = false;
                        fLongPollDriver.myIdleQueue.del(this.myTask);
                        if (!fLongPollDriver.myActiveQueue.contains(this.myTask)) {
                            if (this.responseQueued) {
                                this.myTask.setTimeout(System.currentTimeMillis());
                                this.responseQueued = false;
                            }
                            else {
                                this.myTask.setTimeout(System.currentTimeMillis() + fLongPollDriver.this.myCompletionWait);
                            }
                            fLongPollDriver.myActiveQueue.add(this.myTask);
                        }
                        else {
                            // The task is already in the active queue, so it is simply made due
                            // now.
                            this.myTask.setTimeout(System.currentTimeMillis());
                            this.responseQueued = false;
                        }
                    }
                    else if (this.responseQueued) {
                        this.myTask.setTimeout(System.currentTimeMillis());
                        this.responseQueued = false;
                    }
                }
                this.notifyAll();
            }
            // Because setLastWrite is a no-op on this driver, this throws when no response has
            // been sent for more than 90 s while writes keep arriving.
            if (fLongPollDriver.this.getLastWrite() + 90000L < fTimer.getTicks()) {
                throw new IOException("Connection timed out");
            }
            fLongPollDriver.this.setLastWrite();
        }

        @Override
        public synchronized void markStartOfMessage() throws IOException {
            if (this.isClosed) {
                throw new IOException("Stream Closed, Unable to write");
            }
            // The first message of a batch opens the packet (prefix plus sequence element); later
            // ones only need a separator before them.
            if (this.isQueued) {
                this.writeArraySeparator();
            }
            else {
                this.isQueued = true;
                this.markStartPacket();
                this.writeArraySeparator();
            }
        }

        private void markStartPacket() throws IOException {
            if (this.isClosed) {
                throw new IOException("Stream Closed, Unable to write");
            }
            if (fLongPollDriver.this.isJsonPStream()) {
                this.myOutputStream.write(fLongPollDriver.startPackingLP);
                this.bytesSent += fLongPollDriver.startPackingLP.length;
            }
            else {
                this.writeArrayStart();
            }
            // This leading element is written outside bytesSent counting. It ensures every packet,
            // even one with no messages, has content.
            this.myOutputStream.write(fStringByteConverter.convert("{\"d\":[7," + fLongPollDriver.this.myLastFlushPacket++ + "]}"));
        }

        @Override
        public synchronized void flushImmediately() {
            // Only sets a flag; the next flush() with data makes the pending task due immediately.
            this.responseQueued = true;
        }

        @Override
        public synchronized void close() throws IOException {
            if (fLongPollDriver.this.isClosing) {
                return;
            }
            // Pulls the pending task out of both queues and runs it synchronously, so an
            // outstanding poll is answered before the stream closes. Errors from it are only
            // logged at debug level.
            this.isIdle = true;
            fLongPollDriver.this.isClosing = true;
            if (this.myTask != null) {
                fLongPollDriver.myIdleQueue.del(this.myTask);
                fLongPollDriver.myActiveQueue.del(this.myTask);
                try {
                    this.myTask.run();
                }
                catch (Throwable e) {
                    fConstants.logger.debug(e);
                }
            }
            super.close();
            this.notifyAll();
        }

        /**
         * Called for each flush request. A task already waiting is removed and run first, so the
         * previous poll is answered before the new one parks. The very first flush, or one with
         * buffered data, goes active after myCompletionWait; an empty buffer parks for myIdleWait
         * (60 s by default) in the idle queue.
         */
        synchronized void scheduleTask(fHTTPDriver base, fHTTPHeader req) {
            if (this.myTask != null) {
                fLongPollDriver.myActiveQueue.del(this.myTask);
                fLongPollDriver.myIdleQueue.del(this.myTask);

                this.myTask.run();
            }

            this.myTask = new fLongPollTask(fLongPollDriver.this, base, req);
            if (fLongPollDriver.this.isFirstFlush || this.myOs.size() != 0) {
                fLongPollDriver.this.isFirstFlush = false;
                this.myTask.setTimeout(System.currentTimeMillis() + fLongPollDriver.this.myCompletionWait);
                fLongPollDriver.myActiveQueue.add(this.myTask);
            }
            else {
                this.myTask.setTimeout(System.currentTimeMillis() + fLongPollDriver.this.myIdleWait);
                fLongPollDriver.myIdleQueue.add(this.myTask);
            }
            base.allocate();
        }

        /**
         * Finishes the packet, opening one first if no message started it, so an empty poll still
         * gets a valid array with its sequence element. The result is compressed only when GZIP is
         * enabled and it is longer than the configured minimum; the uncompressed array is then
         * handed back to the memory manager. The buffer is reset after writing, so the next batch
         * starts empty.
         */
        synchronized void sendBuffer(fHTTPDriver base, fHTTPHeader req) throws IOException {
            this.myTask = null;
            this.isIdle = true;
            if (!this.isQueued) {
                this.markStartPacket();
            }
            this.isQueued = false;
            if (fLongPollDriver.this.isJsonPStream) {
                this.myOutputStream.write("]);".getBytes());
                this.bytesSent += 3;
            }
            else {
                this.myOutputStream.write("]".getBytes());
                this.bytesSent++;
            }
            byte[] buffer = this.myOs.toByteArray();
            boolean gzip = false;

            if (((fHTTPConfig) fLongPollDriver.this.myBase.getConfig()).getEnableGZIP() && buffer.length > ((fHTTPConfig) fLongPollDriver.this.myBase.getConfig()).getMinimumBytesBeforeGZIP()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                GZIPOutputStream zos = new GZIPOutputStream(bos);
                zos.write(buffer);
                zos.flush();
                zos.finish();
                fMemoryManager.getInstance().release(buffer);
                buffer = bos.toByteArray();
                gzip = true;
            }
            if (this.isFirstFlushInt) {
                this.isFirstFlushInt = false;
            }
            OutputStream out = base.getOutputStream();
            fLongPollDriver.this.generateHeader(out, buffer.length, gzip, req, true);
            out.write(buffer);
            out.flush();
            this.myOs.reset();
            fMemoryManager.getInstance().release(buffer);
        }
    }

    /**
     * Writes the response status and header block. On HTTP/1.1 the keep-alive OK headers are used
     * only when not closing and the request is not a comet close request; any other case sets
     * isClosing and sends Connection: close. Content-Length is always sent on 1.1, even when it is
     * 0. On 1.0 it is sent only for a positive length. The final blank line ends the headers.
     */
    private void generateHeader(OutputStream out, int contentLength, boolean doGZip, fHTTPHeader req, boolean sendContentType) throws IOException {
        if (req.getVersion() == HttpHeaderDefinitions.HttpVersion.version_1_1) {
            if (!this.isClosing && !req.isCometCloseRequest()) {
                out.write(fHTTP11Driver.sOKHeaders);
            }
            else {
                this.isClosing = true;
                out.write(fLongPollDriver.sHTTP11HeaderClose);
            }
        }
        else {
            out.write(fLongPollDriver.sHTTP10Header);
        }
        if (contentLength > 0 || req.getVersion() == HttpHeaderDefinitions.HttpVersion.version_1_1) {
            out.write(fLongPollDriver.sContentLength);
            out.write(fAsciiEncoder.encodeInt(contentLength));
            out.write(fLongPollDriver.sEnd);
            // JSONP data responses declare application/javascript; the header-only reply from
            // pushData skips it.
            if (this.isJsonPStream && sendContentType) {
                out.write(fLongPollDriver.sContentType);
            }
        }
        if (corsSupport) {
            writeOrigin(out, req);
        }
        if (doGZip) {
            out.write(fLongPollDriver.sGZipped);
        }

        // Extra configured headers are chosen by the request's user agent and may be absent.
        if (myBase.getHeaderFactory().getSize() > 0) {
            String header = myBase.getHeaderFactory().getHeaders(req.UserAgent());
            if (header != null) {
                out.write(header.getBytes());
            }
        }

        out.write(fLongPollDriver.sEnd);
    }

    /**
     * Reads the Origin value from the request buffer by its offsets; a start index of -1 means the
     * header is missing. A credentials header is added only after an Allow-Origin header was
     * written and the configuration allows credentials. Rejections are only logged when connection
     * debugging is on.
     */
    private void writeOrigin(OutputStream out, fHTTPHeader header) throws IOException {
        int originStartIndex = header.getOriginStartIndex();
        if (originStartIndex > -1) {
            String origin = fStringByteConverter.convert(header.getBuffer(), originStartIndex, header.getOriginEndIndex() - originStartIndex);
            if (hasMatchingOrigin(origin, out)) {
                if (((fHTTPConfig) myBase.getConfig()).isAllowCrossOriginCredentials()) {
                    out.write(fLongPollDriver.sJSOriginCredentials);
                }
            }
            else {
                if (fConnectionDetails.sEnableConnectionDebug) {
                    log("[CORS] CORS Connection " + origin + " reject as did not match " + ((fHTTPConfig) myBase.getConfig()).getAllowedOrigins());
                }
            }
        }
        else {
            if (fConnectionDetails.sEnableConnectionDebug) {
                log("[CORS] CORS Connection reject as did not match as there is no Origin present on header. ");
            }
        }
    }

    private boolean hasMatchingOrigin(String requestOrigin, OutputStream out) throws IOException {

        String[] allowedOrigins = ((fHTTPConfig) myBase.getConfig()).getAllowedOriginsAsArray();

        // Allow-all answers with "*" for any origin. When out is null the check runs without
        // writing anything.
        if (((fHTTPConfig) myBase.getConfig()).isAllowedAllOrigins()) {
            if (out != null) {
                out.write(sJSOrigin);
                out.write("*".getBytes());
                out.write(sEnd);
            }
            return true;
        }
        else {
            if (allowedOrigins == null) {
                return false;
            }
            return matchOrigin(allowedOrigins, requestOrigin, out);
        }

    }

    private boolean matchOrigin(final String[] allowedOrigins, final String requestOrigin, final OutputStream out) throws IOException {
        for (String allowedOrigin : allowedOrigins) {
            // The request origin is split on spaces and each token is compared exactly. For
            // example, with origin "x y" and allowed ["y"], the header echoes "y". The first match
            // in allowed-list order wins.
            for (String origin : requestOrigin.split(" ")) {
                if (allowedOrigin.equals(origin)) {
                    if (out != null) {
                        out.write(sJSOrigin);
                        out.write(origin.getBytes());
                        out.write(sEnd);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isJsonPStream() {
        return this.isJsonPStream;
    }
}
