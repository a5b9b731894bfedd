package com.zalvavio.foundation.security.auth;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.Rdn;

/**
 * Lookup based on an LDAP server.  Needs the following system properties:
 * <ul>
 * <li>Nirvana.ldap.url = The URL(s) of the LDAP server. Separate multiple URLS using <code>'|'</code> character</li>
 * <li>Nirvana.ldap.suffix = The suffix under which we're going to look for usernames e.g o=Nirvana.</li>
 * <li>Nirvana.ldap.bindattribute = The LDAP attribute to use for user lookup.  If not defined, we just use "cn=USER"</li>
 * <li>Nirvana.ldap.rootcreds = The credentials for the server administrator user. If omitted, anonymous lookup is performed</li> 
 * <li>Nirvana.ldap.provider = The FQCN of the Context Factory. If omitted, <code>com.sun.jndi.ldap.LdapCtxFactory</code> is used (provided by JDK).</li>
 * <li>Nirvana.ldap.cnxpool = Use JNDI connection pooling for LDAP connections ("Y" or "N").</li> 
 * <li>Nirvana.ldap.escapes = Explicit escape sequences to deploy for search expressions (see below).</li>
 * <li>Nirvana.ldap.dncache.age = The maximum age in minutes of cached user-DNs for use in authentication,
 *                  if we use {@literal Nirvana.ldap.bindattribute} mode.
 *                  Default is  60 minutes. Set to 0 to disable caching.</li>   
 * </ul>
 * 
 * ldapattr_username=the LDAP attribute name for the username.  Default is "cn".
 * ldapattr_passwd=the LDAP attribute for the password (e.g "userPassword")
 * 
 * <p>Username escaping can be configured as a list of rules:</p>
 * <pre>
 * {@literal Nirvana.ldap.escapes=<special-chars>|<replacement>||<special-chars>|<replacement>...}
 * 
 * e.g.: 
 * "+|#||!|%"             (replaces all '+' with '#' and all '!' with '%')
 * </pre>
 * 
 * Configured escapes are applied before the built-in escapes, which replace
 * NUL with \00, '\' with \5C, '*' with \2A, '(' with \28 and ')' with \29.
 */
public class fLDAPAdapter extends fLookupAdapter {

	/**
	 * The property value to indicate that user-lookup should be direct from
	 * LDAP using usernames
	 */
	public static final String DNEXPR_DIRECT = "direct";

	/**
	 * Property used to omit parameters (suffix, authtype) by setting to "-"
	 */
	public static final String OMITPARAM = "-";

	private static final String DLM1_ESCAPESEQS = "||";
	
	private static final String DLM2_ESCAPESEQS = "|";

	private static final String DLM1_ESCAPESEQS_RGX = DLM1_ESCAPESEQS.replace("|", "\\|");

	private static final String DLM2_ESCAPESEQS_RGX = DLM2_ESCAPESEQS.replace("|", "\\|");
	
	private static final ArrayList<ArrayList<String>> EMBEDED_ESCAPESEQS = getEscapeSequences();
	
	private static final String CONTEXTFACTORY = fSystemConfiguration.getProperty("Nirvana.ldap.provider", "com.sun.jndi.ldap.LdapCtxFactory");

	private static final String AUTHTYPE = fSystemConfiguration.getProperty("Nirvana.ldap.authtype", "simple");

	private static final String ROOTCREDS_NAME = fSystemConfiguration.getProperty("Nirvana.ldap.admin.username");

	private static final String ROOTCREDS_PASSWD = fSystemConfiguration.getProperty("Nirvana.ldap.admin.password");

	private static final String ROOTCREDS_COMPAT = fSystemConfiguration.getProperty("Nirvana.ldap.rootcreds");

	private static final long DNCACHE_FLUSHPERIOD = fSystemConfiguration.getLong("Nirvana.ldap.dncache.age", 60L) * 60L * 1000L;
	
