package com.zallador.um.tools.cluster;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Delete Cluster (deletecluster) This tool deletes the specified cluster to which the rName
 * provided belongs.
 *
 * Parameter
 * -clustername=[name of cluster]
 * -rname=[nsp://node1:port]
 * rname which belongs to the cluster
 * -deletestores=[TRUE|FALSE] whether cluster-wide stores are deleted
 * when the cluster is destroyed
 */
public class DeleteCluster implements UMToolInterface {

  /** Cluster name parameter */
  static final String CLUSTER_NAME = "clustername";

  /** Realm name parameter */
  static final String RNAME = "rname";

  /** Delete stores parameter */
  static final String DELETE_STORES = "deletestores";

  private Logger logger;
  private String rName;
  private String clusterName;
  private boolean deleteStores;

  nRealmNode realm = null;

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#execute()
   */
  @Override
  public void execute() throws Exception {

    try {

      this.realm = UMToolCommon.createRealmNode(new nSessionAttributes(this.rName));
      this.realm.waitForNameSpace(15000);
      nClusterNode cluster = this.realm.getCluster();

      if (cluster == null) {

        this.logger.severe(ErrorCodes.getDescription(ErrorCodes.EXIT_CODE_39_DELETE_CLUSTER_FAILURE));
        UMToolCommon.exit(ErrorCodes.EXIT_CODE_39_DELETE_CLUSTER_FAILURE);
      } else {

        // The cluster the server belongs to must carry the given name
        if (!cluster.getName().equalsIgnoreCase(this.clusterName)) {

          this.logger.severe(ErrorCodes.getDescription(ErrorCodes.EXIT_CODE_31_ERROR_WITH_CLUSTER_NAME));
          UMToolCommon.exit(ErrorCodes.EXIT_CODE_31_ERROR_WITH_CLUSTER_NAME);
        }
      }

      cluster.destroy(this.deleteStores);

      this.logger.fine(this.getToolName() + " has now executed");
    } finally {

      if (this.realm != null) {

        this.realm.close();
      }
    }
  }

  /**
   * This is what gets called when the tool is run directly
   */
  public static void main(String[] args) {

    UMToolCommon.executeTool(new DeleteCluster(), args, false);
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#initialise(java.util.Map, java.util.logging.Logger)
   */
  @Override
  public void initialise(final Map<String, String> settings, final Logger logger) throws Exception {

    this.logger = logger;

    final String unprocessedSettings = settings.toString();
    this.rName = settings.remove(RNAME);
    this.clusterName = settings.remove(CLUSTER_NAME);
    this.deleteStores = Boolean.parseBoolean(settings.remove(DELETE_STORES));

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

    if (this.realm != null) {

      this.realm.close();
    }
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#getToolName()
   */
  @Override
  public String getToolName() {

    return ("DeleteCluster");
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#getToolDescription()
   */
  @Override
  public String getToolDescription() {

    return this.getToolName()
        + " deletes a cluster with the specified name, to which the provided server belongs to.";
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.um.tools.UMToolInterface#getToolExamples()
   */
  @Override
  public String[] getToolExamples() {

    return new String[] {
        this.getToolName() + " -" + CLUSTER_NAME + "=cluster0" + " -" + RNAME
            + "=nsp://localhost:9000" + " -" + DELETE_STORES + "=true"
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
        CLUSTER_NAME, RNAME, DELETE_STORES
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

    switch (paramName) {
      case CLUSTER_NAME:
        return "Name of the cluster to be deleted";
      case RNAME:
        return "Server URL of a server which belongs to the cluster to be deleted."
            + "\nThe proper format is [nsp/nhp/nsps/nhps]://[hostname]:[port] or shm://[path/to/file]";
      case DELETE_STORES:
        return "Whether or not cluster wide stores should be deleted when the cluster is destroyed.";
      default:
        return "Unknown Parameter";
    }
  }

  /*
   * (non-Javadoc)
   * @see
   * com.zallador.um.tools.UMToolInterface#getNormalisedParameter(java.lang.String)
   */
  @Override
  public String getNormalisedParameter(final String source) {

    switch (source) {
      case CLUSTER_NAME:
        return CLUSTER_NAME;
      case RNAME:
        return RNAME;
      case DELETE_STORES:
        return DELETE_STORES;
      default:
        return source;
    }
  }
}
