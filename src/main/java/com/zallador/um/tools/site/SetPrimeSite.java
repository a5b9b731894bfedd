/*
 * Tool that sets a site's prime flag to a requested true or false value. Unlike DeleteSite,
 * initialise does all the setup: it reads the arguments, connects to the realm and resolves the
 * cluster and site. execute only compares the site's current flag with the requested one and
 * writes it when they differ. close releases the realm and cluster nodes.
 */
package com.zallador.um.tools.site;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nClusterSite;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.utils.SiteCommon;

import java.util.Map;
import java.util.logging.Logger;

/**
 *  A tool to allow the (de)appointment of a prime site on any cluster that this realm is part of.
 */
public class SetPrimeSite implements UMToolInterface
{
	/** Name of the site */
	static final String SITE_NAME = "sitename";
	/** Server URL of a realm in the cluster */
	static final String RNAME = "rname";
	/** Site prime status */
	static final String SET_PRIME = "setprime";
	private String siteName;
	private String realmName;
	/**
	 * Package-private; all three are filled in initialise, and execute reads only site.
	 */
	nRealmNode realm;
	nClusterNode cluster;
	nClusterSite site;
	/**
	 * Requested prime state, parsed from the setprime value.
	 */
	private boolean shouldSetPrime;
	private Logger logger;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() throws Exception
	{
		// setPrime is called only on a change, e.g. a site already prime with setprime=true just
		// logs "already set as prime".
		if (site.isPrime() != shouldSetPrime)
		{
			site.setPrime(shouldSetPrime);
			// With false the message reads "is now set as not prime".
			logger.info("Site '" + site.getName() + "' is now set as " + (shouldSetPrime ? "" : "not ") + "prime");
		}
		else
		{
			logger.info("Site '" + site.getName() + "' is already set as " + (shouldSetPrime ? "" : "not ") + "prime");
		}

		logger.fine(getToolName()+" has now executed");
	}

	@Override
    public void initialise(Map<String, String> argMap, Logger logger) throws Exception
	{
		this.logger = logger;
		String logLine = argMap.toString();
		siteName = argMap.remove(SITE_NAME);
		realmName = argMap.remove(RNAME);
		// setprime must be present; without it an IllegalArgumentException naming the key is
		// thrown before any connection is made.
		String primeValue = argMap.remove(SET_PRIME);
		if (primeValue == null)
		{
			throw new IllegalArgumentException(SET_PRIME);
		}
		// parseBoolean gives true only for "true" in any case; any other text, e.g. "yes" or "1",
		// gives false and so asks for a non-prime site.
		shouldSetPrime = Boolean.parseBoolean(primeValue);

		// Checked before connecting, so unknown keys are reported without opening a session.
		if (!argMap.isEmpty()) SiteCommon.handleError(32, null);

		realm = UMToolCommon.createRealmNode(new nSessionAttributes(realmName));
		cluster = realm.getCluster();
		site = cluster.getSite(siteName);
		// site not defined
		if (site == null) SiteCommon.handleError(51, null);

		logger.fine("We have initialised "+this.getToolName()+" with: "+logLine);
	}

	@Override
	public String getToolName()
	{
		return "SetPrimeSite";
	}

	@Override
	public String getToolDescription()
	{
		return getToolName() + " toggles the specified site's prime status.";
	}

	@Override
	public String[] getToolExamples()
	{
		return new String[] {getToolName()+" -" + SITE_NAME + "=site0 -"+RNAME+"=nhp://localhost:11000 -"+SET_PRIME+"=true"};
	}

	@Override
	public String getToolCategory()
	{
		return "12. Site tools";
	}
	
	@Override
	public String[] getToolArgumentsRequired()
	{
		return new String[] {SITE_NAME, RNAME, SET_PRIME};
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
		if (name.equalsIgnoreCase(SET_PRIME)) return SET_PRIME;
		return name;
	}

	@Override
    public String getParameterDescription(String name)
	{
		if (name.equals(SITE_NAME)) return "Name of the site to be configured";
		if (name.equals(RNAME)) return "Server URL to be considered for the site.";
		if (name.equals(SET_PRIME)) return "True/False flag to appoint/depoint a site being prime site";
		return "Unknown Parameter";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws Exception
	{
		// Both were set in initialise; realm is closed before cluster.
		realm.close();
		cluster.close();
	}

	/**
	 * Allows the invocation of this tool from the command line.
	 * 
	 * @param args - the command line arguments
	 */
	public static void main(String[] args)
	{
		UMToolCommon.executeTool(new SetPrimeSite(), args, false);
	}
}
