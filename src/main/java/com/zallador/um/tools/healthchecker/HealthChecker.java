/*
 * Runs configuration health checks either against a live realm connection or against realm
 * configurations parsed from XML files, printing each failing check's result and then listing the
 * checks that passed. initialise must run before execute: it takes the recognised keys out of the
 * parameter map, picks the execution mode, builds the check, include and exclude name sets, and
 * opens either the realm node or the parsed XML realms. execute finds check classes by reflection
 * through getChecksByMode and filters them in getChecksForExecution. It then gives each check the
 * realm node or the XML realms and calls it. close releases the realm node when one was opened.
 */
package com.zallador.um.tools.healthchecker;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealmParser;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.healthchecker.fixsets.FixExecutionMode;
import com.zallador.um.tools.healthchecker.livechecker.LiveCheck;
import com.zallador.um.tools.healthchecker.xmlchecker.XMLCheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.logging.Logger;

import org.reflections.Reflections;

public class HealthChecker implements UMToolInterface
{
	public static final String VERSION = "1.0";
	public static final String RNAME = "rname";
	public static final String XML_IN = "xml";
	public static final String CHECK = "check";
	public static final String EXCLUDE = "exclude";
	public static final String MODE = "mode";
	public static final String INCLUDE = "include";
	public static final String CHECKARG = "*";
	/**
	 * After initialise this holds the caller's map with every recognised key removed, so only
	 * leftover arguments remain. Being static, it is shared by all instances.
	 */
	public static Map<String, String> parameters = new HashMap<String, String>();
	/**
	 * Set only in live mode, that is when no XML input was given.
	 */
	public nRealmNode myRealmNode;
	/**
	 * Set only in XML mode, with one parsed realm per XML path, in the order the paths were given.
	 */
	public NirvanaRealm[] myNirvanaRealmNodes;
	private Logger logger;
	private String rname;
	private String xmlIn;
	private String check;
	private String exclude;
	private String include;
	private  Set<String> excludeCheckList = new HashSet<String>();
	private  Set<String> includeCheckList = new HashSet<String>();
	/**
	 * When non-empty, these names replace mode, include and exclude entirely in
	 * getChecksForExecution.
	 */
	private Set<String> explicitlySpecifiedChecks = new HashSet<String>();
	private PrintStream out;
	private ExecutionMode mode;
	/**
	 * Scans this package tree so that subclasses of LiveCheck and XMLCheck can be found without
	 * registering them by hand.
	 */
	private Reflections reflections = new Reflections("com.zallador.um.tools.healthchecker");
	private SimpleDateFormat formatter = new SimpleDateFormat ("[EE MMM dd HH:mm:ss z yyyy]", Locale.ENGLISH);
	
	@Override
	public void execute() throws Exception
	{
		out.print("HealthChecker Tool - Version: " + getUmToolsVersion() +"\n");
		String b = formatter.format(new Date());
		out.print("HealthChecker initiated at " + b +"\n\n");
		// Collects, one per line, the names of checks that returned no result.
		String passedChecks = "";
		// xmlIn is null in live mode, because initialise reads the XML paths only when no realm
		// name was supplied.
		if(xmlIn == null)
		{
			Set<Check> checks = getChecksForExecution(LiveCheck.class, mode);
			Iterator i = checks.iterator();
			Result result;
			while(i.hasNext())
			{
				LiveCheck c = (LiveCheck)i.next();
				// The check needs its realm node before call, since call is where it inspects the
				// realm.
				c.initialiseRealmNode(this.myRealmNode);
				result = c.call();
				// A null result means the check found no problem, so only its name is recorded.
				if(result != null)
				{
					out.print(result.getStringResult() + "\n");
				}
				else
				{
					passedChecks += c.getCheckName() + "\n";
				}
			}
		}
		else
		{
			Set<Check> checks = getChecksForExecution(XMLCheck.class, mode);
			Iterator i = checks.iterator();
			Result result;
			while(i.hasNext())
			{
				XMLCheck c = (XMLCheck)i.next();
				// Every XML check receives all parsed realms, not one realm at a time.
				c.initialiseRealmNodes(this.myNirvanaRealmNodes);
				result = c.call();
				if(result != null)
				{
					out.print(result.getStringResult() + "\n");
				}
				else
				{
					passedChecks += c.getCheckName() + "\n";
				}
			}	
		}
		// The heading is printed only when at least one check passed.
		if(!passedChecks.equals(""))
		{
			out.println("The checks which were executed and didn't find any problems:\n" + passedChecks);
		}
	}
	
