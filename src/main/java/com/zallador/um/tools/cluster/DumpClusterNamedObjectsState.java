package com.zallador.um.tools.cluster;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Dump Named Objects state (dumpClusterNamedObjectsState) This tool takes in rNames and create a
 * session per rName to dump the state of the named objects on all channels. For each object and
 * each server, the shared and serial flags are listed.
 *
 * Parameter
 * -rnames=[nsp://node1:port,nsp://node2:port,nsp://node3:port]
 * -verbosemode=[TRUE|FALSE] set to TRUE to see states of all objects; set to FALSE to see
 * only those objects where a flag is false
 *
 */
public class DumpClusterNamedObjectsState implements UMToolInterface {

  /** List of rnames parameter. Separated by a comma without any spaces */
  public static final String RNAMES = "rnames";

  public static final String VERBOSE_MODE = "verbosemode";

  private Logger logger;
  private nSession[] sessions;
  private Map<String, String> map;
  private String[] rNames;
  private boolean verboseMode;

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#execute()
   */
  @Override
  public void execute() throws Exception {

    nChannelAttributes[] channels = this.sessions[0].getChannels();
    for (nChannelAttributes channel : channels) {
      if (channel.getChannelMode() != 100) {
        continue; // a queue: only a topic (channel mode 100) has durables
      }
      this.logger.info(channel.getName());
      nDurable[] durableInfo = this.sessions[0]
          .findChannel(channel)
          .getDurableManager()
          .getAll();
      for (nDurable durable : durableInfo) {
        StringBuilder state = new StringBuilder();
        state.append(String.valueOf(durable.isShared()));
        state.append(",");
        state.append(String.valueOf(durable.isSerial()));
        for (int i = 1; i < this.sessions.length; i++) {
          nDurable durableToCompare = this.sessions[i]
              .findChannel(channel)
              .getDurableManager()
              .get(durable.getName());
          state.append(",");
          state.append(durableToCompare.isShared());
          state.append(",");
          state.append(durableToCompare.isSerial());
        }
        this.map.put(durable.getName(), state.toString());
      }
      this.printToConsole(this.map);
      this.map.clear();
    }

    this.logger.fine(this.getToolName() + " has now executed");
  }

  /**
   * This is what gets called when the tool is run directly
   */
  public static void main(String[] args) {

    UMToolCommon.executeTool(new DumpClusterNamedObjectsState(), args, false);
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#initialise(java.util.Map, java.util.logging.Logger)
   */
  @Override
  public void initialise(final Map<String, String> settings, final Logger logger) throws Exception {

    this.logger = logger;

    final String unprocessedSettings = settings.toString();
    // -verbosemode=
    this.verboseMode = Boolean.valueOf(settings.remove(VERBOSE_MODE));
    // -rnames=
    this.rNames = settings.remove(RNAMES).split(",");

    // we should have removed all of the setting by now, else we have some errors
    if (!settings.isEmpty()) {

      this.logger.severe(ErrorCodes.getErrorContext(
          ErrorCodes.EXIT_CODE_32_ERROR_WITH_ARGUMENT_SUPPLIED, settings.entrySet().iterator()
              .next().getKey()));
      UMToolCommon.exit(ErrorCodes.EXIT_CODE_32_ERROR_WITH_ARGUMENT_SUPPLIED);
    }

    this.map = new HashMap<>();

    this.logger.info(Arrays.toString(this.rNames));
    this.sessions = new nSession[this.rNames.length];
    for (int i = 0; i < this.rNames.length; i++) {
      this.sessions[i] = UMToolCommon.createAdminSession(this.rNames[i]);
    }

    this.logger.fine("We have initialised " + this.getToolName() + " with: " + unprocessedSettings);
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#close()
   */
  @Override
  public void close() throws Exception {

    for (int i = 0; i < this.sessions.length; i++) {
      nSessionFactory.close(this.sessions[i]);
    }
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#getToolName()
   */
  @Override
  public String getToolName() {

    return ("DumpClusterNamedObjectsState");
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#getToolDescription()
   */
  @Override
  public String getToolDescription() {

    return this.getToolName()
        + " dumps the state of named objects on channels present on the specified cluster servers";
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#getToolExamples()
   */
  @Override
  public String[] getToolExamples() {

    return new String[] {
        this.getToolName()
            + " -"
            + RNAMES
            + "=nsp://localhost:9000,nsp://localhost:9010,nsp://localhost:9020"
            + " -"
            + VERBOSE_MODE
            + "=true"
    };
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#getToolCategory()
   */
  @Override
  public String getToolCategory() {

    return ("2. Cluster tools");
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#getToolArgumentsRequired()
   */
  @Override
  public String[] getToolArgumentsRequired() {

    return new String[] {
        RNAMES, VERBOSE_MODE
    };
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#getToolArgumentsOptional()
   */
  @Override
  public String[] getToolArgumentsOptional() {

    return (new String[] {});
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#getParameterDescription(java.lang.String)
   */
  @Override
  public String getParameterDescription(final String paramName) {

    if (paramName.equals(RNAMES)) {

      return ("Comma-separated list of rNames of clustered nodes");
    } else if (paramName.equals(VERBOSE_MODE)) {

      return ("Set true to see all node states; set false to see only those with mismatched node states");
    }

    return "Unknown Parameter";
  }

  /*
   * (non-Javadoc)
   * @see
   * com.zallador.um.tools.UMToolInterface#getNormalisedParameter(java.lang.String)
   */
  @Override
  public String getNormalisedParameter(final String source) {

    if (source.equalsIgnoreCase(RNAMES)) {
      return RNAMES;
    } else if (source.equalsIgnoreCase(VERBOSE_MODE)) {
      return VERBOSE_MODE;
    }

    return source;
  }

  private void printToConsole(Map<String, String> map) {
    for (Map.Entry<String, String> entry : map.entrySet()) {
      final String[] stateString = entry.getValue().split(",");
      final Object key = entry.getKey();
      if (Arrays.asList(stateString).contains("false")) {
        this.logger.info(key.toString() + "," + entry.getValue().toString());
        continue;
      }
      if (this.verboseMode) {
        this.logger.info(key.toString() + "," + entry.getValue().toString());
      }
    }
  }
}
