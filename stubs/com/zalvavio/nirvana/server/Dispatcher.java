// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server;

import com.zalvavio.nirvana.base.wire.Reply;
import com.zalvavio.nirvana.base.wire.Request;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes each request to the handler registered for its operation (see Ops). New areas of the
 * realm (ACLs, interfaces, clusters, JNDI...) add a class with a register method, like
 * ClientOps, and call it from RealmServer.
 */
public final class Dispatcher
{
    /** Carries out one operation for a client connection. */
    @FunctionalInterface
    public interface Handler
    {
        Object handle(ClientLink link, Object[] args) throws Exception;
    }

    private final Map<String, Handler> myHandlers = new ConcurrentHashMap<>();

    public void register(String op, Handler handler)
    {
        if (myHandlers.putIfAbsent(op, handler) != null)
        {
            throw new IllegalStateException("Operation " + op + " registered twice");
        }
    }

    /** The handler registered for op, or null. */
    Handler handler(String op)
    {
        return myHandlers.get(op);
    }

    /** Puts handler in the place of op's registered one. */
    void replace(String op, Handler handler)
    {
        myHandlers.put(op, handler);
    }

    Reply dispatch(ClientLink link, Request request)
    {
        Handler handler = myHandlers.get(request.op);
        if (handler == null)
        {
            return new Reply(request.id, null, new nUnexpectedResponseException("The realm does not know the operation " + request.op));
        }
        try
        {
            return new Reply(request.id, handler.handle(link, request.args), null);
        }
        catch (Exception e)
        {
            return new Reply(request.id, null, forWire(e));
        }
    }

    /**
     * The exception as the client may receive it: realm exceptions keep their type (rebuilt
     * without causes the client could not load); anything else is an unexpected response.
     */
    static Exception forWire(Exception e)
    {
        if (e instanceof nBaseClientException || e instanceof nBaseAdminException)
        {
            if (e.getCause() == null && e.getSuppressed().length == 0)
            {
                return e;
            }
            try
            {
                Exception copy = e.getClass().getConstructor(String.class).newInstance(e.getMessage());
                copy.setStackTrace(e.getStackTrace());
                return copy;
            }
            catch (ReflectiveOperationException notRebuildable)
            {
                // falls through to the generic answer
            }
        }
        else
        {
            System.err.println("Realm: unexpected failure: " + e);
            e.printStackTrace();
        }
        return new nUnexpectedResponseException(e.toString());
    }
}