	public static void main(String args[])
	{
		UMToolCommon.executeTool(new HealthChecker(), args,false);
	}

	@Override
	public String getToolName()
	{
		return HealthChecker.class.getSimpleName();
	}
	
	@Override
	public String getToolDescription()
	{
		String usage = getToolName() + " tool for analysing configuration"
				+ " items and highlighting robustness improvements.";
		return usage;
	}
	
	@Override
	public String[] getToolExamples()
	{
		String[] examples = new String[] 
				{
			"Live Mode : ",
			"Example : " + getToolName() + " -" + RNAME + "=nsp://localhost:9000",
			"Example : " + getToolName() + " -" + RNAME + "=nsp://localhost:9000 -check=StoreWarningsCheck,RealmConfigurationCheck",
			"Example : " + getToolName() + " -" + RNAME + "=nsp://localhost:9000 "
					+ "-mode=all -exclude=StoreWarningsCheck,RealmConfigurationCheck -include=RealmACLChecks,ResourcesSafetyLimitsCheck\n",
			"XML Check Mode :",
			"Example : " + getToolName() + " -" + XML_IN +"=/path/to/xml1,/path/to/xml2,...",
			"Example : " + getToolName() + " -" + XML_IN +"=/path/to/xml1,/path/to/xml2 -check=StoreWarningsCheck,RealmConfigurationCheck",
			"Example : " + getToolName() + " -" + XML_IN +"=/path/to/xml1,/path/to/xml2 "
					+ "-mode=all -exclude=FixLevelCheck,DurableMismatchCheck -include=ResourcesSafetyLimitsCheck,RealmACLChecks\n",
				};
		return examples;
	}
	
	@Override
	public String getToolCategory()
	{
		return "11. Misc";
	}
	@Override
	public String[] getToolArgumentsRequired()
	{
		// rname or xml is required; this is enforced in initialise
		String[] requiredArgs = new String[]
				{
				};
		return requiredArgs;
	}
	@Override
	public String[] getToolArgumentsOptional()
	{
		String[] optionalArgs = new String[]
				{
				MODE,
				CHECK,
				EXCLUDE,
				INCLUDE,
				CHECKARG
				};
		return optionalArgs;
	}
	/**
	 * Only mode, rname, xml and check are matched without regard to case, for example "RNAME"
	 * becomes "rname"; exclude, include and any other key come back unchanged.
	 */
	@Override
	public String getNormalisedParameter(String key)
	{
		if(key.equalsIgnoreCase(MODE))
		{
			return MODE;
		}
		else if(key.equalsIgnoreCase(RNAME))
		{
			return RNAME;
		}
		else if(key.equalsIgnoreCase(XML_IN))
		{
			return XML_IN;
		}
		else if(key.equalsIgnoreCase(CHECK))
		{
			return CHECK;
		}
		return key;
	}

	@Override
	public String getParameterDescription(String key) 
	{
		if(key.equals(MODE))
		{
			return "\tDefines the initial set of 'HealthChecker' checks that the user can manipulate (with 'exclude' or "
					+ "'include' options) if he chooses to. \n" + "\t\t\t\tThere are two modes : \n "+ "\t\t\t\t\tdefault: "
					+ "this option gives access to the recommended minimal subset of checks. This is the default option if "
					+ " mode is not specified.  \n " + "\t\t\t\t\tall: this option gives access to additional checks."
					+ " Executed without 'exclude' or 'check' it will execute all HealthChecker checks."; 
		}
		else if(key.equals(RNAME))
		{
			return "\tURL of the realm, or cluster member, against which to run the health check.";
		}
		else if(key.equals(XML_IN))
		{
			return"\tXML files containing realm configuration.";
		}
		else if(key.equals(CHECK))
		{
			return "\tRun only the specified check or checks. It should "
					+ "not be used together with 'mode','include' or "
					+ "'exclude arguments. ";
		}
		else if(key.equals(EXCLUDE))
		{
			return "Run all checks from the specified set (see 'mode') except"
					+ " the specified check or checks. The parameter may contain"
					+ " a single check or a comma-separated list of checks.";
		}
		else if(key.equals(INCLUDE))
		{
			return "Run all checks available with the given mode and additionally "
					+ "include the check(s) specified via this parameter. The "
					+ "parameter may contain a single check to include or a "
					+ "comma-separated list of checks";
		}
		else if(key.equals(CHECKARG))
		{
			return "\t\tAll additional parameters are passed down to the checks. If the given"
					+ " check has the capability to process any of the arguments they"
					+ " will, otherwise they will be ignored.";
		}
		return "Unknown Parameter";
	}
	
