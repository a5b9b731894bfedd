// Stand-in for the realm's JNDI provider: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nSpace;

import com.zalvavio.nirvana.base.wire.NamingOps;
import com.zalvavio.nirvana.base.wire.RealmConnection;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nNameAlreadyBoundException;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * A flat JNDI namespace held by the realm, reached through a session of the realm. Objects are
 * bound in their Java serialised form, so a lookup returns a copy of what was bound.
 */
final class NirvanaContext implements Context
{
    private final nSession mySession;
    private final Hashtable<Object, Object> myEnvironment;

    NirvanaContext(nSession session, Hashtable<Object, Object> environment)
    {
        mySession = session;
        myEnvironment = environment;
    }

    /** NameNotFoundException when nothing is bound to the name. */
    @Override
    public Object lookup(String name) throws NamingException
    {
        byte[] bound;
        try
        {
            // JNDI gives a new context for the same namespace when the name is empty; here the
            // empty name goes to the realm like any other.
            bound = (byte[]) mySession.call(NamingOps.LOOKUP, name);
        }
        catch (nNameDoesNotExistException e)
        {
            throw naming(new NameNotFoundException(name + " is not bound"), e);
        }
        catch (nBaseClientException e)
        {
            throw naming(new NamingException("Cannot look up " + name), e);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bound)))
        {
            in.setObjectInputFilter(RealmConnection.WIRE_FILTER);
            return in.readObject();
        }
        catch (IOException | ClassNotFoundException e)
        {
            throw naming(new NamingException("The object bound to " + name + " cannot be read"), e);
        }
    }

    /** NameAlreadyBoundException when something is bound to the name already. */
    @Override
    public void bind(String name, Object obj) throws NamingException
    {
        store(name, obj, false);
    }

    @Override
    public void rebind(String name, Object obj) throws NamingException
    {
        store(name, obj, true);
    }

    /** Removes the binding; a name with no binding is no error. */
    @Override
    public void unbind(String name) throws NamingException
    {
        try
        {
            mySession.call(NamingOps.UNBIND, name);
        }
        catch (nBaseClientException e)
        {
            throw naming(new NamingException("Cannot unbind " + name), e);
        }
    }

    private void store(String name, Object obj, boolean replace) throws NamingException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(obj);
        }
        catch (IOException e)
        {
            throw naming(new NamingException("Only serialisable objects can be bound; " + name + " not bound"), e);
        }
        try
        {
            mySession.call(NamingOps.BIND, name, bytes.toByteArray(), replace);
        }
        catch (nNameAlreadyBoundException e)
        {
            throw naming(new NameAlreadyBoundException(name + " is already bound"), e);
        }
        catch (nBaseClientException e)
        {
            throw naming(new NamingException("Cannot bind " + name), e);
        }
    }

    /** The environment the context was made with (principal and credentials included). */
    @Override
    public Hashtable<?, ?> getEnvironment()
    {
        return new Hashtable<>(myEnvironment);
    }

    /** Ends the context's session with the realm. */
    @Override
    public void close()
    {
        nSessionFactory.close(mySession);
    }

    static NamingException naming(NamingException e, Exception cause)
    {
        e.setRootCause(cause);
        return e;
    }

    // ---- the rest of Context: the names are flat strings ----

    @Override
    public Object lookup(Name name) throws NamingException
    {
        return lookup(name.toString());
    }

    @Override
    public void bind(Name name, Object obj) throws NamingException
    {
        bind(name.toString(), obj);
    }

    @Override
    public void rebind(Name name, Object obj) throws NamingException
    {
        rebind(name.toString(), obj);
    }

    @Override
    public void unbind(Name name) throws NamingException
    {
        unbind(name.toString());
    }

    @Override
    public void rename(Name oldName, Name newName) throws NamingException
    {
        // Both rename forms throw here, whereas JNDI moves the binding to the new name; an unbind
        // followed by a bind of the looked-up object does that.
        throw unsupported();
    }

    @Override
    public void rename(String oldName, String newName) throws NamingException
    {
        throw unsupported();
    }

    @Override
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException
    {
        // Each list form throws here, whereas JNDI enumerates the names bound in the context; the
        // namespace cannot be browsed, only looked up by known names.
        throw unsupported();
    }

    @Override
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException
    {
        throw unsupported();
    }

    @Override
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException
    {
        throw unsupported();
    }

    @Override
    public NamingEnumeration<Binding> listBindings(String name) throws NamingException
    {
        throw unsupported();
    }

    @Override
    public void destroySubcontext(Name name) throws NamingException
    {
        throw unsupported();
    }

    @Override
    public void destroySubcontext(String name) throws NamingException
    {
        throw unsupported();
    }

    @Override
    public Context createSubcontext(Name name) throws NamingException
    {
        throw unsupported();
    }

    @Override
    public Context createSubcontext(String name) throws NamingException
    {
        throw unsupported();
    }

    @Override
    public Object lookupLink(Name name) throws NamingException
    {
        return lookup(name);
    }

    @Override
    public Object lookupLink(String name) throws NamingException
    {
        return lookup(name);
    }

    @Override
    public NameParser getNameParser(Name name) throws NamingException
    {
        // Throws here, whereas a JNDI context always gives a parser; callers must pass names as
        // strings or as Name objects whose toString is the flat name.
        throw unsupported();
    }

    @Override
    public NameParser getNameParser(String name) throws NamingException
    {
        throw unsupported();
    }

    @Override
    public Name composeName(Name name, Name prefix) throws NamingException
    {
        throw unsupported();
    }

    @Override
    public String composeName(String name, String prefix) throws NamingException
    {
        throw unsupported();
    }

    @Override
    public Object addToEnvironment(String propName, Object propVal)
    {
        return myEnvironment.put(propName, propVal);
    }

    @Override
    public Object removeFromEnvironment(String propName)
    {
        return myEnvironment.remove(propName);
    }

    @Override
    public String getNameInNamespace()
    {
        return "";
    }

    private static OperationNotSupportedException unsupported()
    {
        return new OperationNotSupportedException("The stand-in realm's namespace is flat: lookup, bind, rebind and unbind only");
    }
}
