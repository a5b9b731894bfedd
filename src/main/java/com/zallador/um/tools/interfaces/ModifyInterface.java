/*
 * Changes one existing interface on a realm server: it starts it, stops it, or updates its
 * settings from optional arguments. initialise connects a realm node from rname, resolves the
 * named interface, reads the command and keeps whatever arguments remain as optArgs. execute then
 * dispatches on the command, ignoring case, to the interface manager's start, stop or modify call.
 * For modify, the leftover arguments are first applied to the interface object by a helper chosen
 * from its concrete type, and only then is the changed object sent to the server. close releases
 * the realm node, and initialise closes it itself before each of its error exits.
 */
package com.zallador.um.tools.interfaces;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nHTTPInterface;
import com.zalvavio.nirvana.nAdminAPI.nHTTPSInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterfaceStatus;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSSLInterface;
import com.zalvavio.nirvana.nAdminAPI.nSocketInterface;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.utils.InterfacesCommon;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Tool to modify a realm interface
 *
 */
public class ModifyInterface implements UMToolInterface {
  /**
   * Required argument keys, removed from the argument map as initialise consumes them.
   */
  public static final String RNAME = "rname";
  public static final String INTERFACE = "interface";
  public static final String COMMAND = "command";

  /**
   * Accepted values of the command argument, compared ignoring case.
   */
  public static final String START = "start";
  public static final String STOP = "stop";
  public static final String MODIFY = "modify";

  /**
   * The arguments left after rname, interface and command are removed; this is the same map object
   * initialise received, and only modifyInterface reads it.
   */
  private Map<String, String> optArgs;
  /**
   * The interface found in initialise and the target of every start, stop and modify call.
   */
  private nInterface inter;

  /**
   * Connection opened in initialise from the rname URL; closed by close or before an error exit.
   */
  private nRealmNode realmNode;
  private Logger logger;
  /**
   * Raw command value as given; it is checked against START, STOP and MODIFY only in execute.
   */
  private String command;

  /**
   * Applies optArgs to the local interface object and then pushes it to the server; the helper has
   * to run first or modInterface would send the unchanged settings.
   */
  private void modifyInterface() throws Exception {
    // Check what type of interface we are modifying
    if (inter instanceof nHTTPSInterface) {
      // HTTPS is tested before HTTP so that an object matching both instanceof checks gets the
      // HTTPS handling.
      InterfacesCommon.addOptionalArguments((nHTTPSInterface) inter, optArgs);
    } else if (inter instanceof nHTTPInterface) {
      InterfacesCommon.addOptionalArguments((nHTTPInterface) inter, optArgs);
    } else if (inter instanceof nSSLInterface) {
      // SSL interfaces are configured by the static helper on AddSSLInterface rather than by
      // InterfacesCommon.
      AddSSLInterface.addOptionalArguments((nSSLInterface) inter, optArgs);
    } else {
      // Any other interface is treated as a plain socket interface
      InterfacesCommon.addOptionalArguments((nSocketInterface) inter, optArgs);
    }
    // Reached only after the helper call returns; any type outside the three checked ones is cast
    // to nSocketInterface first, so a non-socket type fails with ClassCastException before this
    // line.
    realmNode.getInterfaceManager().modInterface(inter);
  }

  private void stopInterface() throws Exception {
    // Stops the interface on the server; optArgs play no part in this command.
    realmNode.getInterfaceManager().stopInterface(inter);

  }

  private void startInterface() throws Exception {
    // Starts the interface on the server; optArgs play no part here either.
    realmNode.getInterfaceManager().startInterface(inter);
  }

  /**
   * Modify the interface on the realm server.
   */
  @Override
  public void execute() throws Exception {
    // Matching ignores case, so Modify, MODIFY and modify all select modifyInterface.
    if (command.equalsIgnoreCase(MODIFY)) {
      modifyInterface();
    } else if (command.equalsIgnoreCase(STOP)) {
      stopInterface();
    } else if (command.equalsIgnoreCase(START)) {
      startInterface();
    } else {
      // The command is not validated in the initialise phase.
      realmNode.close();
      // The connection was closed just above, before the exit, so it is not left open on this
      // error path.
      int code = ErrorCodes.IllegalArgument;
      this.logger.severe(ErrorCodes.getErrorContext(code, COMMAND));
      UMToolCommon.exit(code);
    }
    logger.fine(getToolName() + " has now executed");
  }