	private static final boolean USE_SRCHCTL =  "Y".equalsIgnoreCase(fSystemConfiguration.getProperty("Nirvana.ldap.searchcontrol", "Y"));
	
	private static final String CFG_ESCAPES = fSystemConfiguration.getProperty("Nirvana.ldap.escapes");
	
	private static final boolean CNXPOOL = "Y".equalsIgnoreCase(fSystemConfiguration.getProperty("Nirvana.ldap.cnxpool", "Y"));
	
	private static final String DLM_TOKEN = fSystemConfiguration.getProperty("Nirvana.ldap.namedelim", "%");
	
	private static final String DFLT_LDAPATTR_USERNAME = fSystemConfiguration.getProperty("Nirvana.ldap.attribute.username", "cn");

	private static final String DFLT_LDAPATTR_PASSWD = fSystemConfiguration.getProperty("Nirvana.ldap.attribute.password", "userPassword");
	
	private static final String DFLT_URLS = fSystemConfiguration.getProperty("Nirvana.ldap.url");
	
	private static final String DFLT_SUFFIX = fSystemConfiguration.getProperty("Nirvana.ldap.suffix");
	
	private static final String DFLT_BIND_DNEXPR = fSystemConfiguration.getProperty("Nirvana.ldap.bindattribute");
	
	//placeholder for the username in the search expression
	private static final String TOKEN_USERNAME = DLM_TOKEN+"U"+DLM_TOKEN;

	//just a random "name" used to mark for usernames which do not have a valid bind-DN ("key not found" equivalent for caching)
	private static final String DNCACHE_NOMATCH = new String("NOSUCHUSER");

	private static final ArrayList<ArrayList<String>> ESCAPE_SEQS = new ArrayList<ArrayList<String>>();
	
	static {
		//parse any custom escapes
		if ((CFG_ESCAPES != null) && (CFG_ESCAPES.length() != 0) && (!CFG_ESCAPES.equals(OMITPARAM))) {
			final String[] escRules = CFG_ESCAPES.split(DLM1_ESCAPESEQS_RGX);
			for (int i = 0; i != escRules.length; i++) {
				final String[] escParts = escRules[i].split(DLM2_ESCAPESEQS_RGX);
				final ArrayList<String> escPart = new ArrayList<String>();
				//grab the pattern text
				String pattern = escParts[0].trim();
				if (pattern.length() == 0) {
					continue;
				}
				//set the replacement if we have one
				String replText = escParts.length < 2 ? "" : escParts[1].trim();
				escPart.add(pattern);
				escPart.add(replText);
				ESCAPE_SEQS.add(escPart);
			}
		}
		ESCAPE_SEQS.addAll(EMBEDED_ESCAPESEQS);		
		if (fAuthConstants.sDebug) {
			final StringBuilder sb = new StringBuilder("LDAP Configuration:\n");
			sb.append("LDAP-adapter - Default URLS: " + DFLT_URLS + "\n");
			sb.append("LDAP-adapter - Context Factory: " + CONTEXTFACTORY + "\n");
			sb.append("LDAP-adapter - Auth type: " + AUTHTYPE + "\n");
			sb.append("LDAP-adapter - Admin Credentials: " + ROOTCREDS_NAME + " / compat=" + (ROOTCREDS_COMPAT == null ? null : "<set>") + "\n");
			sb.append("LDAP-adapter - Default Suffix: " + DFLT_SUFFIX + "\n");
			sb.append("LDAP-adapter - Default Bind-DN: " + (DFLT_BIND_DNEXPR == null ? "n/a" : (DFLT_BIND_DNEXPR + " - max_cache_age=" + (DNCACHE_FLUSHPERIOD/1000L))) + "\n");
			sb.append("LDAP-adapter - Default LDAP attributes: username=" + DFLT_LDAPATTR_USERNAME + ",  - search=" + fSystemConfiguration.getProperty("Nirvana.ldap.search.username") + "\n");
			sb.append("LDAP-adapter - Connection Pool=" + CNXPOOL + ", SearchControl=" + USE_SRCHCTL + "\n");
			sb.append("LDAP-adapter - Escape Sequences=" + ESCAPE_SEQS.size() + ": " + ESCAPE_SEQS + " - based on sysprop=" + CFG_ESCAPES + "\n");
			fConstants.logger.log(sb.toString());
		}
		if (DFLT_BIND_DNEXPR != null) {
			buildNameParts(DFLT_BIND_DNEXPR);
		}
	}
	
