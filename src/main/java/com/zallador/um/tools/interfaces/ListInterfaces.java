/*
 * Prints every interface on a realm server in plain text, XML or JSON. initialise sets proxy and
 * SSL environment settings, connects a realm node from rname, and picks the output format from the
 * optional format argument, defaulting to plain text. execute wraps the interface manager's list
 * in a ListInterfacesOutput and has ToolOutputBuilder render it in that format. close releases the
 * realm node.
 */
package com.zallador.um.tools.interfaces;

import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.store.OutputFormat;
import com.zallador.um.tools.store.ToolOutputBuilder;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

import org.json.JSONException;

/**
 * Tool to list the interfaces on the target server
 *
 */
public class ListInterfaces implements UMToolInterface {

  public static final String RNAME = "rname";
  public static final String FORMAT = "format";
  private Logger logger;
  private nRealmNode realmNode;
  /**
   * Set in initialise on each path that does not exit; PLAINTEXT when no format argument is given.
   */
  OutputFormat outputFormat;

  @Override
  public void execute() throws Exception {
    ToolOutputBuilder tob = new ToolOutputBuilder(new ListInterfacesOutput(realmNode.getInterfaceManager()
        .getInterfaces()));
    try {
      // The rendered listing is written through the logger at INFO level rather than printed
      // directly.
      logger.info(tob.buildOutputString(outputFormat));
    } catch (JAXBException | JSONException e) {
      // The exit code is derived from which serialisation exception was thrown, and the exception
      // is logged along with it.
      int code = ErrorCodes.getErrorType(e);
      this.logger.log(Level.SEVERE, ErrorCodes.getDescription(code), e);
      UMToolCommon.exit(code);
    }
  }

  public static void main(String[] args) {
    UMToolCommon.executeTool(new ListInterfaces(), args, false);
  }

  @Override
  public void initialise(Map<String, String> argsAsMap, Logger logger) throws Exception {
    this.logger = logger;
    String argsAsString = argsAsMap.toString();
    // Both run before createRealmNode, so any settings they apply are in place when the connection
    // is made.
    fEnvironment.setProxyEnvironments();
    fEnvironment.setSSLEnvironments();
    // Validate and Strip the relevant information out of the argument list
    realmNode = UMToolCommon.createRealmNode(new nSessionAttributes(argsAsMap.remove(RNAME)));

    String format = argsAsMap.remove(FORMAT);
    if (format != null) {
      try {
        // Upper-casing makes the lookup ignore case, e.g. json becomes JSON; a name with no
        // matching constant makes valueOf throw IllegalArgumentException.
        outputFormat = OutputFormat.valueOf(format.toUpperCase());
      } catch (IllegalArgumentException iae) {
        int code = ErrorCodes.IllegalArgument;
        this.logger.log(Level.SEVERE, ErrorCodes.getErrorContext(code, FORMAT), iae);
        UMToolCommon.exit(code);
      }
    } else {
      outputFormat = OutputFormat.PLAINTEXT;
    }

    // rname and format have been removed, so any key left is unknown; the message here gives the
    // generic description without naming the offending key.
    if (!argsAsMap.isEmpty()) {
      // Unknown fat fingered argument
      int code = ErrorCodes.InvalidArgumentKeyword;
      logger.severe(ErrorCodes.getDescription(code));
      // Bail from the tool usage.
      UMToolCommon.exit(code);
    }
    // argsAsString was taken before the removals, so this logs the arguments exactly as given.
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
    return "ListInterfaces";
  }

  @Override
  public String getToolDescription() {
    return getToolName() + " lists details of the interfaces on the specified server.";
  }

  @Override
  public String[] getToolExamples() {
    return new String[] { getToolName() + " -rname=" + "nsp://localhost:9000" };
  }

  @Override
  public String getToolCategory() {
    return "3. Interface tools";
  }

  @Override
  public String[] getToolArgumentsRequired() {
    return new String[] { RNAME };
  }

  @Override
  public String[] getToolArgumentsOptional() {
    return new String[] { FORMAT };
  }

  @Override
  public String getParameterDescription(String parameter) {
    if (parameter.equals(RNAME)) {
      return "URL of the session to list the details of all the interfaces within.";
    } else if (parameter.equals(FORMAT)) {
      return "Format to print output in (plaintext/xml/json)";
    } else {
      return "Unknown Parameter";
    }
  }

  @Override
  public String getNormalisedParameter(String parameter) {
    // Case-insensitive match to the canonical key; anything else is returned as given.
    if (parameter.equalsIgnoreCase(RNAME)) {
      return RNAME;
    } else if (parameter.equalsIgnoreCase(FORMAT)) {
      return FORMAT;
    } else {
      return parameter;
    }
  }

}
