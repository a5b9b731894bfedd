// Stand-in for the realm's JNDI provider: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nSpace;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;

import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * The JNDI initial context factory of the realm: Context.PROVIDER_URL names the realm (an rname),
 * Context.SECURITY_PRINCIPAL the user the session works as. The context's bindings are kept by the
 * realm itself, so every client of the realm sees the same namespace.
 */
public class NirvanaContextFactory implements InitialContextFactory
{
    /** Connects to the realm; CommunicationException when no realm answers there. */
    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException
    {
        Hashtable<Object, Object> env = new Hashtable<>(environment);
        Object url = env.get(Context.PROVIDER_URL);
        if (url == null)
        {
            throw new ConfigurationException("No " + Context.PROVIDER_URL + " (realm address) given");
        }
        Object principal = env.get(Context.SECURITY_PRINCIPAL);
        Object credentials = env.get(Context.SECURITY_CREDENTIALS);
        nSession session = null;
        try
        {
            nSessionAttributes attributes = new nSessionAttributes(url.toString());
            session = principal == null ? nSessionFactory.create(attributes)
                    : nSessionFactory.create(attributes, principal.toString(), credentials == null ? null : credentials.toString());
            session.init();
            return new NirvanaContext(session, env);
        }
        catch (nRealmUnreachableException e)
        {
            throw NirvanaContext.naming(new CommunicationException("No realm answers at " + url), e);
        }
        catch (nIllegalArgumentException e)
        {
            throw NirvanaContext.naming(new ConfigurationException("Bad realm address " + url), e);
        }
        catch (nBaseClientException e)
        {
            nSessionFactory.close(session);
            throw NirvanaContext.naming(new NamingException("Cannot open the realm's naming context at " + url), e);
        }
    }
}
