package com.zalvavio.foundation.io;

import com.zalvavio.foundation.drivers.fDriver;

/**
 * Takes over connections of another protocol that arrive on a server port. The server compares
 * the first bytes of a new connection, from getStreamOffset on, with getUniqueHeader; on a match
 * the bytes are pushed back onto the input stream and the driver is offered to acceptDriver.
 */
public interface fConnectionInterception
{
    /**
     * @return a name for the log.
     */
    String getName();

    /**
     * @return where in the stream the unique header starts.
     */
    int getStreamOffset();

    /**
     * @return the bytes that identify the protocol.
     */
    byte[] getUniqueHeader();

    /**
     * @return true when the licence does not permit this protocol; matching connections are then
     * refused.
     */
    boolean isRestricted();

    /**
     * Takes the connection over.
     * @param header the first bytes read, also still unread on in.
     * @return true when the connection was taken; the server then stops handling it.
     */
    boolean acceptDriver(fDriver driver, fEventInputStream in, fEventOutputStream out, byte[] header) throws Exception;
}