	@Override
	public void initialise(Map<String, String> xparamMap, Logger xlogger) throws Exception
	{
		// This local captures the full map before keys are removed, for the log line at the end,
		// and it hides the static field of the same name.
		String parameters = xparamMap.toString();
		this.parameters = xparamMap;
		out = System.out;
		if(xparamMap.size() == 0)
		{
			int ret = ErrorCodes.NotEnoughParametersSupplied;
			out.println(getUsage());
			UMToolCommon.exit(ret);
		}
		else 
		{
			if(!xparamMap.containsKey(RNAME) && !xparamMap.containsKey(XML_IN))
			{
				int ret = 32;
				out.println(ErrorCodes.getDescription(ret));
				UMToolCommon.exit(ret);
			}
			// When both rname and xml are given, rname wins and xml is left in the map.
			if(xparamMap.containsKey(RNAME))
			{
				rname = xparamMap.remove(RNAME);
			}
			else if(xparamMap.containsKey(XML_IN))
			{
				xmlIn = xparamMap.remove(XML_IN);
			}
			// check names the exact checks to run, so it cannot be combined with options that
			// adjust a mode's check set.
			if(xparamMap.containsKey(CHECK) 
					&& (xparamMap.containsKey(EXCLUDE) 
							|| xparamMap.containsKey(INCLUDE) 
							|| xparamMap.containsKey(MODE)))
			{
				int ret = ErrorCodes.IllegalArgument;
				out.println("If 'check' is present 'mode', 'include' and 'exclude' are not allowed.");
				UMToolCommon.exit(ret);				
			}
			if(xparamMap.containsKey(CHECK))
			{
				check = xparamMap.remove(CHECK);
			}
			if(xparamMap.containsKey(EXCLUDE))
			{
				exclude = xparamMap.remove(EXCLUDE);
			}
			
			if(xparamMap.containsKey(INCLUDE)) {
				include = xparamMap.remove(INCLUDE);
			}
			
			// The value is matched to an ExecutionMode constant name without regard to case; an
			// unknown value goes to handleError, which exits. Without the option the mode is
			// DEFAULT.
			if(xparamMap.containsKey(MODE))
			{
				String temp = xparamMap.remove(MODE);
				for (ExecutionMode i : ExecutionMode.values())
				{
					if(i.name().equalsIgnoreCase(temp))
					{
						mode = i;
					}
				}
				if(mode == null)
				{
					handleError(new IllegalArgumentException(), "'mode' parameter is invalid : '" + temp + "'");  
				}
			}
			else
			{
				mode = ExecutionMode.DEFAULT;
			}
		}
		
		if(check != null)
		{
			if(check.contains(","))
			{
				// The split also trims spaces around the commas, so "A , B" gives "A" and "B". A
				// value with no comma is added exactly as written.
				List<String> checkList = Arrays.asList(check.split("\\s*,\\s*"));
				for(String i : checkList) {
					explicitlySpecifiedChecks.add(i);
				}
			}
			else
			{
				explicitlySpecifiedChecks.add(check);
			}
		}
		
		if(exclude!=null)
		{
			if(exclude.contains(","))
			{
				List<String> checkList = Arrays.asList(exclude.split("\\s*,\\s*"));
				excludeCheckList.addAll(checkList);
			}
			else 
			{
				excludeCheckList.add(exclude);
			}
		}
		
		if(include!=null)
		{
			if(include.contains(","))
			{
				List<String> checkList = Arrays.asList(include.split("\\s*,\\s*"));
				includeCheckList.addAll(checkList);
			}
			else 
			{
				includeCheckList.add(include);
			}
			// A name in both lists exits with IllegalArgument. This test runs only when include
			// was supplied.
			for(String str: includeCheckList) 
			{
				if(excludeCheckList.contains(str))
				{
					int ret = ErrorCodes.IllegalArgument;
					out.append("'"+str+"' is present in both include and exclude lists which is not acceptable.");
					System.exit(ret);
				}
			}
			for(String str: excludeCheckList) 
			{
				if(includeCheckList.contains(str))
				{
					int ret = ErrorCodes.IllegalArgument;
					out.append("'"+str+"' is present in both include and exclude lists which is not acceptable.");
					System.exit(ret);
				}
			}
		}
			// Live mode opens a session named "Health-Checker" and waits for the realm namespace,
			// with 30000 as the wait argument, before any check runs.
			if(xmlIn == null)
			{
				nSessionAttributes sessionattr = new nSessionAttributes(rname);
				sessionattr.setName("Health-Checker");
				myRealmNode = UMToolCommon.createRealmNode(sessionattr); 
				myRealmNode.waitForEntireNameSpace(30000);
			}
			else if(xmlIn.contains(","))
			{
				// Each path is parsed into the next array slot. The first file that fails to parse
				// is logged and the process exits with FileNotFound.
				List<String> xmlList = Arrays.asList(xmlIn.split("\\s*,\\s*"));
				myNirvanaRealmNodes = new NirvanaRealm[xmlList.size()];
				int xmlLoad =0;
				for(String s : xmlList) {
					try {
						myNirvanaRealmNodes[xmlLoad] = NirvanaRealmParser.getNirvanaRealm(s);
						xmlLoad++;
					}
					catch(Exception e)
					{
						xlogger.severe("Can not open file " +	 s);
						System.exit(ErrorCodes.FileNotFound);
					}
				}		
			}
			else {
				this.myNirvanaRealmNodes = new NirvanaRealm[1];
				{
					try {
						myNirvanaRealmNodes[0] = NirvanaRealmParser.getNirvanaRealm(xmlIn);
					}
					catch(Exception e)
					{
						// A single file that fails to parse exits with FileNotFound without
						// logging.
						System.exit(ErrorCodes.FileNotFound);
					}
			}
		}
		// The logger is set only at the end, so it is null while the steps above run.
		logger = xlogger;
		logger.fine(getToolName() + " has been initialized with: " + parameters);
	}

