package com.zallador.um.tools.cluster;

import com.zalvavio.nirvana.base.UrlProcessor;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nClusterStatus;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Get Server Cluster State (getServerClusterState) This tool shows what state a server is in in the
 * cluster. It outputs a string of the form "STATE: &lt;STATE&gt;" where STATE is for example
 * "SLAVE" or "MASTER", or "NOT CLUSTERED" when the server is not part of a cluster.
 */
public class GetServerClusterState implements UMToolInterface {

  /** Realm name parameter */
  public static final String RNAME = "rname";

  public static final String STATE = "STATE: ";

  private Logger logger;
  private String rName;

  private nRealmNode currentRealm = null;

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#execute()
   */
  @Override
  public void execute() throws Exception {

    try {
      currentRealm = UMToolCommon.createRealmNode(new nSessionAttributes(this.rName), false);
    } catch (nBaseAdminException e) {
      System.out.println(ErrorCodes.getDescription(ErrorCodes.EXIT_CODE_3_INCOMPLETE_SETTINGS));
      UMToolCommon.exit(ErrorCodes.EXIT_CODE_3_INCOMPLETE_SETTINGS);
    }

    final nClusterNode cluster = currentRealm.getCluster();

    if (cluster == null) {
      System.out.println(STATE + "NOT CLUSTERED");
      this.logger.severe(ErrorCodes.getDescription(ErrorCodes.EXIT_CODE_39_DELETE_CLUSTER_FAILURE));
      UMToolCommon.exit(ErrorCodes.EXIT_CODE_39_DELETE_CLUSTER_FAILURE);
    }

    final Vector connectionStatuses = cluster.getClusterConnectionStatus();
    for (int i = 0; i < connectionStatuses.size(); i++) {
      final nClusterStatus status = (nClusterStatus) connectionStatuses.elementAt(i);
      final String state = status.getState().toUpperCase();

      if (currentRealm.getName().equals(status.getName())) {
        System.out.println(STATE + state);
      }
    }
  }

  /**
   * This is what gets called when the tool is run directly
   */
  public static void main(String[] args) {
    UMToolCommon.executeTool(new GetServerClusterState(), args, false);
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#initialise(java.util.Map, java.util.logging.Logger)
   */
  @Override
  public void initialise(Map<String, String> settings, Logger logger) throws Exception {

    this.logger = logger;
    final String unprocessedSettings = settings.toString();

    final String raw = settings.remove(RNAME);
    final UrlProcessor.RNameList list = UrlProcessor.processURL(raw);
    final int size = ((List) list.getRNames().get(0)).size();

    if (size != 1) {
      this.logger.severe(ErrorCodes.getDescription(ErrorCodes.EXIT_CODE_31_ERROR_WITH_CLUSTER_NAME));
      UMToolCommon.exit(ErrorCodes.EXIT_CODE_31_ERROR_WITH_CLUSTER_NAME);
    }

    // we should have removed all of the setting by now, else we have some errors
    if (!settings.isEmpty()) {
      this.logger.severe(ErrorCodes.getErrorContext(
          ErrorCodes.EXIT_CODE_32_ERROR_WITH_ARGUMENT_SUPPLIED,
          settings.entrySet().iterator().next().getKey()));
      UMToolCommon.exit(ErrorCodes.EXIT_CODE_32_ERROR_WITH_ARGUMENT_SUPPLIED);
    }

    this.rName = (String) ((List) list.getRNames().get(0)).get(0);
    this.logger.fine("We have initialised " + this.getToolName() + " with: " + unprocessedSettings);
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#getToolName()
   */
  @Override
  public String getToolName() {
    return "GetServerClusterState";
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#getToolDescription()
   */
  @Override
  public String getToolDescription() {
    return this.getToolName() +
        " determines what is the state of the specified server's rname within the cluster";
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#getToolExamples()
   */
  @Override
  public String[] getToolExamples() {
    return new String[] {
      this.getToolName() + " -" + RNAME + "=nsp://localhost:9000"
    };
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#getToolCategory()
   */
  @Override
  public String getToolCategory() {
    return "2. Cluster tools";
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#getToolArgumentsRequired()
   */
  @Override
  public String[] getToolArgumentsRequired() {
    return new String[] {
      RNAME
    };
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#getToolArgumentsOptional()
   */
  @Override
  public String[] getToolArgumentsOptional() {
    return new String[] {};
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#getNormalisedParameter(java.lang.String)
   */
  @Override
  public String getNormalisedParameter(String source) {

    if (source.equalsIgnoreCase(RNAME)) {
      return RNAME;
    }
    return source;
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#getParameterDescription(java.lang.String)
   */
  @Override
  public String getParameterDescription(String paramName) {

    if (paramName.equals(RNAME)) {
      return ("Server URL which status in the cluster is to be checked");
    }

    return "Unknown parameter";
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#close()
   */
  @Override
  public void close() throws Exception {
    if (currentRealm != null) {
      currentRealm.close();
    }
  }
}
