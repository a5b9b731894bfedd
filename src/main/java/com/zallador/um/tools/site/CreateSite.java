/*
 * Tool that creates a named site on a cluster and adds a list of realms to it. initialise splits
 * the comma-separated rnames value, opens a realm node per URL and checks that each is clustered
 * and in the same cluster as the first, keeping every cluster node it obtains. execute reuses a
 * site with the given name or creates it with the first realm, then adds the rest one by one.
 * close releases the collected cluster nodes and realm nodes.
 */
package com.zallador.um.tools.site;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nClusterSite;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;
import com.zallador.um.tools.utils.SiteCommon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A tool to allow the creation of a cluster site on a specified realms which are part of the same cluster.
 * All the nodes are associated with newly created site.
 */
public class CreateSite implements UMToolInterface
{
	static final int TIMEOUT = 10000;
	/** Name of the site */
	static final String SITE_NAME = "sitename";
	/** Server URL(s) for nodes to be added to the site */
	static final String RNAMES = "rnames";
	static final int PRIME_STATUS_PROPAGATION_TIMEOUT = 2000;
	/**
	 * Static, so each initialise call replaces the logger for every instance.
	 */
	private static Logger logger;
	/**
	 * Kept in command-line order; index 0 is the realm handed to createSite when the site does not
	 * yet exist.
	 */
	private nRealmNode[] realms;
	/**
	 * One cluster node per validated realm, held only so close can release each of them.
	 */
	private List<nClusterNode> clusters;
	private String siteName;
	/**
	 * Cluster of the first validated realm; later realms are compared with it and execute creates
	 * or finds the site on it.
	 */
	private nClusterNode cluster;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() throws Exception
	{
		nClusterSite site = cluster.getSite(siteName);
		// Index into realms, shared by the creation step and the adding loop.
		int counter = 0;
		if (site == null)
		{
			// The post-increment consumes realms[0], so the loop starts at index 1; for an
			// existing site counter stays 0 and every realm is added. E.g. three URLs and a new
			// site: create with realm 0, then add realms 1 and 2.
			site = cluster.createSite(siteName, realms[counter++].getName(), true);
		}
		while (counter < realms.length)
		{
			try
			{
				// counter advances as the argument is evaluated, before addMember runs, so a
				// failed add still moves the loop on to the next realm.
				site.addMember(realms[counter++].getName());
			}
			catch (nBaseClientException e)
			{
				// internal error
				SiteCommon.handleError(52, null);
			}
		}
		logger.fine(getToolName()+" has now executed");
	}

	@Override
	public void initialise(Map<String, String> argMap, Logger logger) throws Exception
	{
		CreateSite.logger = logger;

		String logLine = argMap.toString();
		String[] rnameList = argMap.remove(RNAMES).split(",");
		int nodeCount = rnameList.length;
		if (nodeCount < 1)
		{
			SiteCommon.handleError(32, null);
		}
		realms = new nRealmNode[nodeCount];
		// Created before the loop because validateRealm appends to it.
		clusters = new ArrayList<nClusterNode>();
		for (int counter = 0; counter < nodeCount; counter++)
		{
			String rUrl = rnameList[counter];
			nRealmNode node = UMToolCommon.createRealmNode(new nSessionAttributes(rUrl));
			// realms[counter] is assigned only after validation returns, so a slot can remain
			// null, which close allows for.
			validateRealm(rUrl, node);
			realms[counter] = node;
		}
		siteName = argMap.remove(SITE_NAME);
		if (siteName == null) SiteCommon.handleError(32, null);
		if (!argMap.isEmpty()) SiteCommon.handleError(32, null);
		logger.fine("We have initialised "+this.getToolName()+" with: "+logLine);
	}

	private void validateRealm(String rname, nRealmNode realmNode) throws nUMToolMustTerminateException
	{
		// node does not belong to a cluster
		if (!realmNode.isClustered()) SiteCommon.handleError(39, null);
		// Every realm's cluster node is recorded, including those that only confirm the match.
		final nClusterNode node = realmNode.getCluster();
		clusters.add(node);
		if (cluster == null)
		{
			cluster = node;
		}
		else
		{
			// Compares each later cluster node with the first one, e.g. with two URLs the second
			// realm's cluster must match the first's.
			if (!cluster.isMatch(node))
			{
				SiteCommon.handleError(30, "All the realms provided must belong to the same cluster");
			}
		}
	}

	@Override
	public String getToolName()
	{
		return "CreateSite";
	}

	@Override
	public String getToolDescription()
	{
		return getToolName() + " creates a site with the specified name, consisting of the specified nodes";
	}

	@Override
	public String[] getToolExamples()
	{
		return new String[] {getToolName()+" -" + SITE_NAME + "=site0 -"+RNAMES+"=nsp://localhost:11000,nsp://localhost:11010"};
	}

	@Override
	public String getToolCategory()
	{
		return "12. Site tools";
	}
	
	@Override
	public String[] getToolArgumentsRequired()
	{
		return new String[] {SITE_NAME, RNAMES};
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
		if (name.equalsIgnoreCase(RNAMES)) return RNAMES;
		return name;
	}
	@Override
    public String getParameterDescription(String name)
	{
		if (name.equals(SITE_NAME)) return "Name of the site to be created";
		if (name.equals(RNAMES)) return "Server URLs to be considered for the site. Can be more than one, separated by a comma" +
				"\nThe proper format is [nsp/nhp/nsps/nhps]://[hostname]:[port] or shm://[path/to/file]";
		return "Unknown Parameter";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws Exception
	{
		// Cluster nodes are closed first, then the realm nodes, skipping null slots.
		for (nClusterNode node : clusters)
		{
			node.close();
		}
		for (nRealmNode node : realms)
		{
			if (node != null)
			{
				node.close();
			}
		}
	}

	/**
	 * Allows the invocation of this tool from the command line.
	 * 
	 * @param args - the command line arguments
	 */
	public static void main(String[] args)
	{
		UMToolCommon.executeTool(new CreateSite(), args, false);
	}
}
