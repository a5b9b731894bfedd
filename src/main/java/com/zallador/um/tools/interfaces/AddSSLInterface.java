/*
 * Command-line tool that adds an SSL interface to a realm server. initialise logs the incoming
 * arguments with the three password values masked, then opens the realm node from rname, takes
 * adapter and port out of the map and keeps the rest. execute builds an nSSLInterface on that
 * adapter and port, applies every remaining argument through addOptionalArguments and registers
 * the interface with the node's interface manager. SSL-specific keys are handled in this class;
 * any other key is passed to InterfacesCommon.parseBasicSettings, and a key that neither accepts
 * aborts the run. initialise must precede execute and close, which use the fields it sets.
 */
package com.zallador.um.tools.interfaces;

import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSSLInterface;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nInvalidArgumentKeywordException;
import com.zallador.um.tools.utils.InterfacesCommon;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class implements UMToolInterface as UMTool for adding SSL interfaces.
 *
 */
public class AddSSLInterface implements UMToolInterface {

    /**
     * Set by initialise. optArgs is the caller's own map, left holding only the keys initialise
     * did not remove, and execute later turns those keys into interface settings.
     */
    private Logger logger;
    private nRealmNode realmNode;
    private String adapter;
    private int port;
    private Map<String, String> optArgs;

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute() throws Exception {
        // The adapter and port come from initialise; the optional settings are applied before
        // addInterface so the interface is registered with them.
        nSSLInterface ssl = new nSSLInterface(adapter, port);
        addOptionalArguments(ssl, optArgs);

        // If addOptionalArguments throws, this line is not reached and no interface is added.
        realmNode.getInterfaceManager().addInterface(ssl);

        logger.fine(getToolName() + " has now executed");
    }

    /**
     * Main method
     *
     * @param args Command Line Arguments
     */
    public static void main(String[] args) {
        UMToolCommon.executeTool(new AddSSLInterface(), args, false);
    }

    /**
     * Initialisation method
     *
     * @param optArgs the optional list of arguments
     * @param logger the logger to write to
     * @throws Exception
     */
    @Override
    public void initialise(Map<String, String> optArgs, Logger logger) throws Exception {
        this.logger = logger;
        // Passwords are masked so they do not end up in the log
        Map<String, String> loggedArgs = new HashMap<>(optArgs);
        // The copy is taken before any removal, so the log also shows rname, adapter and port.
        // Only keys spelled exactly kspassword, tspassword or privatepassword are masked, and the
        // original map keeps the real values for addOptionalArguments.
        for (String secretKey : new String[]{"kspassword", "tspassword", "privatepassword"}) {
            if (loggedArgs.containsKey(secretKey)) {
                loggedArgs.put(secretKey, "****");
            }
        }
        String argLog = loggedArgs.toString();

        // Both environment calls run before createRealmNode, so whatever they set up is in place
        // before the session to rname is opened.
        fEnvironment.setProxyEnvironments();
        fEnvironment.setSSLEnvironments();
        // Removing rname keeps it out of the map that addOptionalArguments later walks, where an
        // unrecognised key would be sent on to parseBasicSettings.
        realmNode = UMToolCommon.createRealmNode(new nSessionAttributes(optArgs.remove("rname")));
        // The adapter is taken without a check; a missing value leaves it null for the
        // nSSLInterface constructor.
        adapter = optArgs.remove("adapter");

        try {
            // A missing port makes remove return null, and Integer.parseInt(null) also throws
            // NumberFormatException. So an absent port and text such as "90a" both take the catch
            // path: the error type derived from the exception is logged with "port" as context and
            // is used as the exit code.
            port = Integer.parseInt(optArgs.remove("port"));
        } catch (NumberFormatException e) {
            int error = ErrorCodes.getErrorType(e);
            this.logger.log(Level.SEVERE, ErrorCodes.getErrorContext(error, "port"), e);
            UMToolCommon.exit(error);
        }

        // Keeps the same map, now without rname, adapter and port, for execute.
        this.optArgs = optArgs;

        this.logger.fine("We have initialised " + this.getToolName() + " with: " + argLog);
    }