	public void setOut(PrintStream printStream) {
		this.out = printStream;
	}

	/**
	 * Parses names the same way initialise does, adding them to the existing set without clearing
	 * it, so callers can choose checks without going through initialise.
	 */
	public void setChecks(String string) {
		this.check = string;
		if(this.check.contains(","))
		{
			List<String> checkList = Arrays.asList(this.check.split("\\s*,\\s*"));
			for(String i : checkList) {
				explicitlySpecifiedChecks.add(i);
			}
		}
		else
		{
			explicitlySpecifiedChecks.add(this.check);
		}
	}
	
	public void closeRealm()
	{
		if(this.myRealmNode != null)
		{
			this.myRealmNode.close();
		}
	}

	@Override
	public void close() throws Exception
	{
		closeRealm();
	}
	/**
	 * Builds the help text. Listing the checks instantiates every annotated check class through
	 * getChecksByMode.
	 */
	private String getUsage() 
	{
		StringBuilder b = new StringBuilder();
		b.append(getToolName() + " - Version " + VERSION +"\n\n");
		b.append(getToolDescription() + "\n\n");
				b.append("Usage:\n" +
				"runUMTool " + getToolName() + " -" + RNAME + "=<rname> [optional_args]\n" +
				"or..\n" +
				"runUMTool " + getToolName() + " -" + XML_IN + "=<xml> [optional_args]\n");
		b.append("\nRequired arguments:\n" +
				"   " + RNAME + ": " + getParameterDescription(RNAME) + "\n   or..\n   "
			+ XML_IN + ": " + getParameterDescription(XML_IN) + "\n\n");
		b.append("Optional arguments:\n");
		for(String arg : getToolArgumentsOptional()) 
		{
			b.append("   " + arg + ": " + getParameterDescription(arg) + "\n");
		}
		b.append("\nExamples:\n");
		for(String egs : getToolExamples()) 
		{
			b.append(egs + "\n");
		}
		
		b.append("List of live checks:\n");
		
		Set<Check> checks = 
				getChecksByMode(LiveCheck.class,ExecutionMode.DEFAULT);
		b.append("\nAvailable live checks in mode=default\n");
		Iterator<Check> it = checks.iterator();
		while(it.hasNext())
		{
			Check i = it.next();
			b.append("   " + i.getCheckName() + ": " + i.getCheckDescription() + "\n");
		}
		
		checks = 
				getChecksByMode(LiveCheck.class,ExecutionMode.ALL);
		b.append("\nAdditional Live checks in mode=all\n");
		it = checks.iterator();
		while(it.hasNext())
		{
			Check i = it.next();
			// The ALL set also contains the default checks, so these are skipped here. Because the
			// sets use CheckComparator, contains matches checks by name rather than by instance,
			// which matters since each getChecksByMode call creates new instances.
			if(!getChecksByMode(LiveCheck.class,ExecutionMode.DEFAULT).contains(i))
			{
				b.append("   " + i.getCheckName() + ": " + i.getCheckDescription() + "\n");
			}
		}
		
		
		b.append("\nList of XML checks:\n");
	
		checks = 
				getChecksByMode(XMLCheck.class,ExecutionMode.DEFAULT);
		b.append("\nAvailable XML checks in mode=default\n");
		it = checks.iterator();
		while(it.hasNext())
		{
			Check i = it.next();
			b.append("   " + i.getCheckName() + ": " + i.getCheckDescription() + "\n");
		}
		
		checks = 
				getChecksByMode(XMLCheck.class,ExecutionMode.ALL);
		b.append("\nAdditional XML checks in mode=all\n");
		it = checks.iterator();
		while(it.hasNext())
		{
			Check i = it.next();
			if(!getChecksByMode(XMLCheck.class,ExecutionMode.DEFAULT).contains(i))
			{
				b.append("   " + i.getCheckName() + ": " + i.getCheckDescription() + "\n");
			}
		}
		
		return b.toString();
	}
	