  public static void main(String[] args) {
    // Hands a new instance and the raw command-line arguments to the shared tool runner.
    UMToolCommon.executeTool(new ModifyInterface(), args, false);
  }

  @Override
  public void initialise(Map<String, String> argsAsMap, Logger logger) throws Exception {
    this.logger = logger;
    // Taken before any key is removed, so the last log line lists the original arguments.
    String argsAsString = argsAsMap.toString();

    // Validate and Strip the relevant information out of the argument list
    this.realmNode = UMToolCommon.createRealmNode(new nSessionAttributes(argsAsMap.remove(RNAME)));

    // Check the interface exists
    nInterfaceStatus interfaceStatus = realmNode.getInterfaceManager().findInterface(argsAsMap.remove(INTERFACE));

    if (interfaceStatus == null) {
      // close the connection if we have allocated a realm node
      realmNode.close();
      // Interface could not be found
      int code = ErrorCodes.InterfaceNotFound;
      // The error text is the generic description for InterfaceNotFound; the missing name is not
      // included.
      this.logger.severe(ErrorCodes.getDescription(code));
      // Bail from the tool usage.
      UMToolCommon.exit(code);
    } else {
      // Only the interface object is kept; the status part of the lookup result is not used
      // further.
      this.inter = interfaceStatus.getInterface();
    }

    command = argsAsMap.remove(COMMAND);
    // Only modify takes settings. For start and stop every argument must have been consumed by
    // now, while for modify the remainder is kept as the settings to apply.
    if (!command.equalsIgnoreCase(MODIFY)) {
      // There should be no more arguments
      if (!argsAsMap.isEmpty()) {
        // close the connection if we have allocated a realm node
        realmNode.close();
        // Unknown fat fingered argument
        int code = ErrorCodes.InvalidArgumentKeyword;
        // As with the lookup failure above, the node is closed first; the message gives the
        // generic description without naming the unknown key.
        this.logger.severe(ErrorCodes.getDescription(code));
        // Bail from the tool usage.
        UMToolCommon.exit(code);
      }
    }
    // Stored without copying, so optArgs and the caller's map are the same object.
    this.optArgs = argsAsMap;
    this.logger.fine("We have initialised " + this.getToolName() + " with: " + argsAsString);
  }

  /**
   * Clean everything up
   */
  @Override
  public void close() throws Exception {
    realmNode.close();
  }

  @Override
  public String getToolName() {
    return "ModifyInterface";
  }

  @Override
  public String getToolDescription() {
    return getToolName() + " modifies the specified interface on the specified server";
  }

  @Override
  public String[] getToolExamples() {
    // Example of the modify command with one optional setting, usewebsockets=true.
    return new String[] { getToolName() + " " + "-rname=" + "nsp://localhost:9000" + " "
        + "-interface=interface0" + " " + "-command=" + MODIFY + " " +  "-usewebsockets=" + "true"};
  }

  @Override
  public String getToolCategory() {
    return "3. Interface tools";
  }

  @Override
  public String[] getToolArgumentsRequired() {
    // command is required alongside rname and interface because execute has no default action.
    return new String[] { RNAME, INTERFACE, COMMAND };
  }

  @Override
  public String[] getToolArgumentsOptional() {
    // Optional setting keys, all in lower case; they only take effect with the modify command,
    // since start and stop reject leftover arguments.
    return new String[] { "usehttp1.1",
        "usewebsockets",
        "ajaxactivedelay",
        "ajaxidledelay",
        "isnativecomet",
        "allowedorigins",
        "crossorigincredentials",
        "enablegzip",
        "minimumbytes",
        "alias",
        "keystore",
        "kspassword",
        "truststore",
        "tspassword",
        "privatepassword",
        "ciphers",
        "rndalg",
        "rndprov",
        "clientcertrequired",
        "crl",
        "crlclassname",
        "provider",
        "autostart",
        "advertise",
        "allowinterrealm",
        "allowclientconnections",
        "allownio",
        "authtimeout",
        "backlog",
        "threads",
        "selectthreads",
        "adapteralias",
        "receivebuffersize",
        "sendbuffersize" };
  }