    /**
     * Closure method
     *
     * @throws Exception
     */
    @Override
    public void close() throws Exception {
        // Closes the node opened in initialise.
        realmNode.close();
    }

    /**
     * Gets the name of the UMTool
     *
     * @return the tool name for this UMTool.
     */
    @Override
    public String getToolName() {
        return "AddSSLInterface";
    }

    /**
     * Brief description of what the tool does.
     *
     * @return a user friendly description of what the tool does.
     */
    @Override
    public String getToolDescription() {
        return getToolName() + " adds a SSL interface on the specified adapter and port, on the specified server";
    }

    /**
     * Example of the template for the arguments to be supplied to the tool.
     *
     * @return a list of examples as Strings on how to configure arguments for this tool.
     */
    @Override
    public String[] getToolExamples() {
        return new String[]{getToolName() + " -rname=nsp://localhost:9000 -adapter=0.0.0.0 -port=9090 -alias=myAlias"};
    }

    /**
     * Gets the category of the tool.
     *
     * @return The tool category of this UMTool
     */
    @Override
    public String getToolCategory() {
        return "3. Interface tools";
    }

    /**
     * Gets the list of required arguments.
     *
     * @return a list of required arguments.
     */
    @Override
    public String[] getToolArgumentsRequired() {
        // All three required arguments are removed from the map by initialise, so they never reach
        // addOptionalArguments.
        return new String[]{"rname", "adapter", "port"};
    }

    /**
     * Gets a list of optional arguments.
     *
     * @return a list of optional arguments.
     */
    @Override
    public String[] getToolArgumentsOptional() {
        // Each of these keys is consumed by addOptionalArguments. The first thirteen, alias
        // through provider, have their own branches there; the twelve from autostart onward, the
        // same ones the socket tool accepts, go to InterfacesCommon.parseBasicSettings.
        return new String[]{"alias", "keystore", "kspassword", "truststore", "tspassword",
            "privatepassword", "ciphers", "rndalg", "rndprov", "clientcertrequired", "crl",
            "crlclassname", "provider", "autostart", "advertise", "allowinterrealm",
            "allowclientconnections", "allownio", "authtimeout", "backlog", "threads", "selectthreads",
            "adapteralias", "receivebuffersize", "sendbuffersize"};
    }

    /**
     * Gets a description of the parameter passed to it.
     *
     * @param paramName The parameter to describe.
     * @return a user friendly description of what the parameter is.
     */
    @Override
    public String getParameterDescription(String paramName) {
        // Matching here uses equals, unlike the case-insensitive getNormalisedParameter, so only
        // the exact lower-case name gets a description; "Port", for example, returns "Unknown
        // Parameter".
        if (paramName.equals("rname")) {
            return "URL of the session to which the realm node, on which the interface will be created, is connected";
        }
        if (paramName.equals("adapter")) {
            return "Adapter (network card) to which interface will bind";
        }
        if (paramName.equals("port")) {
            return "Port on which the interface will listen";
        }
        if (paramName.equals("alias")) {
            return "Set the certificate name/alias that this interface will use to select its certificate from a keystore with multiple entries";
        }
        if (paramName.equals("keystore")) {
            return "Set the keystore file that this interface uses to load the certificate";
        }
        if (paramName.equals("kspassword")) {
            return "Set the keystore password that this interface will use to access the keystore file specified";
        }
        if (paramName.equals("truststore")) {
            return "Set the truststore file against which this interface will validate the client certificate";
        }
        if (paramName.equals("tspassword")) {
            return "Sets the truststore password that the server uses to access the trust store";
        }
        if (paramName.equals("privatepassword")) {
            return "Private key password; used so that the key can be loaded from the key store";
        }
        if (paramName.equals("ciphers")) {
            // The newlines and indentation are part of the help text; the value itself is split
            // into names by InterfacesCommon.parseCiphers.
            return "Names of the ciphers enabled for use by this interface\n   Comma-separated list of ciphers\n    e.g. cipher1,cipher2,cipher3";
        }
        if (paramName.equals("rndalg")) {
            return "Set the SecureRandom algorithm to use for this interface";
        }
        if (paramName.equals("rndprov")) {
            return "Set the SecureRandom provider to use for this interface";
        }
        if (paramName.equals("clientcertrequired")) {
            return "Whether this interface requires SSL client authentication or not";
        }
        if (paramName.equals("crl")) {
            return "Set the certificate revocation list file name that the interface should use to check incoming SSL connections";
        }
        if (paramName.equals("crlclassname")) {
            return "Name of the class used to validate a client connection";
        }
        if (paramName.equals("provider")) {
            return "Name of the JSSE provider to use for the interface";
        }
        if (paramName.equals("autostart")) {
            return "Whether this interface will automatically be started when the realm server starts (default true)";
        }
        if (paramName.equals("advertise")) {
            return "Set the current advertise status for this interface";
        }
        if (paramName.equals("allowinterrealm")) {
            return "Whether this interface is allowed to be used in inter realm/cluster communication";
        }
        if (paramName.equals("allowclientconnections")) {
            return "Whether this interface can accept client connections or not";
        }
        if (paramName.equals("allownio")) {
            return "Whether NIO is enabled on the interface";
        }
        if (paramName.equals("authtimeout")) {
            return "Set the number of milliseconds that the remote client has to authenticate with the server";
        }
        if (paramName.equals("backlog")) {
            return "Set the number of connections to queue before the Operating System will send rejects to the remote client";
        }
        if (paramName.equals("threads")) {
            return "Set the thread pool size handling the client connections";
        }
        if (paramName.equals("selectthreads")) {
            return "Set the number of select threads used by NIO";
        }
        if (paramName.equals("adapteralias")) {
            return "Set the interface's alias";
        }
        if (paramName.equals("receivebuffersize")) {
            return "Set the socket buffer size in bytes used by this interface when receiving data";
        }
        if (paramName.equals("sendbuffersize")) {
            return "Set the socket buffer size in bytes used by this interface when sending data";
        }
        return "Unknown Parameter";
    }

