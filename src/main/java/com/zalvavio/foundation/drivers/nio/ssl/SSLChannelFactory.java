/*
 * Builds server-mode SSLEngine instances from one SSLContext and wraps each accepted SocketChannel
 * in an SSLChannel. The constructor creates the context from the configuration, then makes one
 * probe engine to record the supported cipher suites and to fill in and log the enabled list. Each
 * later createChannel call gets its own freshly configured engine.
 */
package com.zalvavio.foundation.drivers.nio.ssl;

import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.nio.handlers.Channel;
import com.zalvavio.foundation.drivers.nio.handlers.ChannelFactory;
import com.zalvavio.foundation.drivers.nio.handlers.ChannelListener;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class SSLChannelFactory implements ChannelFactory{
	private fBaseSSLConfig myConfig;
	private SSLContext context;

	public SSLChannelFactory(fBaseSSLConfig config) throws IOException {
		myConfig=config;
        // The context is created once here and reused by every engine that createEngine builds.
        context = (SSLContext)fJDKHelper.getSSLContextFactory().getContext(myConfig);
        // This probe engine is only read for its cipher suites and is never wrapped in a channel.
        SSLEngine engine = createEngine();
        myConfig.setConfigredCiphers(engine.getSupportedCipherSuites());
        if (myConfig.getEnabledCiphers() != null) {
            logCipherList((fDriverConfig)myConfig,myConfig.getEnabledCiphers());
		}else {
            myConfig.setEnabledCiphers(engine.getEnabledCipherSuites());
            logCipherList((fDriverConfig)myConfig,myConfig.getEnabledCiphers());
		}
        
	}


	protected SSLEngine createEngine()throws IOException {
		SSLEngine engine=context.createSSLEngine();

		// When the config has no cipher list, the engine defaults are written back to it, so later
		// engines get the same list explicitly.
		if (myConfig.getEnabledCiphers() != null) {
			engine.setEnabledCipherSuites(myConfig.getEnabledCiphers());
		} else {
            myConfig.setEnabledCiphers(engine.getEnabledCipherSuites());
		}

		// These channels are the server side of the handshake, and a client certificate is
		// demanded only when getCertRequired is true.
		engine.setUseClientMode(false);
		engine.setNeedClientAuth(myConfig.getCertRequired());
		engine.setEnableSessionCreation(true);

		// Restrict the enabled protocols to the configured ones the engine supports
		String list = fSystemConfiguration.getProperty("SSLProtocols", "TLSv1,TLSv1.1,TLSv1.2,TLSv1.3");
		if (list != null) {
			String[] selectedProtocols = list.split(",");
			String[] supportedProtocols = engine.getSupportedProtocols();
			ArrayList<String> protList = new ArrayList<String>();
			for (String selectedProt : selectedProtocols) {
				boolean found = false;
				for (String prot : supportedProtocols) {
					// A requested name is kept if it ends with a supported name, so "TLSv1.2"
					// matches "TLSv1.2" but not "TLSv1".
					if(selectedProt.endsWith(prot)) {
						protList.add(selectedProt);
						found = true;
						break;
					 }
				}
				if(!found){
					fConstants.logger.log("Requested SSL protocol "+selectedProt+" not available, dropping from list");
				}
			}
			// If no requested protocol is supported, an empty array is passed to
			// setEnabledProtocols.
			String[] protArray = new String[protList.size()];
			protList.toArray(protArray);
			engine.setEnabledProtocols(protArray);
		}
		for(String prot:engine.getEnabledProtocols()){
			fConstants.logger.debug("Protocols Enabled : "+prot);
		}
		return engine;
	}

	private void logCipherList(fDriverConfig config, String[] enabledCiphers) {
	    for (int i = 0; i < enabledCiphers.length; i++) {
	        fConstants.logger.log("SSL CipherList for "+config.getURL() + " " + enabledCiphers[i]);
	    }

	}



	public Channel createChannel(final SocketChannel channel,final SelectorThread thread,final ChannelListener listener)throws Exception {
		// Each channel needs its own engine because an SSLEngine keeps the state of one
		// connection.
		return new SSLChannel(thread, channel, listener, createEngine());
	}
}