  /**
   * Get the description of the given argument
   *
   * @param parameter
   *          : Argument to get description of
   * @return description of associated parameter.
   */
  @Override
  public String getParameterDescription(String parameter) {
    // Matches exact, case-sensitive names, so a key should pass through getNormalisedParameter
    // first; for example, Backlog finds no match here and gives Unknown Parameter.
    if (parameter.equals(RNAME)) {
      return "URL of the session to which the realm node, on which the interface will be modified, is connected";
    } else if (parameter.equals(INTERFACE)) {
      return "Name of the interface to be modified";
    } else if (parameter.equals(COMMAND)) {
      // The text shows the values in capitals, but execute accepts them in any case.
      return "Whether the interface is to be stopped (STOP), started (START"
          + "), " + "or have its fields modified (MODIFY)";
    } else if (parameter.equals("usehttp1.1")) {
      return "Whether to use HTTP1.1";
    } else if (parameter.equals("usewebsockets")) {
      return "Whether WebSockets are used";
    } else if (parameter.equals("ajaxactivedelay")) {
      return "Time to wait (for additional events) before delivering to Long Poll style subscribers";
    } else if (parameter.equals("ajaxidledelay")) {
      return "Time to wait before returning from a Long Poll call if no events have been received";
    } else if (parameter.equals("isnativecomet")) {
      return "Whether JavaScript is enabled on the interface";
    } else if (parameter.equals("allowedorigins")) {
      // Multi-line descriptions embed newline characters and an indented example line.
      return "Set the Allowed Origins for CORS\n"
          + "Comma-separated list of origins allowed with CORS (use '*' to allow all)\n"
          + "    e.g. " + "origin1,origin2,origin3";
    } else if (parameter.equals("crossorigincredentials")) {
      return "Whether to allow credentials header to be sent with CORS requests";
    } else if (parameter.equals("enablegzip")) {
      return "Whether or not GZIP compression is enabled for javascript Long Poll connections";
    } else if (parameter.equals("minimumbytes")) {
      return "Set the minimum number of bytes in a packet before GZIP is enabled (default 1000)";
    } else if (parameter.equals("alias")) {
      return "Set the certificate name/alias that this interface will use to select its certificate from a keystore with multiple entries";
    } else if (parameter.equals("keystore")) {
      return "Set the keystore file that this interface uses to load the certificate";
    } else if (parameter.equals("kspassword")) {
      return "Set the keystore password that this interface will use to access the keystore file specified";
    } else if (parameter.equals("truststore")) {
      return "Set the truststore file against which this interface will validate the client certificate";
    } else if (parameter.equals("tspassword")) {
      return "Sets the truststore password that the server uses to access the trust store";
    } else if (parameter.equals("privatepassword")) {
      return "Private key password; used so that the key can be loaded from the key store";
    } else if (parameter.equals("ciphers")) {
      return "Names of the ciphers enabled for use by this interface\n"
          + "   Comma-separated list of ciphers\n" + "    e.g. " + "cipher1,cipher2,cipher3";
    } else if (parameter.equals("rndalg")) {
      return "Set the SecureRandom algorithm to use for this interface";
    } else if (parameter.equals("rndprov")) {
      return "Set the SecureRandom provider to use for this interface";
    } else if (parameter.equals("clientcertrequired")) {
      return "Whether this interface requires SSL client authentication or not";
    } else if (parameter.equals("crl")) {
      return "Set the certificate revocation list file name that the interface should use to check incoming SSL connections";
    } else if (parameter.equals("crlclassname")) {
      return "Name of the class used to validate a client connection";
    } else if (parameter.equals("provider")) {
      return "Name of the JSSE provider to use for the interface";
    } else if (parameter.equals("autostart")) {
      return "Whether this interface will automatically be started when the realm server starts";
    } else if (parameter.equals("advertise")) {
      return "Set the current advertise status for this interface";
    } else if (parameter.equals("allowinterrealm")) {
      return "Whether this interface is allowed to be used in inter realm/cluster communication";
    } else if (parameter.equals("allowclientconnections")) {
      return "Whether this interface can accept client connections or not";
    } else if (parameter.equals("allownio")) {
      return "Whether NIO is enabled on the interface";
    } else if (parameter.equals("authtimeout")) {
      return "Set the number of milliseconds that the remote client has to authenticate with the server";
    } else if (parameter.equals("backlog")) {
      return "Set the number of connections to queue before the Operating System will send rejects to the remote client";
    } else if (parameter.equals("threads")) {
      return "Set the thread pool size handling the client connections";
    } else if (parameter.equals("selectthreads")) {
      return "Set the number of select threads used by NIO";
    } else if (parameter.equals("adapteralias")) {
      return "Set the interface's alias";
    } else if (parameter.equals("receivebuffersize")) {
      return "Set the socket buffer size in bytes used by this interface when receiving data";
    } else if (parameter.equals("sendbuffersize")) {
      return "Set the socket buffer size in bytes used by this interface when sending data";
    } else {
      return "Unknown Parameter";
    }
  }

