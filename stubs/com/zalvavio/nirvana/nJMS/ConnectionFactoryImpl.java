// Stand-in for the realm's JMS provider: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.nirvana.client.nDurableAttributes.nDurableType;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSContext;
import javax.jms.JMSException;

/**
 * A JMS connection factory of the realm, bound in its JNDI namespace by the admin tools. Its
 * connections work on the realm at the factory's URL: topics are the realm's channels, queues its
 * queues. The connection settings are kept with the factory (the admin tools set and show them);
 * the stand-in's connections need none of them.
 */
public class ConnectionFactoryImpl implements ConnectionFactory, Serializable
{
    private static final long serialVersionUID = 1L;

    private final String url;
    private boolean autoCreateResource = false;
    private boolean syncTopicAcks = false;
    private boolean syncQueueAcks = false;
    private int writeHandler = 1;
    private int adapterBuffer = 0;
    private boolean syncNamedTopicAcks = false;
    private int keepAlivesMissed = 5;
    private int connectionTimeout = 60000;
    private boolean useJMSEngine = true;
    private int reconnectInterval = 2000;
    private boolean immediateReconnect = false;
    private boolean autoReconnectAfterACL = false;
    private int messageThreadPoolSize = 1;
    private int maxRedelivery = 100;
    private int maxUnackedSize = 100;
    private boolean infiniteWindow = false;
    private int queueWindowSize = 100;
    private int autoAckCount = 50;
    private int globalStoreCapacity = 0;
    private int syncTime = 20;
    private int syncBatchSize = 50;
    private int initialConnectionRetry = 2;
    private boolean syncWrites = false;
    private boolean enableSingleQueueAck = false;
    private boolean enableSingleSharedDurableAck = false;
    private nDurableType durableType = nDurableType.Named;
    private int maxReconAttempts = -1;
    private boolean conxExceptionOnFailure = false;
    private boolean retryCommit = false;
    private boolean randomiseRNames = false;
    private boolean enableMultiplexedConnections = false;
    private boolean followMaster = false;

    /** A factory for connections to the realm at url (an rname). */
    public ConnectionFactoryImpl(String url)
    {
        this.url = url;
    }

    /** The rname the factory's connections go to. */
    String url()
    {
        return url;
    }

    /** A connection working as the operating system user. */
    @Override
    public Connection createConnection() throws JMSException
    {
        return new ConnectionImpl(url, null, null);
    }

    /** A connection working as the given user. */
    @Override
    public Connection createConnection(String userName, String password) throws JMSException
    {
        return new ConnectionImpl(url, userName, password);
    }

    public void setAutoCreateResource(boolean value)
    {
        autoCreateResource = value;
    }

    public boolean getAutoCreateResource()
    {
        return autoCreateResource;
    }

    public void setSyncTopicAcks(boolean value)
    {
        syncTopicAcks = value;
    }

    public boolean getSyncTopicAcks()
    {
        return syncTopicAcks;
    }

    public void setSyncQueueAcks(boolean value)
    {
        syncQueueAcks = value;
    }

    public boolean getSyncQueueAcks()
    {
        return syncQueueAcks;
    }

    public void setWriteHandler(int value)
    {
        writeHandler = value;
    }

    public int getWriteHandler()
    {
        return writeHandler;
    }

    public void setAdapterBuffer(int value)
    {
        adapterBuffer = value;
    }

    public int getAdapterBuffer()
    {
        return adapterBuffer;
    }

    public void setSyncNamedTopicAcks(boolean value)
    {
        syncNamedTopicAcks = value;
    }

    public boolean getSyncNamedTopicAcks()
    {
        return syncNamedTopicAcks;
    }

    public void setKeepAlivesMissed(int value)
    {
        keepAlivesMissed = value;
    }

    public int getPermittedKeepAlivesMissed()
    {
        return keepAlivesMissed;
    }

    public void setConnectionTimeout(int value)
    {
        connectionTimeout = value;
    }

    public int getConnectionTimeout()
    {
        return connectionTimeout;
    }

    public void setUseJMSEngine(boolean value)
    {
        useJMSEngine = value;
    }

    public boolean getUseJMSEngine()
    {
        return useJMSEngine;
    }

    public void setReconnectInterval(int value)
    {
        reconnectInterval = value;
    }

    public int getReconnectInterval()
    {
        return reconnectInterval;
    }

    public void setImmediateReconnect(boolean value)
    {
        immediateReconnect = value;
    }

