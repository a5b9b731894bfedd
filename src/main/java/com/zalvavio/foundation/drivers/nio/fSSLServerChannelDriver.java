package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.drivers.nio.ssl.SSLChannelFactory;
import com.zalvavio.foundation.drivers.nio.ssl.SSLSelectorThread;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public class fSSLServerChannelDriver extends fServerChannelDriver 
{

    private boolean clientRequired;
    /**
     * Constructor for client or non-client SSL driver
     * 
     * @param aConfig
     * @param aHandler
     * @param protocol
     * 
     * @throws IOException
     */
    public fSSLServerChannelDriver(final fBaseDriverConfig aConfig, final fAcceptHandler aHandler, fConnectionDetails.PROTOCOL_IDENTIFIER protocol) throws IOException
    {
        super(aConfig, aHandler, protocol);
        clientRequired = ((fBaseSSLConfig)aConfig).getCertRequired();
    }

    @Override
    protected void setupSelectors(fBaseDriverConfig aConfig) throws IOException
    {
        //Setup the nio selector threads
        myMonitor = new SelectorThread[aConfig.getSelectorPoolSize()];
        for (int i = 0; i < myMonitor.length; i++)
        {
            myMonitor[i] = new SSLSelectorThread(aConfig.getName() + " NIO Selector thread:" + i);
        }
        clientRequired = ((fBaseSSLConfig)aConfig).getCertRequired();
        myFactory = new SSLChannelFactory((fBaseSSLConfig)aConfig);
        myBufferManager = fNIOManager.getBufferManager();
    }
    
   /**
    * Used by performAccept to create a fChannelDriver instance
    * derived classes should over ride this to return
    * a fDriver instance
    * 
    * @param aChannel
    * @return a fDriver instance
    * @throws Exception on error
    */
   @Override
   protected fDriver createDriver(SocketChannel aChannel) throws Exception
   {
       fSSLChannelDriver driver = new fSSLChannelDriver(aChannel, myContext, myMonitor[mySelectorIdx], myBufferManager[myBufferIdx], myFactory); 
       driver.setRequireClientAuth(clientRequired);
       setupNewDriver(driver);
       return driver;
   }

}