  @Override
  public String getNormalisedParameter(String parameter) {
    // Maps each known key, matched ignoring case, to its lower-case canonical form; for example,
    // UseWebSockets becomes usewebsockets, and an unknown key is returned unchanged.
    if (parameter.equalsIgnoreCase(RNAME)) {
      return RNAME;
    } else if (parameter.equalsIgnoreCase(INTERFACE)) {
      return INTERFACE;
    } else if (parameter.equalsIgnoreCase(COMMAND)) {
      return COMMAND;
    } else if (parameter.equalsIgnoreCase("usehttp1.1")) {
      return "usehttp1.1";
    } else if (parameter.equalsIgnoreCase("usewebsockets")) {
      return "usewebsockets";
    } else if (parameter.equalsIgnoreCase("ajaxactivedelay")) {
      return "ajaxactivedelay";
    } else if (parameter.equalsIgnoreCase("ajaxidledelay")) {
      return "ajaxidledelay";
    } else if (parameter.equalsIgnoreCase("isnativecomet")) {
      return "isnativecomet";
    } else if (parameter.equalsIgnoreCase("allowedorigins")) {
      return "allowedorigins";
    } else if (parameter.equalsIgnoreCase("crossorigincredentials")) {
      return "crossorigincredentials";
    } else if (parameter.equalsIgnoreCase("enablegzip")) {
      return "enablegzip";
    } else if (parameter.equalsIgnoreCase("minimumbytes")) {
      return "minimumbytes";
    } else if (parameter.equalsIgnoreCase("alias")) {
      return "alias";
    } else if (parameter.equalsIgnoreCase("keystore")) {
      return "keystore";
    } else if (parameter.equalsIgnoreCase("kspassword")) {
      return "kspassword";
    } else if (parameter.equalsIgnoreCase("truststore")) {
      return "truststore";
    } else if (parameter.equalsIgnoreCase("tspassword")) {
      return "tspassword";
    } else if (parameter.equalsIgnoreCase("privatepassword")) {
      return "privatepassword";
    } else if (parameter.equalsIgnoreCase("ciphers")) {
      return "ciphers";
    } else if (parameter.equalsIgnoreCase("rndalg")) {
      return "rndalg";
    } else if (parameter.equalsIgnoreCase("rndprov")) {
      return "rndprov";
    } else if (parameter.equalsIgnoreCase("clientcertrequired")) {
      return "clientcertrequired";
    } else if (parameter.equalsIgnoreCase("crl")) {
      return "crl";
    } else if (parameter.equalsIgnoreCase("crlclassname")) {
      return "crlclassname";
    } else if (parameter.equalsIgnoreCase("provider")) {
      return "provider";
    } else if (parameter.equalsIgnoreCase("autostart")) {
      return "autostart";
    } else if (parameter.equalsIgnoreCase("advertise")) {
      return "advertise";
    } else if (parameter.equalsIgnoreCase("allowinterrealm")) {
      return "allowinterrealm";
    } else if (parameter.equalsIgnoreCase("allowclientconnections")) {
      return "allowclientconnections";
    } else if (parameter.equalsIgnoreCase("allownio")) {
      return "allownio";
    } else if (parameter.equalsIgnoreCase("authtimeout")) {
      return "authtimeout";
    } else if (parameter.equalsIgnoreCase("backlog")) {
      return "backlog";
    } else if (parameter.equalsIgnoreCase("threads")) {
      return "threads";
    } else if (parameter.equalsIgnoreCase("selectthreads")) {
      return "selectthreads";
    } else if (parameter.equalsIgnoreCase("adapteralias")) {
      return "adapteralias";
    } else if (parameter.equalsIgnoreCase("receivebuffersize")) {
      return "receivebuffersize";
    } else if (parameter.equalsIgnoreCase("sendbuffersize")) {
      return "sendbuffersize";
    } else {
      return parameter;
    }
  }

}