    /**
     * Converts the parameter passed to it to a normalised String.
     *
     * @param paramName The name of the parameter to normalise.
     * @return the normalised String.
     */
    @Override
    public String getNormalisedParameter(String paramName) {
        // Maps any casing of a known key to the lower-case form that the exact-match lookups and
        // the password masking expect; unknown names are returned unchanged.
        if (paramName.equalsIgnoreCase("rname")) {
            return "rname";
        }
        if (paramName.equalsIgnoreCase("adapter")) {
            return "adapter";
        }
        if (paramName.equalsIgnoreCase("port")) {
            return "port";
        }
        if (paramName.equalsIgnoreCase("alias")) {
            return "alias";
        }
        if (paramName.equalsIgnoreCase("keystore")) {
            return "keystore";
        }
        if (paramName.equalsIgnoreCase("kspassword")) {
            return "kspassword";
        }
        if (paramName.equalsIgnoreCase("truststore")) {
            return "truststore";
        }
        if (paramName.equalsIgnoreCase("tspassword")) {
            return "tspassword";
        }
        if (paramName.equalsIgnoreCase("privatepassword")) {
            return "privatepassword";
        }
        if (paramName.equalsIgnoreCase("ciphers")) {
            return "ciphers";
        }
        if (paramName.equalsIgnoreCase("rndalg")) {
            return "rndalg";
        }
        if (paramName.equalsIgnoreCase("rndprov")) {
            return "rndprov";
        }
        if (paramName.equalsIgnoreCase("clientcertrequired")) {
            return "clientcertrequired";
        }
        if (paramName.equalsIgnoreCase("crl")) {
            return "crl";
        }
        if (paramName.equalsIgnoreCase("crlclassname")) {
            return "crlclassname";
        }
        if (paramName.equalsIgnoreCase("provider")) {
            return "provider";
        }
        if (paramName.equalsIgnoreCase("autostart")) {
            return "autostart";
        }
        if (paramName.equalsIgnoreCase("advertise")) {
            return "advertise";
        }
        if (paramName.equalsIgnoreCase("allowinterrealm")) {
            return "allowinterrealm";
        }
        if (paramName.equalsIgnoreCase("allowclientconnections")) {
            return "allowclientconnections";
        }
        if (paramName.equalsIgnoreCase("allownio")) {
            return "allownio";
        }
        if (paramName.equalsIgnoreCase("authtimeout")) {
            return "authtimeout";
        }
        if (paramName.equalsIgnoreCase("backlog")) {
            return "backlog";
        }
        if (paramName.equalsIgnoreCase("threads")) {
            return "threads";
        }
        if (paramName.equalsIgnoreCase("selectthreads")) {
            return "selectthreads";
        }
        if (paramName.equalsIgnoreCase("adapteralias")) {
            return "adapteralias";
        }
        if (paramName.equalsIgnoreCase("receivebuffersize")) {
            return "receivebuffersize";
        }
        if (paramName.equalsIgnoreCase("sendbuffersize")) {
            return "sendbuffersize";
        }
        return paramName;
    }