	private final Properties cnxprops = new Properties();

	private final String suffix;

	private final String ldapattr_username;

	private final String ldapattr_passwd;
	
	private final String srchexpr_username;
	
	private final String bind_dnexpr;
	
	private final boolean bind_dndirect;
	
	private final ArrayList<NameComponent> bind_dnparts;
	
	private final HashMap<String, String> bind_dncache = new HashMap<String, String>();

	private long dncacheLastFlush = System.currentTimeMillis(); 

	/**
	 * Constructor
	 */
	public fLDAPAdapter() {
		this((String[])null, null, null, null);
	}

	/**
	 * Constructor - for a single server
	 * @param server the LDAP server (takes precedence over defaults provided by property)
	 * @param suffix the suffix under which I'll look for a matching username (takes precedence over default provided by property)
	 * @param bindDNExpr the expression for the DN, used for binding (takes precedence over default provided by property)
	 * @param attributeMappings the LDAP attribute mappings to use - <em>null for default mapping</em>
	 */
	public fLDAPAdapter(final String server, final String suffix, final String bindDNExpr, final String[][] attributeMappings) {
		this(server == null ? (String[])null : new String[]{server}, suffix, bindDNExpr, attributeMappings);
	}
	
	/**
	 * Constructor - for multiple servers
	 * @param servers the LDAP server (takes precedence over defaults provided by property)
	 * @param suffix the suffix under which I'll look for a matching username  (takes precedence over default provided by property)
	 * @param bindDNExpr the expression for the DN, used for binding (takes precedence over default provided by property)
	 * @param attributeMappings the LDAP attribute mappings to use - <em>null for default mapping</em>
	 */
	public fLDAPAdapter(String servers[], final String suffix, final String bindDNExpr, final String[][] attributeMappings) {
		String adminUsername;
		String adminPassword;
		final String ldapserverURLS;

		//servers not passed, get them from context (defaults are used here)
		if (servers == null) {
			if (DFLT_URLS == null) {
				throw new IllegalStateException("No LDAP servers defined");
			}
			ldapserverURLS = DFLT_URLS;
			servers = ldapserverURLS.split("\\|");
		}
		
		//suffix not set, use the default if one exists
		final String useSuffix = (suffix == null) ? DFLT_SUFFIX : suffix;
		this.suffix = OMITPARAM.equals(useSuffix) ? null : useSuffix;

		//auth type and admin credentials come from the system properties
		String authStrategy = AUTHTYPE;
		authStrategy = OMITPARAM.equals(authStrategy) ? null : authStrategy;
		adminUsername = ROOTCREDS_NAME;
		adminPassword = ROOTCREDS_PASSWD;

		//use the compat-definition of the credentials, for legacy support (sysprop is "user:password")
		if ((adminUsername == null) && (ROOTCREDS_COMPAT != null)) {
			final String[] userInfo = ROOTCREDS_COMPAT.split(":");
			adminUsername = userInfo[0];
			adminPassword = (userInfo.length > 1)  ? userInfo[1] : null;
		}
		
		//truncate server credentials if we have a marker
		if ((adminUsername == null) || OMITPARAM.equals(adminUsername) || (adminUsername.length() == 0)) {
			adminUsername = adminPassword = null;
		}

		cnxprops.put(Context.INITIAL_CONTEXT_FACTORY, CONTEXTFACTORY);
		if (authStrategy != null) {
			cnxprops.put(Context.SECURITY_AUTHENTICATION, authStrategy);
		}
		if (adminUsername != null) {
			cnxprops.put(Context.SECURITY_PRINCIPAL, adminUsername);
		}
		if (adminPassword != null) {
			cnxprops.put(Context.SECURITY_CREDENTIALS, adminPassword);
		}
		cnxprops.put("com.sun.jndi.ldap.connect.pool", (CNXPOOL ? "true" : "false"));
		
		String ldapUrls = "";
		for (int i = 0; i != servers.length ; i++) {
			if (i != 0) {
				ldapUrls += " ";
			}
			ldapUrls += servers[i].trim();
		}
		cnxprops.put(Context.PROVIDER_URL, ldapUrls);

		final HashMap<String, String> lkpAttrs = new HashMap<String, String>();
		if (attributeMappings != null) {
			for (final String[] attrMap : attributeMappings) {
				if (attrMap[1] != null) {
					lkpAttrs.put(attrMap[0], attrMap[1]);
				}
			}
		}
		ldapattr_username = getWithDefault("Nirvana.ldap.attribute.username", DFLT_LDAPATTR_USERNAME, lkpAttrs);
		ldapattr_passwd = getWithDefault("Nirvana.ldap.attribute.password", DFLT_LDAPATTR_PASSWD, lkpAttrs);
		
		srchexpr_username = fSystemConfiguration.getProperty("Nirvana.ldap.search.username", ldapattr_username+"="+TOKEN_USERNAME);
		bind_dnexpr = (bindDNExpr == null) ? DFLT_BIND_DNEXPR : bindDNExpr;
		bind_dnparts = buildNameParts(bind_dnexpr);
		bind_dndirect = (bind_dnexpr != null) && (bind_dnparts == null);
		fConstants.logger.log("Instantiated LDAP adapter with URLs=["+ldapUrls+"], Suffix=["+this.suffix+"], Admin="+adminUsername);
		fConstants.logger.log("LDAP attributes: username="+ldapattr_username+" - search-expression=["+srchexpr_username+"]");
		if (bind_dnexpr != null) {
			fConstants.logger.log("LDAP Bind-DN=" + (bind_dnexpr) + " - " + ((bind_dnparts == null) ? "direct-get" : (bind_dnparts.size() + "/" + bind_dnparts)));
		}
		if (fAuthConstants.sDebug) {
			//credentials are left out of the dump
			final Properties logProps = new Properties();
			logProps.putAll(cnxprops);
			logProps.remove(Context.SECURITY_CREDENTIALS);
			fConstants.logger.log("LDAP Context=" + cnxprops.size() + "/" + logProps);
		}
	}

