/*
 * A connection keeps a table of these, indexed by ids below 128 that its factory does not use for
 * events (fConnection.registerOOBHandler), and passes the table to fBaseEventFactory.read, so the
 * factory can hand a message with such an id to its handler instead of decoding an event.
 */
package com.zalvavio.foundation.io;

/**
 * Marks an object that takes out-of-band messages of a connection (for example the multicast
 * manager, registered under id 121). Nothing in this library calls into it: what a handler is
 * asked to do is agreed between it and the factory that reads the connection.
 */
public interface fOutOfBandEventHandler
{
}
