// Stand-in for the realm's JMS provider: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nJMS;

import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XAJMSContext;

/** A connection factory bound as a JMS XAConnectionFactory (its connections are the general kind). */
public class XAConnectionFactoryImpl extends ConnectionFactoryImpl implements XAConnectionFactory
{
    private static final long serialVersionUID = 1L;

    public XAConnectionFactoryImpl(String url)
    {
        super(url);
    }

    @Override
    public XAConnection createXAConnection()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public XAConnection createXAConnection(String userName, String password)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public XAJMSContext createXAContext()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public XAJMSContext createXAContext(String userName, String password)
    {
        throw new UnsupportedOperationException();
    }
}