    /**
     * Method for processing the arguments given to this UMTool.
     *
     * @param ssl the ssl interface we're applying this to
     * @param userArgs the arguments to be set
     */
    protected static void addOptionalArguments(nSSLInterface ssl, Map<String, String> userArgs)
            throws Exception {
        // A null map means there are no optional settings, so the interface keeps whatever its
        // constructor set.
        if (userArgs == null) {
            return;
        }
        // Entries are applied in the map's iteration order; if one fails, the settings already
        // applied stay on ssl and the remaining entries are skipped.
        for (Map.Entry<String, String> entry : userArgs.entrySet()) {
            try {
                String key = entry.getKey();
                // Key matching is case-insensitive, so "KeyStore" and "keystore" reach the same
                // setter.
                if (key.equalsIgnoreCase("alias")) {
                    ssl.setAlias(entry.getValue());
                } else if (key.equalsIgnoreCase("keystore")) {
                    ssl.setKeyStore(entry.getValue());
                } else if (key.equalsIgnoreCase("kspassword")) {
                    ssl.setKeyStorePassword(entry.getValue());
                } else if (key.equalsIgnoreCase("truststore")) {
                    ssl.setTrustStore(entry.getValue());
                } else if (key.equalsIgnoreCase("tspassword")) {
                    ssl.setTrustStorePassword(entry.getValue());
                } else if (key.equalsIgnoreCase("privatepassword")) {
                    ssl.setPrivateKeyPassword(entry.getValue());
                } else if (key.equalsIgnoreCase("ciphers")) {
                    String[] ciphers;
                    // The raw value is split into cipher names by InterfacesCommon.parseCiphers,
                    // and the array is passed to setEnabledCiphers together with true.
                    ciphers = InterfacesCommon.parseCiphers(entry.getValue());
                    ssl.setEnabledCiphers(ciphers, true);
                } else if (key.equalsIgnoreCase("rndalg")) {
                    ssl.setRandomAlgorithm(entry.getValue());
                } else if (key.equalsIgnoreCase("rndprov")) {
                    ssl.setRandomProvider(entry.getValue());
                } else if (key.equalsIgnoreCase("clientcertrequired")) {
                    // parseBoolean yields true only for "true" in any casing; any other text,
                    // "yes" included, marks client certificates as not required.
                    ssl.setCertRequired(Boolean.parseBoolean(entry.getValue()));
                } else if (key.equalsIgnoreCase("crl")) {
                    ssl.setCRLFile(entry.getValue());
                } else if (key.equalsIgnoreCase("crlclassname")) {
                    ssl.setCRLValidationClassName(entry.getValue());
                } else if (key.equalsIgnoreCase("provider")) {
                    ssl.setProvider(entry.getValue());
                } else {
                    // Keys outside the SSL set go to parseBasicSettings, along with the whole map.
                    // A false result means neither handler knows the key, e.g. a misspelt
                    // "threadz", and the run stops with nInvalidArgumentKeywordException.
                    if (!InterfacesCommon.parseBasicSettings(ssl, userArgs, key)) {
                        throw new nInvalidArgumentKeywordException(key);
                    }
                }
            } catch (nAdminIllegalArgumentException e) {
                // Rewraps the setter's nAdminIllegalArgumentException with the key of the current
                // entry, so the error names the argument that was rejected; other exception types
                // are not caught here.
                throw new nAdminIllegalArgumentException(entry.getKey(), e);
            }
        }
    }
}