	/**
	 * Performs authentication using a user-bind over LDAP
	 * @param username the provided username
	 * @param credentials the provided credentials
	 * @return true if authenticated
	 * @throws NamingException
	 * @throws IOException
	 */
	@Override
	boolean validateWithBind(final String username, final String credentials) throws NamingException, IOException {
		//reject empty anonymous binds
		if ((credentials == null) || (credentials.length() == 0)) {
			if (fAuthConstants.sDebug) {
				fConstants.logger.log("LDAP-adapter: [debug] Rejecting anonymous Bind for user=" + username);
			}
			return false;
		}
		//derive user connection principal from username if we didn't use the direct-get bind-DN 
		String user;
		if (bind_dnexpr != null) {
			user = lookupDN(username);
			if (user == null) {//no match
				return false;
			}
		} else {
			user = ldapattr_username + "=" + Rdn.escapeValue(username);
			if (suffix != null) {
				user += ("," + suffix);
			}
		}
		
		final Properties p = new Properties();
		p.putAll(cnxprops);
		p.put(Context.SECURITY_PRINCIPAL, user);
		p.put(Context.SECURITY_CREDENTIALS, credentials);
		
		if (fAuthConstants.sDebug) {
			fConstants.logger.log("LDAP-adapter: [debug] Binding with user="+username+" => " + user);
		}
		
		//establish a fresh connection from the bind user
		final InitialLdapContext ldapContext;
		try {
			ldapContext = new InitialLdapContext(p, null);
		} catch (final NamingException e) {//commun'cation/credentials etc
			if (fAuthConstants.sDebug) {
				fConstants.logger.log("LDAP-adapter: [debug] Failed to bind for user ["+user+"]  - " + e);
			}
			return false;
		}
		
		//close context
		try {
			ldapContext.close();
		} catch (final Exception e) {
			fConstants.logger.warn("LDAP-adapter: Failed to close LDAP context - " + e);
		}

		//if we got here, we established a bind to the dir for this user, so username/cred combo is valid
		return true;
	}

