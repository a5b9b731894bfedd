/*
 * Tool that logs each site on the cluster a realm belongs to, with its prime flag and members,
 * then the cluster nodes in no site. initialise connects to the realm; execute checks that the
 * realm is clustered and has sites, collects all node names, then walks the sites. printSiteMember
 * removes every printed member from that name set, so what remains after the walk are the realms
 * without a site. The set is shared state between execute and printSiteMember.
 */
package com.zallador.um.tools.site;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nClusterSite;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.utils.SiteCommon;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * A tool to allow you to view the site(s) configured for the cluster this realm is part of.
 */
public class ShowSites implements UMToolInterface
{
	static final String RNAME = "rname";
	private String rName;
	private nRealmNode realm;
	/**
	 * Starts as every node name in the cluster and shrinks as site members are printed.
	 */
	private Set<String> clusterNodeNames;
	/**
	 * Set only when the realm is clustered, hence the null check in close.
	 */
	private nClusterNode cluster;
	private Logger logger;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() throws Exception
	{
		if (realm.isClustered())
		{
			cluster = realm.getCluster();
			if (cluster.hasSites())
			{
				// Must be built before the sites are printed, because printing a member removes it
				// from this set.
				clusterNodeNames = getClusterNodeNames(cluster);
				logger.info("Sites defined on cluster " + cluster.getName() + ":");
				Iterator<?> sites = cluster.getSites();
				while (sites.hasNext())
				{
					// printSite calls next itself, so each pass handles exactly one site.
					printSite(sites);
				}
				// E.g. nodes A, B and C with one site holding A and B leave only C listed here.
				logger.info("\tRealms not member of a site:");
				for (String name : clusterNodeNames)
				{
					logger.info("\t\t" + name);
				}
			}
			else
			{
				logger.info("No site is configured for the cluster");
			}
		}
		else
		{
			logger.info("No cluster defined on realm");
		}
	}

	@Override
	public void initialise(Map<String, String> argMap, Logger logger) throws Exception
	{
		this.logger = logger;
		rName = argMap.remove(RNAME);
		if (!argMap.isEmpty()) SiteCommon.handleError(32, null);
		// Unlike DeleteSite, the connection is opened during initialise.
		realm = UMToolCommon.createRealmNode(new nSessionAttributes(rName));
	}

	@Override
	public String getToolName()
	{
		return "ShowSites";
	}

	@Override
	public String getToolDescription()
	{
		return getToolName() + " displays the configuration of the sites";
	}

	@Override
	public String[] getToolExamples()
	{
		return new String[] {getToolName()+" -"+RNAME+"=nhp://localhost:11000"};
	}

	@Override
	public String getToolCategory()
	{
		return "12. Site tools";
	}
	
	@Override
	public String[] getToolArgumentsRequired()
	{
		return new String[] {RNAME};
	}
	
	@Override
	public String[] getToolArgumentsOptional()
	{
		return new String[] {};
	}
	
	@Override
	public String getNormalisedParameter(String name)
	{
		if (name.equalsIgnoreCase(RNAME)) return RNAME;
		return name;
	}
	
	@Override
    public String getParameterDescription(String name)
	{
		if (name.equals(RNAME)) return "Server URL to be considered for the site.";
		return "Unknown Parameter";
	}

	/**
	 * Consumes one element of the given iterator, so the caller must have checked hasNext.
	 */
	private void printSite(Iterator<?> next)
	{
		nClusterSite site = (nClusterSite) next.next();
		logger.info("\t" + site.getName() + " | Prime: " + site.isPrime());
		for (Iterator<?> it = site.getIterator(); it.hasNext();)
		{
			printSiteMember(it);
		}
	}

	private void printSiteMember(Iterator<?> it)
	{
		// A member is dropped from the set only if its toString equals a node name from
		// getClusterNodeNames; it is printed either way.
		String name = it.next().toString();
		clusterNodeNames.remove(name);
		logger.info("\t\t" + name);
	}

	private Set<String> getClusterNodeNames(nClusterNode clusterNode)
	{
		// A HashSet, so duplicate names collapse and the unassigned realms print in no fixed
		// order.
		Set<String> nodes = new HashSet<String>();
		Enumeration<?> enumeration = clusterNode.getNodes();
		while (enumeration.hasMoreElements())
		{
			nNode node = (nNode) enumeration.nextElement();
			nodes.add(node.getName());
		}
		return nodes;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws Exception
	{
		// cluster stays null when the realm is not clustered or execute never ran.
		if (cluster != null) cluster.close();
		if (realm != null) realm.close();
	}

	/**
	 * Allows the invocation of this tool from the command line.
	 * 
	 * @param args - the command line arguments
	 */
	public static void main(String[] args)
	{
		UMToolCommon.executeTool(new ShowSites(), args, false);
	}
}
