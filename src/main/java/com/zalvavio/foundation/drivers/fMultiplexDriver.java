/*
 * Provides one numbered logical channel carried over a shared fMultiplexManager. Written bytes
 * collect in an in-memory buffer and are sent to the manager, tagged with the channel id, only on
 * flush. Incoming data for the channel arrives through push into a queue stream that backs
 * getInputStream. Identity, security and connection details mostly come from the manager.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fByteArrayQueueInputStream;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.security.login.ConnectionMode;
import com.zalvavio.foundation.security.login.ServerCompletedLoginResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class fMultiplexDriver extends fDriver {

    private final int myId;
    private final fMultiplexManager myManager;
    private final fByteArrayQueueInputStream localDataPump;

    fMultiplexDriver(int id,fMultiplexManager manager,fLoginContext ctx, fBaseEventFactory lead_factory){
        super(ctx);
        myId = id;
        myManager = manager;
        setOutputStream(createOutputStream(new InnerOutputStream()));
        localDataPump = new fByteArrayQueueInputStream();
        setInputStream(createInputStream(localDataPump));
        setProtocolIdentifier(myManager.getType());
        // The login response pairs the local release identifier from the factory with the
        // manager's remote release identifier.
        myLoginResponse = new ServerCompletedLoginResponse(lead_factory.getReleaseIdentifier(),ConnectionMode.NATIVE_CLIENT,myManager.getRemoteReleaseIdentifier());
    }

    public String getId() {
        // Channel 0 uses the manager's id as it is; other channels add a suffix, for example
        // "ID-3".
        if( myId == 0 ){
            return myManager.getID();
        }
        return myManager.getID()+"-"+myId;
    }

    @Override
    public void close() throws IOException {
        if( isClosed() ){
            return;
        }
        int maxTries = 0;
        try{
            // Before closing, the listener is prodded up to 10 times, 100 ms apart (about 1 s),
            // while queued input remains. An interrupt stops the wait early and keeps the
            // interrupt flag set.
            while( getInputStream().available() != 0 && maxTries < 10 ){
                if( myListener != null ){
                    myListener.dataReady();
                }
                maxTries++;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }catch(Exception e){
            /*IGNORE*/
        }
        super.close();
        try{
            myManager.close(myId);
        }catch(Exception e){
            //ignore
        }
        getOutputStream().close();
        getInputStream().close();
        // A final dataReady lets the listener see the closed stream.
        if( myListener != null ){
            myListener.dataReady();
        }
    }

    public fMultiplexManager getManager(){
        return myManager;
    }

    @Override
    public void registerListener(fAsyncReadListener listener) throws Exception {
        super.registerListener(listener);
        // Data queued before registration would otherwise go unnoticed, so the listener is
        // notified right away.
        if( getInputStream().available() != 0 && listener != null ){
            listener.dataReady();
        }
    }

    protected class InnerOutputStream extends ByteArrayOutputStream {

        InnerOutputStream(){
        }

        public void close()  throws IOException{
            super.close();
            fMultiplexDriver.this.close();
        }

        public void flush() throws IOException {
            // Flushing after the manager disconnects or the driver closes throws instead of
            // sending.
            if( !myManager.isConnected() || isClosed() ){
                throw new IOException("Stream has been closed");
            }
            super.flush();
            // Everything written since the last flush goes out as one send, and the buffer is then
            // emptied.
            byte[] data = toByteArray();
            reset();
            myManager.send(myId,data);
        }
    }

    @Override
    public fConnectionDetails.PROTOCOL_IDENTIFIER getProtocolIdentifier() {
        return myManager.getType();
    }

    public void setTimeout(int timeout) {
    }

    public int getTimeout() {
        return 0;
    }

    public String getLocalId() {
        return myManager.getLocalId()+"-"+myId;
    }

    public int getLocalPort() {
       return 0;
    }

    public boolean supportAsyncReading() {
        return true;
    }

    public boolean supportAsyncWriting() {
        return false;
    }

    public fConnectionDetails getConnectionDetails() {
      return myManager.getConnectionDetails();
    }

    public boolean isSecure() {
        return myManager.isSecure();
    }

    @Override
    public boolean isRequireClientAuth() {
        return false;
    }
    
    @Override
    public fSubject getSubject() {
        // Uses the manager's subject until one is set on this channel.
        if( mySubject == null ){
            return myManager.getSubject();
        }
        return mySubject;
    }
    
    @Override
    public void setSubject(fSubject subject){
        // Stores only the name, in a new fSubject built with true.
        mySubject = new fSubject(subject.getName(), true);
    }
    
    protected void push( byte[] data ){
        localDataPump.push(data);
    }

}
