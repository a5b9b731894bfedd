/*
 * The contract between the streams and connections and whoever knows the concrete event classes.
 * An event travels as whatever the factory's write produces; the usual form is the int event id
 * followed by the event's own writeExternal data, and read turns the id back into a fresh event
 * through getEvent before calling its readExternal. The factory also decides whether a connection
 * uses compressed numbers, which release it speaks, and what is sent as a keep-alive and how often.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import java.io.IOException;

/**
 * Creates, writes and reads the events carried by event streams and connections.
 */
public interface fBaseEventFactory
{
    /**
     * @param id the event id read from a stream.
     * @return a new, empty event for the id, or null when the id is unknown.
     */
    fBaseEvent getEvent(int id);

    /**
     * The id written in front of an event by managers that write the event data themselves. By
     * default the event's own id, which is what getEvent expects back.
     */
    default int getEventId(final fBaseEvent event)
    {
        return event.getId();
    }

    /**
     * Writes the event so that read(fEventInputStream) reads it back.
     */
    void write(fBaseEvent event, fEventOutputStream out) throws IOException;

    /**
     * Reads the next event from the connection's input stream.
     * @param handlers the connection's out-of-band handlers, indexed by id; may be null.
     * @return the event, or null for an unknown id.
     */
    fBaseEvent read(fConnection connection, fOutOfBandEventHandler[] handlers) throws IOException;

    /**
     * Reads the next event from the stream.
     * @return the event, or null for an unknown id.
     */
    fBaseEvent read(fEventInputStream in) throws IOException;

    /**
     * Called when the connection using this factory closes.
     */
    void close();

    /**
     * @return the release the peer speaks, or null when not known.
     */
    ReleaseIdentifiers getReleaseIdentifier();

    /**
     * @return true when streams for this factory should use the compressed number encoding.
     */
    boolean enableCompression();

    boolean isMulticastEnabled();

    /**
     * @return the event sent to keep an idle connection open.
     */
    fBaseEvent getKeepAlive();

    /**
     * @return the keep-alive event for the given connection.
     */
    fBaseEvent getKeepAlive(fConnection connection);

    /**
     * @return the idle time in ms after which a keep-alive is sent.
     */
    long getKeepAliveTime();
}
