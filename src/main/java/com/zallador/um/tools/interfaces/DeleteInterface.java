/*
 * Removes one named interface from a realm server as a command-line tool. The tool runs in three
 * steps. initialise connects a realm node from the rname argument, looks the interface up by name
 * and rejects any leftover argument. execute then asks the realm's interface manager to delete
 * that interface, and close releases the realm node. Both execute and close use state that only
 * initialise sets, so initialise has to run first.
 */
package com.zallador.um.tools.interfaces;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterfaceStatus;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;

import java.util.Map;
import java.util.logging.Logger;

public class DeleteInterface implements UMToolInterface {

  /**
   * Argument keys; initialise removes each one from the argument map as it consumes it.
   */
  public static final String RNAME = "rname";
  public static final String INTERFACE = "interface";
  private Logger logger;
  private nRealmNode realmNode;
  /**
   * The interface taken from the lookup result in initialise and handed to delInterface in
   * execute.
   */
  private nInterface inter;

  /**
   * Delete the interface on the realm server.
   */
  @Override
  public void execute() throws Exception {
    realmNode.getInterfaceManager().delInterface(inter);
    logger.fine(getToolName() + " has now executed");
  }

  public static void main(String[] args) {
    // Hands a new instance and the raw command-line arguments to the shared tool runner.
    UMToolCommon.executeTool(new DeleteInterface(), args, false);
  }

  @Override
  public void initialise(Map<String, String> argsAsMap, Logger logger) throws Exception {
    this.logger = logger;
    // Captured before any key is removed, so the final log line shows every argument as given
    // rather than the emptied remainder.
    String argsAsString = argsAsMap.toString();
    // Validate and Strip the relevant information out of the argument list
    realmNode = UMToolCommon.createRealmNode(new nSessionAttributes(argsAsMap.remove(RNAME)));

    // Check the interface exists
    nInterfaceStatus interfaceStatus = realmNode.getInterfaceManager().findInterface(argsAsMap.remove(INTERFACE));

    // A null lookup result is treated as the interface not existing on the server.
    if (interfaceStatus == null) {
      // Interface could not be found
      int code = ErrorCodes.InterfaceNotFound;
      logger.severe(ErrorCodes.getDescription(code));
      // Bail from the tool usage.
      UMToolCommon.exit(code);
    }

    inter = interfaceStatus.getInterface();

    // Both known keys have been removed by now, so anything left is an unrecognised keyword; only
    // the first entry the iterator yields is named in the error.
    if (!argsAsMap.isEmpty()) {
      // Unknown fat fingered argument
      Map.Entry<String, String> entry = argsAsMap.entrySet().iterator().next();
      String invalidString = entry.getKey();
      int code = ErrorCodes.InvalidArgumentKeyword;
      logger.severe(ErrorCodes.getErrorContext(code, invalidString));
      // Bail from the tool usage.
      UMToolCommon.exit(code);
    }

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
    return "DeleteInterface";
  }

  @Override
  public String getToolDescription() {
    return getToolName() + " deletes the specified interface from the specified server";
  }

  @Override
  public String[] getToolExamples() {
    return new String[] { getToolName() + " " + "-rname=nsp://localhost:9000" + " " +
    "-interface=interface0" };
  }

  @Override
  public String getToolCategory() {
    return "3. Interface tools";
  }

  @Override
  public String[] getToolArgumentsRequired() {
    return new String[] { RNAME, INTERFACE };
  }

  @Override
  public String[] getToolArgumentsOptional() {
    return new String[] {};
  }

  @Override
  public String getParameterDescription(String parameter) {
    if (parameter.equals(RNAME)) {
      return "URL of the session to which the realm node, from which the interface will be deleted, is connected";
    } else if (parameter.equals(INTERFACE)) {
      return "Name of the interface to be deleted";
    } else {
      return "Unknown Parameter";
    }
  }

  @Override
  public String getNormalisedParameter(String parameter) {
    // Matches keys ignoring case and returns the canonical lower-case form, so RNAME or Rname both
    // become rname; an unknown key is returned unchanged.
    if (parameter.equalsIgnoreCase(RNAME)) {
      return RNAME;
    } else if (parameter.equalsIgnoreCase(INTERFACE)) {
      return INTERFACE;
    } else {
      return parameter;
    }
  }

}
