package com.zallador.um.tools.cluster;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nClusterMemberConfiguration;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nClusterStatus;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Create Cluster (createcluster) This tool takes in rNames and creates a cluster out of the
 * provided servers.
 *
 * Parameter
 * -clustername=[name of cluster]
 * -rnames=[nsp://node1:port,nsp://node2:port,...]
 * comma separated list of at least two rNames
 * -convertlocal=[TRUE|FALSE] will enable/disable local stores on the master to be converted into
 * cluster wide stores
 */
public class CreateCluster implements UMToolInterface {

  /** Cluster name parameter */
  public static final String CLUSTER_NAME = "clustername";

  /** Cluster convert local parameter */
  public static final String CONV_LOCAL = "convertlocal";

  /** List of rnames parameter. Separated by a comma without any spaces */
  public static final String RNAMES = "rnames";
  private static final int CLUSTER_TIMEOUT = 120000;

  private Logger logger;
  private String[] rNames;
  private String clusterName;
  private boolean convertLocal;
  private nClusterMemberConfiguration[] clusterMemberConfigurations;

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#execute()
   */
  @SuppressWarnings("deprecation")
  @Override
  public void execute() throws Exception {

    this.clusterMemberConfigurations = new nClusterMemberConfiguration[rNames.length];

    for (int i = 0; i < this.rNames.length; i++) {
      this.clusterMemberConfigurations[i] =
          new nClusterMemberConfiguration(UMToolCommon
              .createRealmNode(new nSessionAttributes(this.rNames[i])));
    }

    nClusterNode clusterNode = nClusterNode.create(this.clusterName, this.clusterMemberConfigurations, this.convertLocal);

    long timeOut = System.currentTimeMillis() + CLUSTER_TIMEOUT;

    // Poll until every member reports Master or Slave, or the timeout passes
    while (System.currentTimeMillis() < timeOut
        && !waitForCluster(clusterNode.getClusterConnectionStatus())) {

      Thread.sleep(100);
    }

    if (!waitForCluster(clusterNode.getClusterConnectionStatus())) {

      this.logger.severe(ErrorCodes.getDescription(ErrorCodes.EXIT_CODE_42_CLUSTER_DID_NOT_FORM));
      UMToolCommon.exit(ErrorCodes.EXIT_CODE_42_CLUSTER_DID_NOT_FORM);
    }
    this.logger.fine(this.getToolName() + " has now executed");
  }

  private boolean waitForCluster(Vector clusterConnStatus) {

    try {
      Iterator it = clusterConnStatus.iterator();
      while (it.hasNext()) {

        nClusterStatus clusterStatus = (nClusterStatus) it.next();
        if (!(clusterStatus.getState().equals("Master") || clusterStatus.getState().equals(
            "Slave"))) {

          return false;
        }
      }
      return true;
    } catch (Exception e) {

      this.logger.severe(e.getMessage());
      return false;
    }
  }

  /**
   * This is what gets called when the tool is run directly
   */
  public static void main(String[] args) {

    UMToolCommon.executeTool(new CreateCluster(), args, false);
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#initialise(java.util.Map, java.util.logging.Logger)
   */
  @Override
  public void initialise(final Map<String, String> settings, final Logger logger) throws Exception {

    this.logger = logger;

    final String unprocessedSettings = settings.toString();
    // -rnames=
    this.rNames = settings.remove(RNAMES).split(",");

    if (this.rNames.length < 2) {

      this.logger.severe(ErrorCodes.getDescription(ErrorCodes.EXIT_CODE_19_SOURCE_RNAME_EQUALS_DESTINATION_RNAME));
      UMToolCommon.exit(ErrorCodes.EXIT_CODE_19_SOURCE_RNAME_EQUALS_DESTINATION_RNAME);
    }

    // -clustername=
    this.clusterName = settings.remove(CLUSTER_NAME);

    // -convertlocal=
    this.convertLocal = Boolean.parseBoolean(settings.remove(CONV_LOCAL));

    // we should have removed all of the setting by now, else we have some errors
    if (!settings.isEmpty()) {

      this.logger.severe(ErrorCodes.getErrorContext(
          ErrorCodes.EXIT_CODE_32_ERROR_WITH_ARGUMENT_SUPPLIED, settings.entrySet().iterator()
              .next().getKey()));
      UMToolCommon.exit(ErrorCodes.EXIT_CODE_32_ERROR_WITH_ARGUMENT_SUPPLIED);
    }

    this.logger.fine("We have initialised " + this.getToolName() + " with: " + unprocessedSettings);
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#close()
   */
  @Override
  public void close() throws Exception {

    for (int i = 0; i < this.rNames.length; i++) {

      this.clusterMemberConfigurations[i].close();
    }
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#getToolName()
   */
  @Override
  public String getToolName() {

    return ("CreateCluster");
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#getToolDescription()
   */
  @Override
  public String getToolDescription() {

    return this.getToolName()
        + " creates a cluster with the specified name, consisting of the specified realms";
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#getToolExamples()
   */
  @Override
  public String[] getToolExamples() {

    return new String[] {
        this.getToolName() + " -" + CLUSTER_NAME + "=cluster0" + " -" + CONV_LOCAL + "=true -"
            + RNAMES + "=nsp://localhost:9000,nsp://localhost:9010,nsp://localhost:9020"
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
        CLUSTER_NAME, CONV_LOCAL, RNAMES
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

    if (paramName.equals(CLUSTER_NAME)) {

      return ("Name of the cluster to be created");
    } else if (paramName.equals(CONV_LOCAL)) {

      return ("Whether the local stores of the master should be converted to cluster-wide stores");
    } else if (paramName.equals(RNAMES)) {

      return ("Server URLs to be included in the cluster. Can be more than one, separated by a comma"
          + "\nThe proper format is [nsp/nhp/nsps/nhps]://[hostname]:[port] or shm://[path/to/file]");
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

    if (source.equalsIgnoreCase(CLUSTER_NAME)) {
      return CLUSTER_NAME;
    } else if (source.equalsIgnoreCase(CONV_LOCAL)) {
      return CONV_LOCAL;
    } else if (source.equalsIgnoreCase(RNAMES)) {
      return RNAMES;
    }

    return source;
  }
}
