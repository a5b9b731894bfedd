/*
 * Holds the argument keys shared by the interface tools, all as lower-case strings, together with
 * one helper that applies the settings common to every interface type. The helper takes one key at
 * a time, matches it case-insensitively against the basic keys, and calls the matching setter on
 * the interface with the parsed value. It reports through its boolean result whether the key was
 * consumed, so a caller can try other, type-specific parsers for keys it rejects.
 */
package com.zallador.um.tools.interfaces;

import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nInterface;

import java.util.Map;

/**
 * Utility methods to assist with the creation of interfaces.
 */
class AddInterface {
	
	/**
	 * Required keys and the basic settings that parseBasicSettings handles.
	 */
	static final String RNAME = "rname";
	static final String ADAPTER = "adapter";
	static final String PORT = "port";
	static final String AUTOSTART = "autostart";
	static final String ADVERTISE = "advertise";
	static final String INT_REALM = "allowinterrealm";
	static final String CLIENT_CON = "allowclientconnections";
	static final String NIO = "allownio";
	static final String AUTH_TIME_OUT = "authtimeout";
	static final String BACKLOG = "backlog";
	static final String THREADS = "threads";
	static final String S_THREADS = "selectthreads";
	static final String AD_ALIAS = "adapteralias";
	static final String REC_BUFF_SIZE = "receivebuffersize";
	static final String SEND_BUFF_SIZE = "sendbuffersize";

	/**
	 * Keys used only by the HTTP and HTTPS tools.
	 */
	static final String HTTP_11 = "usehttp1.1";
	static final String WEB_SOCKETS = "usewebsockets";
	static final String AJAX_ACT_DELAY = "ajaxactivedelay";
	static final String AJAX_IDLE_DELAY = "ajaxidledelay";
	static final String NATIVE_COMET = "isnativecomet";
	static final String ALLOWED_ORIGINS = "allowedorigins";
	static final String X_ORIGIN_CREDS = "crossorigincredentials";
	static final String GZIP = "enablegzip";
	static final String MIN_BYTES = "minimumbytes";

	/**
	 * Keys used only by the HTTPS tool.
	 */
	static final String ALIAS = "alias";
	static final String KEYSTORE = "keystore";
	static final String KS_PASS = "kspassword";
	static final String TRUSTSTORE = "truststore";
	static final String TS_PASS = "tspassword";
	static final String PRIVATE_PASS = "privatepassword";
	static final String CIPHERS = "ciphers";
	static final String RAND_ALG = "rndalg";
	static final String RAND_PROV = "rndprov";
	static final String CLIENT_CERT_REQ = "clientcertrequired";
	static final String CRL = "crl";
	static final String CRL_CLASS = "crlclassname";
	static final String PROVIDER = "provider";

	/**
	 * The value is fetched with the key exactly as given, so the key must be present in args as
	 * passed; booleans are parsed by Boolean.parseBoolean, so any value other than true in any
	 * case, such as yes, sets false.
	 */
	static boolean parseBasicSettings(nInterface i, Map<String, String> args, String key) throws nAdminIllegalArgumentException {
		// Numeric keys use Integer.parseInt, so a value like backlog=ten throws
		// NumberFormatException out of this method instead of returning false.
		if(key.equalsIgnoreCase(AUTOSTART)) 
			i.setAutostart(Boolean.parseBoolean(args.get(key)));
		else if(key.equalsIgnoreCase(ADVERTISE)) 
			i.setAdvertise(Boolean.parseBoolean(args.get(key)));
		else if(key.equalsIgnoreCase(INT_REALM)) 
			i.setInterRealmAllow(Boolean.parseBoolean(args.get(key)));
		else if(key.equalsIgnoreCase(CLIENT_CON)) 
			i.setAllowClientConnections(Boolean.parseBoolean(args.get(key)));
		else if(key.equalsIgnoreCase(NIO)) 
			i.setAllowNIO(Boolean.parseBoolean(args.get(key)));
		else if(key.equalsIgnoreCase(AUTH_TIME_OUT)) 
			i.setAuthTimeOut(Integer.parseInt(args.get(key)));
		else if(key.equalsIgnoreCase(BACKLOG))
			i.setBacklog(Integer.parseInt(args.get(key)));
		else if(key.equalsIgnoreCase(THREADS))
			i.setThreadCount(Integer.parseInt(args.get(key)));
		else if(key.equalsIgnoreCase(AD_ALIAS))
			i.setAdapterAlias(args.get(key));
		else if(key.equalsIgnoreCase(REC_BUFF_SIZE)) 
			i.setRecvBufferSize(Integer.parseInt(args.get(key)));
		else if(key.equalsIgnoreCase(SEND_BUFF_SIZE))
			i.setSendBufferSize(Integer.parseInt(args.get(key)));
		else if(key.equalsIgnoreCase(S_THREADS)) 
			i.setSelectThreadSize(Integer.parseInt(args.get(key)));
		else 
			return false;
		// True means one of the twelve basic keys was matched and its setter called.
		return true;
	}
	
}