	/**
	 * Explicit names are looked up among all checks whatever the mode, and an unknown name exits.
	 * Otherwise the mode's checks minus the excluded names are used, plus included names looked up
	 * among all checks. Example: mode=default, exclude=A, include=B gives the default set without
	 * A, plus B even when B is listed only under ALL.
	 */
	private Set<Check> getChecksForExecution(Class _class , ExecutionMode mode)
	{	
		// The name comparator removes checks with the same name and sorts the rest, so checks run
		// in alphabetical order of name.
		Set<Check> checks = new TreeSet<Check>(new CheckComparator());
		Set<Check> allChecks = getChecksByMode(_class,ExecutionMode.ALL);
		Set<Check> defaultChecks = getChecksByMode(_class,mode);
		
		Iterator<String> it;
		
		if(explicitlySpecifiedChecks.size() != 0)
		{
			it = explicitlySpecifiedChecks.iterator();
			
			while(it.hasNext())
			{
				String explicitCheckName = it.next();
				Check check = findCheckByName(allChecks,explicitCheckName);
				if(check!=null)
				{
					checks.add(check);
				}
				else
				{
					int ret = ErrorCodes.getErrorType(new nAdminIllegalArgumentException());
					out.append("ERROR: Can not find check with name : " + explicitCheckName);
					System.exit(ret);
				}
			}
			return checks;
 		}
		
		Iterator<Check> checkIt = defaultChecks.iterator();
		while(checkIt.hasNext())
		{
			Check check = checkIt.next();
			if(!excludeCheckList.contains(check.getCheckName()))
			{
				checks.add(check);
			}
		}
		it = includeCheckList.iterator();
		while(it.hasNext())
		{
			String explicitCheckName = it.next();
			Check check = findCheckByName(allChecks,explicitCheckName);
			if(check!=null)
			{
				checks.add(check);
			}
			else
			{
				int ret = ErrorCodes.getErrorType(new CheckNotFoundException());
				out.println(ErrorCodes.getErrorContext(ret, explicitCheckName));
				System.exit(ret);
			}
		}
		return checks;
	}	
	/**
	 * Linear search with an exact, case-sensitive name match; returns null when no check has that
	 * name.
	 */
	public Check findCheckByName(Set<Check> checks, String explicitCheckName)
	{
		Iterator<Check> checkIt;
		checkIt = checks.iterator();
		while(checkIt.hasNext())
		{
			Check check = checkIt.next();
			if(check.getCheckName().equals(explicitCheckName))
			{
				return check;
			}
		}
		return null;
	}
	/**
	 * Keeps only subclasses annotated with FixExecutionMode whose modes include the given mode;
	 * classes without the annotation are ignored. Each kept class is created with its no-argument
	 * constructor on every call, and a class that cannot be created exits through handleError.
	 */
	public Set<Check> getChecksByMode(Class _class , ExecutionMode mode)
	{
		Set<Check> checks = new TreeSet<Check>(new CheckComparator());
		 
		Set<Class<?>> classes = reflections.getSubTypesOf(_class);
		
		Iterator<Class<?>> it = classes.iterator();
		
		while(it.hasNext())
		{
			Class<?> currentClass = it.next();
			FixExecutionMode exeMode = currentClass.getAnnotation(FixExecutionMode.class);		
			if(exeMode != null)
			{
				if(Arrays.asList(exeMode.modes()).contains(mode))
				{
					Check c = null;
					
					try {
						c = (Check)currentClass.newInstance();
						checks.add(c);
					} 
					catch (InstantiationException | IllegalAccessException e) 
					{
						handleError(e,currentClass);
					} 
				}
			}
		}
		return checks;
	}
	public void setMode(ExecutionMode mode)
	{
		this.mode = mode;
	}
		
