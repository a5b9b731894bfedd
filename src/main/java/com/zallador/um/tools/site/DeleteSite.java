/*
 * Tool that removes every member from a named site on the cluster reached through one realm URL.
 * initialise only stores sitename and rname and rejects extra keys; no connection is made there.
 * execute opens the realm, gets its cluster, finds the site and strips its members through the
 * site's iterator, logging each one. close releases realm and cluster only if execute had set
 * them.
 */
package com.zallador.um.tools.site;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nClusterSite;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.utils.SiteCommon;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 *  A tool to allow the deletion of a site on any cluster that this realm is part of.
 */
public class DeleteSite implements UMToolInterface
{
	/** Name of the site */
	static final String SITE_NAME = "sitename";
	/** Server URL of a realm in the cluster */
	static final String RNAME = "rname";
	/**
	 * realm and cluster are set in execute rather than initialise, which is why close checks each
	 * for null.
	 */
	private nRealmNode realm;
	private nClusterNode cluster;
	private String siteName;
	private String rName;
	private Logger logger;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() throws Exception
	{
		// The connection is opened only when execute runs.
		realm = UMToolCommon.createRealmNode(new nSessionAttributes(rName));
		cluster = realm.getCluster();
		nClusterSite site = cluster.getSite(siteName);
		// site not defined
		if (site == null) SiteCommon.handleError(51, null);
		// Members are removed through the iterator's remove, so the walk itself does the deletion;
		// e.g. a site of two members logs two "Deleting" lines and then the summary.
		for (Iterator<?> iterator = site.getIterator(); iterator.hasNext();)
		{
			// Each member is reported by its toString value.
			String node = iterator.next().toString();
			logger.info("Deleting " + node + " from site " + site.getName());
			iterator.remove();
		}
		logger.info("All nodes are removed from site "+site.getName());
		logger.fine(getToolName()+" has now executed");
	}

	@Override
    public void initialise(Map<String, String> argMap, Logger logger) throws Exception
	{
		this.logger = logger;
		String logLine = argMap.toString();
		siteName = argMap.remove(SITE_NAME);
		rName = argMap.remove(RNAME);
		// Both recognised keys were removed above, so any remaining key is unknown to this tool.
		if (!argMap.isEmpty()) SiteCommon.handleError(32, null);
		logger.fine("We have initialised "+this.getToolName()+" with: "+logLine);
	}

	@Override
	public String getToolName()
	{
		return "DeleteSite";
	}

	@Override
	public String getToolDescription()
	{
		return getToolName() + " deletes a site with the specified name from all the nodes associated with it";
	}

	@Override
	public String[] getToolExamples()
	{
		return new String[] {getToolName()+" -" + SITE_NAME + "=site0 -"+RNAME+"=nsp://localhost:11000"};
	}

	@Override
	public String getToolCategory()
	{
		return "12. Site tools";
	}
	
	@Override
	public String[] getToolArgumentsRequired()
	{
		return new String[] {SITE_NAME, RNAME};
	}
	
	@Override
	public String[] getToolArgumentsOptional()
	{
		return new String[] {};
	}
	
	@Override
	public String getNormalisedParameter(String name)
	{
		// Matching ignores case; unrecognised names come back unchanged.
		if (name.equalsIgnoreCase(SITE_NAME)) return SITE_NAME;
		if (name.equalsIgnoreCase(RNAME)) return RNAME;
		return name;
	}
	
	@Override
    public String getParameterDescription(String name)
	{
		if (name.equals(SITE_NAME)) return "Name of the site to be deleted";
		if (name.equals(RNAME)) return "Server URL to be considered for the site. Can be more than one, separated by a comma" +
				"\nThe proper format is [nsp/nhp/nsps/nhps]://[hostname]:[port] or shm://[path/to/file]";
		return "Unknown Parameter";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws Exception
	{
		// Realm is closed before cluster.
		if (realm != null) realm.close();
		if (cluster != null) cluster.close();
	}

	/**
	 * Allows the invocation of this tool from the command line.
	 * 
	 * @param args - the command line arguments
	 */
	public static void main(String[] args)
	{
		UMToolCommon.executeTool(new DeleteSite(), args, false);
	}
}