    public boolean getReconnectImmediately()
    {
        return immediateReconnect;
    }

    public void setAutoReconnectAfterACL(boolean value)
    {
        autoReconnectAfterACL = value;
    }

    public boolean getAutoReconnectAfterACL()
    {
        return autoReconnectAfterACL;
    }

    public void setMessageThreadPoolSize(int value)
    {
        messageThreadPoolSize = value;
    }

    public int getMessageThreadPoolSize()
    {
        return messageThreadPoolSize;
    }

    public void setMaxRedelivery(int value)
    {
        maxRedelivery = value;
    }

    public int getMaxRedelivery()
    {
        return maxRedelivery;
    }

    public void setMaxUnackedSize(int value)
    {
        maxUnackedSize = value;
    }

    public int getMaxUnackedSize()
    {
        return maxUnackedSize;
    }

    public void setIsInfiniteWindow(boolean value)
    {
        infiniteWindow = value;
    }

    public boolean isInfiniteWindow()
    {
        return infiniteWindow;
    }

    public void setQueueWindowSize(int value)
    {
        queueWindowSize = value;
    }

    public int getQueueWindowSize()
    {
        return queueWindowSize;
    }

    public void setAutoAckCount(int value)
    {
        autoAckCount = value;
    }

    public int getAutoAckCount()
    {
        return autoAckCount;
    }

    public void setGlobalStoreCapacity(int value)
    {
        globalStoreCapacity = value;
    }

    public int getGlobalStoreCapacity()
    {
        return globalStoreCapacity;
    }

    public void setSyncTime(int value)
    {
        syncTime = value;
    }

    public int getSyncTime()
    {
        return syncTime;
    }

    public void setSyncBatchSize(int value)
    {
        syncBatchSize = value;
    }

    public int getSyncBatchSize()
    {
        return syncBatchSize;
    }

    public void setInitialConnectionRetry(int value)
    {
        initialConnectionRetry = value;
    }

    public int getInitialConnectionRetry()
    {
        return initialConnectionRetry;
    }

    public void setSyncWrites(boolean value)
    {
        syncWrites = value;
    }

    public boolean getSyncWrites()
    {
        return syncWrites;
    }

    public void setEnableSingleQueueAck(boolean value)
    {
        enableSingleQueueAck = value;
    }

    public boolean getEnabledSingleQueueAck()
    {
        return enableSingleQueueAck;
    }

    public void setEnableSingleSharedDurableAck(boolean value)
    {
        enableSingleSharedDurableAck = value;
    }

    public boolean getEnabledSingleSharedDurableAck()
    {
        return enableSingleSharedDurableAck;
    }

    public void setDurableType(nDurableType value)
    {
        durableType = value;
    }

    public nDurableType getDurableType()
    {
        return durableType;
    }

    public void setMaxReconAttempts(int value)
    {
        maxReconAttempts = value;
    }

    public int getMaxReconAttempts()
    {
        return maxReconAttempts;
    }

    public void setConxExceptionOnFailure(boolean value)
    {
        conxExceptionOnFailure = value;
    }

    public boolean getConxExceptionOnFailure()
    {
        return conxExceptionOnFailure;
    }

    public void setRetryCommit(boolean value)
    {
        retryCommit = value;
    }

    public boolean getRetryCommit()
    {
        return retryCommit;
    }

    public void setRandomiseRNames(boolean value)
    {
        randomiseRNames = value;
    }

    public boolean getRandomiseRNames()
    {
        return randomiseRNames;
    }

    public void setEnableMultiplexedConnections(boolean value)
    {
        enableMultiplexedConnections = value;
    }

    public boolean getEnableMultiplexedConnections()
    {
        return enableMultiplexedConnections;
    }

    public void setFollowMaster(boolean value)
    {
        followMaster = value;
    }

    public boolean isFollowMaster()
    {
        return followMaster;
    }

    // ---- JMS 2.0 simplified API: not used by the tools ----

    @Override
    public JMSContext createContext()
    {
        // Throws here, whereas the JMS 2.0 ConnectionFactory contract has createContext return a
        // JMSContext, a connection and session in one; the three other createContext overloads
        // below throw the same way.
        throw new UnsupportedOperationException();
    }

    @Override
    public JMSContext createContext(String userName, String password)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public JMSContext createContext(String userName, String password, int sessionMode)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public JMSContext createContext(int sessionMode)
    {
        throw new UnsupportedOperationException();
    }
}