	/**
	 * Checks with the same name compare as equal, so a TreeSet using this comparator keeps only
	 * the first one added.
	 */
	private class CheckComparator implements Comparator<Check>
	{
		@Override
		public int compare(Check o1, Check o2) 
		{		
			return o1.getCheckName().compareTo(o2.getCheckName());
		}
	}

	/**
	 * Maps the exception to an error code, prints that code's context with the class name, and
	 * ends the JVM with that code.
	 */
	public void handleError(Exception e, Class<?> currentClass) 
	{
		int ret = ErrorCodes.getErrorType(e);
		out.println(ErrorCodes.getErrorContext(ret, currentClass.getName()));
		System.exit(ret);
	}
	
	/**
	 * Same as the other overload, but the context text is the given string.
	 */
	public void handleError(Exception e, String str) 
	{
		int ret = ErrorCodes.getErrorType(e);
		out.println(ErrorCodes.getErrorContext(ret, str));
		System.exit(ret);
	}
	/**
	 * Replaces the set outright, without the include and exclude overlap test that initialise
	 * applies.
	 */
	public void setExcludeCheckList(Set<String> set) 
	{
		excludeCheckList  = set;
	}
	
	/**
	 * Replaces the set outright; names are resolved later by getChecksForExecution.
	 */
	public void setIncludeCheckList(Set<String> set) 
	{
		includeCheckList  = set;
	}
	/**
	 * Reads the version from INSTALL_DIR/UniversalMessaging/lib/umTools.jar. It falls back to
	 * VERSION when the variable is unset, the jar is absent, or reading fails.
	 */
	private String getUmToolsVersion() 
	{
		String umToolLoc;
		String installDir = System.getenv("INSTALL_DIR");
		if (installDir == null) 
		{
			return VERSION;
		}
		File installDirFile = new File(installDir);
		umToolLoc = ((installDirFile + File.separator + 
				"UniversalMessaging" + File.separator +
				"lib" + File.separator + "umTools.jar"));
		File umToolLocFile = new File(umToolLoc);
		if (umToolLocFile.exists()) 
		{
			try 
			{
				return getVersionFromUmToolsJar(umToolLocFile);
			} 
			catch (IOException e) 
			{
				return VERSION;
			}
		}
		return VERSION;
	}
	
	private String getVersionFromUmToolsJar(File jarFile) 
			throws IOException 
	{
		// Returns the Specification-Version main attribute of the jar manifest; try-with-resources
		// closes the stream.
		try (JarInputStream jInstream = new JarInputStream(new FileInputStream(jarFile))) 
		{
			Manifest m = jInstream.getManifest();
			Attributes a = m.getMainAttributes();
			return a.getValue("Specification-Version");
		}
	}
}