	@Override
	public List<fAttribute> lookup(final String username, final List<String> attributeNames) throws NamingException {
		return lookup(username, attributeNames, false);
	}
	
	/**
	 * Performs a lookup for the specified username attributes
	 * @param username the provided username
	 * @param attributeNames the attributes to return
	 * @param attrNamesRaw whether attribute names are to be picked up as is (used only internally)
	 * @return the found attributes  (<em>could be non null but empty if nothing found, or null if the user was not found</em>)
	 * @throws NamingException 
	 */
	private List<fAttribute> lookup(final String username, final List<String> attributeNames, boolean attrNamesRaw) throws NamingException {
		final String srchterm = srchexpr_username.replace(TOKEN_USERNAME, USE_SRCHCTL ? escapeName(username) : Rdn.escapeValue(username));
		final boolean useSearchCtl = USE_SRCHCTL;
		final String usesrchterm;

		if (!useSearchCtl && (suffix != null) && !username.endsWith(suffix) && !srchterm.endsWith(suffix)) {
			usesrchterm = srchterm + "," + suffix;
		} else {
			usesrchterm = srchterm;
		}

		String[] ldapattrs = null;

		if (attributeNames != null) {
			ldapattrs =	new String[attributeNames.size()];
			for (int i = 0; i != attributeNames.size() ; i++) {
				String attrname = attributeNames.get(i);
				ldapattrs[i] = (attrNamesRaw ? attrname : mapAttributeNameToLDAP(attrname));
			}
		}

		List<fAttribute> results = new ArrayList<fAttribute>();
		InitialLdapContext ldapContext = null;
		boolean bindOK = false;
		try {
			if (fAuthConstants.sDebug) {
				fConstants.logger.log("LDAP-adapter: [debug] Lookup attributes=" + ((ldapattrs == null) ? null : (ldapattrs.length + "/" + Arrays.asList(ldapattrs))) + " - username=["+username+"] => search=["+usesrchterm+"]" + (useSearchCtl ?  (" with suffix ["+suffix+"]") : ""));
			}
			ldapContext = new InitialLdapContext(cnxprops, null);

			Attributes attributes = null;
			if (useSearchCtl) {
				SearchControls srchControls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, ldapattrs, true, false);
				NamingEnumeration<SearchResult> searchResult = ldapContext.search(suffix == null ? "" : suffix, usesrchterm, srchControls);
				String nameInNS = null;
				int rows = 0;
				try {
					while (searchResult.hasMore()) {
						SearchResult searchresult = searchResult.next();
						//if we have attributes, take them, else, we need the name-in-namespace, used as a DN
						if (ldapattrs == null) {
							nameInNS = searchresult.getNameInNamespace();
						} else {
							attributes = searchresult.getAttributes();
						}
						rows++;
					}
				} finally {
					searchResult.close();
				}

				if (fAuthConstants.sDebug) {
					fConstants.logger.log("LDAP-adapter: [debug] Results=" + rows + " for srchterm=["+srchterm+"] - attributes=" + (attributes == null ?  "["+nameInNS+"]" : attributes.size()));
				}
				
				//if we have more than 1 match in the lookup, bail
				if (rows > 1) {
					throw new NamingException("LDAP lookup found "+rows+" entries for srchterm=["+srchterm+"] with suffix ["+suffix+"]");
				} else if (ldapattrs == null) {
					if (nameInNS == null) {
						return null;
					} else {
						results.add(new fAttribute("DN", nameInNS));
						return results;
					}
				}

			} else {//no search-ctrl lookup (need to specify suffix)
				attributes = ldapContext.getAttributes(usesrchterm, ldapattrs);
				if (fAuthConstants.sDebug) {
					fConstants.logger.log("LDAP-adapter: [debug] Found attributes=" + ((attributes == null) ? null : attributes.size()));
				}
			}
			
			if (attributes == null) {
				return null;
			}
			bindOK = true;

			NamingEnumeration<?> namingEnumeration = attributes.getAll();
			try {
				while (namingEnumeration.hasMore()) {//enumerate matched attribute pairs
					Object o = namingEnumeration.next();
					if (!(o instanceof Attribute)) {
						if (fAuthConstants.sDebug) {
							fConstants.logger.log("LDAP-adapter: [debug] Ignoring non-Attribute response object - Class=" + o.getClass().toString() + " - " + o.toString());
						}
						continue;
					}
					Attribute attr = (Attribute)o;
					String attrid = attr.getID();
					String attrname = attrNamesRaw ? attrid : mapAttributeNameFromLDAP(attrid);
					
					//ignore any attributes we didn't request; this is NOT enforced by "ldapattrs" as passed in the SearchControls!!
					if ((ldapattrs != null) && !arrayContains(attrid, ldapattrs)) {
						if (fAuthConstants.sDebug) {
							fConstants.logger.log("LDAP-adapter: [debug] Ignoring non-requested result attribute: "+attrid + " => " + attrname);
						}
						continue;
					}

					NamingEnumeration<?> attrEnum = attr.getAll();//read attribute values
					try {
						while (attrEnum.hasMore()) {
							Object attrObject = attrEnum.next();
							results.add(new fAttribute(attrname, attrObject));	
							if (fAuthConstants.sDebug) {
								String objectStr = null; 
								if (attrObject != null) {
									objectStr = attrObject.getClass().getName() + "/" + attrObject; 
									if (attrObject instanceof char[]) {
										objectStr += (" - [" + new String((char[])attrObject) + "]");
									}
									if (attrObject instanceof byte[]) {
										objectStr += (" - [" + new String((byte[])attrObject) + "]");
									}
								}
								fConstants.logger.log("LDAP-adapter: [debug] Result attribute="+ attrid +"/"+attrname+" - Object="+objectStr);
							}
						}
					} finally {
						try {
							attrEnum.close();
						} catch (final Exception e) {
							fConstants.logger.warn("LDAP-adapter: Failed to close NamingEnumeration for attribute="+attrid+"/size=" + attr.size() + " - " + e);
						}
					}
				}
			} finally {
				try {
					namingEnumeration.close();
				} catch (final Exception e) {
					fConstants.logger.warn("LDAP-adapter: Failed to close NamingEnumeration for attributes=" + attributes.size()  + " - " + e);
				}
			}
		} catch(final NamingException e) {
			if ((ldapContext != null) && (!bindOK) && (e instanceof NameNotFoundException)) {//no such username
				results = null;
			} else {
				fConstants.logger.warn("LDAP-adapter: Failed to query LDAP server for username=["+username+"] => search=["+usesrchterm+"] - bind-ok="+((ldapContext != null))+" - " + e);
				throw e;
			}
		} finally {
			try {
				if (ldapContext != null) {
					ldapContext.close();
				}
			} catch (final Exception e) {
				fConstants.logger.warn("LDAP-adapter: Failed to close LDAP context - " + e);
			}
		}
		return results;
	}

	/**
	 * Looks up the bind DN for a username
	 */
	private String lookupDN(final String username) throws NamingException {
		String dn = null;
		if (DNCACHE_FLUSHPERIOD != 0) {
			synchronized (bind_dncache) {//see if we have a cached value for the user
				if (!bind_dncache.isEmpty()) {
					final long now = System.currentTimeMillis();
					//see if we need to flush the cache
					if ((now - dncacheLastFlush) > DNCACHE_FLUSHPERIOD) {
						if (fAuthConstants.sDebug) {
							fConstants.logger.log("LDAP-adapter: [debug] Clearing DN cache with entries=" + bind_dncache.size());
						}
						bind_dncache.clear();
						dncacheLastFlush = now;
					} else {//check the cache
						dn = bind_dncache.get(username);
						if (fAuthConstants.sDebug) {
							fConstants.logger.log("LDAP-adapter: [debug] DN cache mapped username="+username+" => " + dn);
						}
						if (dn == DNCACHE_NOMATCH) {//we know this user has no corresponding DN
							return null;
						}
						if (dn != null) {//we know this user has a DN
							return dn;
						}
					}
				}
			}
		}
		
		//don't provide attributes if we know only to return the name in namespace
		ArrayList<String> attrs = null;
		if (!bind_dndirect) {
			attrs = new ArrayList<String>();
			//collect the named attributes as input for the lookup
			for (int i = 0; i != bind_dnparts.size(); i++) {
				if (!bind_dnparts.get(i).is_literal) {
					attrs.add(bind_dnparts.get(i).component);
				}
			}
		}
		//try to lookup matching attributes from the LDAP server for this user
		final List<fAttribute> lkpAttributes = lookup(username, attrs, true);
		if (fAuthConstants.sDebug) {
			fConstants.logger.log("LDAP-adapter: [debug] Bind lookup mapped "+ldapattr_username+"=["+username+"] to " + lkpAttributes);
		}

		if ((lkpAttributes == null) || (lkpAttributes.size() == 0)) {//no attributes for the user => no such user
			return cacheDN(username, null);
		}

		if (attrs == null) {//we asked for direct inner dn, value is always attribute [0]
			return cacheDN(username, (String)lkpAttributes.get(0).getValue());
		}

		//compute the dn from the expression; named parts without a matching attribute are left out
		dn = "";
		for (int i = 0; i != bind_dnparts.size(); i++) {
			NameComponent component = bind_dnparts.get(i);
			if (!component.is_literal) {//resolve the named part from the looked-up attributes
				for (int j = 0; j != lkpAttributes.size(); j++) {
					final fAttribute a = lkpAttributes.get(j);
					if (a.getName().equalsIgnoreCase(component.component)) {
						dn += a.getValue();
						break;
					}
				}
			} else {//grab the literal
				dn += component.component;
			}
		}
		return cacheDN(username, dn);
	}

	/**
	 * Caches the DN
	 */
	private String cacheDN(final String username, final String dn) {
		synchronized(bind_dncache) {
			bind_dncache.put(username, (dn == null) ? DNCACHE_NOMATCH : dn);//remember user has no DN
		}
		return dn;
	}

	/**
	 * Maps a generic attribute name to its LDAP attribute name
	 */
	private String mapAttributeNameToLDAP(final String attrName) {
		if ("PASSWORD".equals(attrName)) {
			return ldapattr_passwd;
		} else if ("USERNAME".equals(attrName)) {
			return ldapattr_username;
		} else {
			return attrName;
		}
	}

	/**
	 * Maps an LDAP attribute name to its generic attribute name
	 */
	private String mapAttributeNameFromLDAP(final String attrName) {
		if (ldapattr_passwd.equals(attrName)) {
			return "PASSWORD";
		} else if (ldapattr_username.equals(attrName)) {
			return "USERNAME";
		} else {
			return attrName;//as-is
		}
	}

	/**
	 * A component of a name-expression, either a literal or a named attribute
	 */
	private static class NameComponent {
		
		public NameComponent(final String component, final boolean isLiteral) {
			this.component = component;
			this.is_literal = isLiteral;
		}
		
		public final String component;
	
		public final boolean is_literal;
		
		@Override
		public String toString() {
			return "literal="+is_literal+"/"+component;
		}
	}
	
	/**
	 * Breaks-up the input expression into LDAP NameComponent instances
	 * 
	 * @param expression the name-expression
	 * @param wildcardDlm the wildcard marker
	 * @return the individual name components or <em>null </em>for user-string 
	 */
	private static ArrayList<NameComponent> parseNameExpression(final String expression, final String wildcardDlm) {
		if ((expression == null) || expression.length() == 0 || (OMITPARAM.equals(expression))) {
			return null;
		}

		final ArrayList<NameComponent> attrs = new ArrayList<NameComponent>();
		final int dlmLen = wildcardDlm.length();
		int idx = 0;
		while (idx != expression.length()) {
			final int matchidx = expression.indexOf(wildcardDlm, idx);
			
			//add the literal range between the idx and the matchidx (or the end of the string)
			if (matchidx != idx) {
				 int pos = (matchidx == -1) ? expression.length() : matchidx;
				 final String component = expression.substring(idx, pos);
				 attrs.add(new NameComponent(component, true));
				 idx = pos;
			}
			
			//parse the named part that begun at matchidx
			if (matchidx != -1) {
				//get the range between the opening and the closing delimiter
				int startidx = idx + dlmLen;
				final int endidx = (startidx == expression.length()) ? -1 : expression.indexOf(wildcardDlm, startidx);
				if (endidx == -1) {//didn't find a matching token
					throw new IllegalArgumentException("Unmatched '" + wildcardDlm + "' token-delimiter in name-expression="+expression);
				}
				final String component = expression.substring(startidx, endidx);
				attrs.add(new NameComponent(component, false));
				idx = endidx + dlmLen;
			}
		}
		return attrs;
	}

	/**
	 * Builds the name parts for the lookup filter
	 */
	private static ArrayList<NameComponent> buildNameParts(final String input) {
		if (DNEXPR_DIRECT.equalsIgnoreCase(input)) {//direct mode
			return null;
		}
		//break into expression tokens
		final ArrayList<NameComponent> parts = parseNameExpression(input, DLM_TOKEN);
		if ((parts != null) && (parts.size() == 1) && parts.get(0).is_literal) {
			throw new IllegalArgumentException("Bind-Attribute="+input+" will always resolve to a constant value, irrespective of username");
		}
		return parts;
	}

	/**
	 * Performs replacements to escape uservalues - see the class documentation for escaping details.
	 */
	private static String escapeName(String username) {
		for (int i = 0; i != ESCAPE_SEQS.size(); i++) {
			final ArrayList<String> escpair = ESCAPE_SEQS.get(i);
			username = username.replace(escpair.get(0), escpair.get(1));
		}
		return username;
	}
	
	/**
	 * Returns a String value from the map, with the specified
	 * default if missing from the map.
	 *
	 * @param key String
	 * @param defVal String
	 * @param props Map
	 * @return String
	 */
	private static String getWithDefault(final String key, final String defVal, final Map<String, String> props) {
		String value = props.get(key);
		if (value == null) {
			value = defVal;
		}
		return value;
	}

	/**
	 * Util method to check for an item in an array of strings.
	 * @param s the string to find
	 * @param a the list to search
	 *
	 * @return true if a contains s.
	 */
	private static boolean arrayContains(final String s, final String[] a) {
		for (int i = 0; i != a.length; i++) {
			if (a[i].equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Our set of embedded escape sequences
	 */
	private static ArrayList<ArrayList<String>> getEscapeSequences() {
		final ArrayList<ArrayList<String>> seqs = new ArrayList<ArrayList<String>>();
	    seqs.add(new ArrayList<String>(Arrays.asList(new String[]{ "\\" , "\\5C"})));
	    seqs.add(new ArrayList<String>(Arrays.asList(new String[]{ "\00", "\\00"})));
	    seqs.add(new ArrayList<String>(Arrays.asList(new String[]{ "*" , "\\2A"})));
	    seqs.add(new ArrayList<String>(Arrays.asList(new String[]{ "(" , "\\28"})));
	    seqs.add(new ArrayList<String>(Arrays.asList(new String[]{ ")" , "\\29"})));
		return seqs;
	}
}
