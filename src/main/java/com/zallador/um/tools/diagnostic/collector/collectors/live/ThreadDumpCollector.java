package com.zallador.um.tools.diagnostic.collector.collectors.live;

import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.diagnostic.collector.Archiver;
import com.zallador.um.tools.diagnostic.collector.CollectorException;
import com.zallador.um.tools.diagnostic.collector.CollectorInfo;
import com.zallador.um.tools.diagnostic.collector.ExecutionMode;
import com.zallador.um.tools.diagnostic.collector.RealmServerInstanceContext;
import com.zallador.um.tools.diagnostic.collector.collectors.AbstractRealmServerInstanceCollector;
import com.zallador.um.tools.diagnostic.collector.util.DiagnosticUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * This collector dumps a live thread dump from a running Universal Messaging server instance.
 */
@CollectorInfo(supportedModes = { ExecutionMode.live })
public class ThreadDumpCollector extends AbstractRealmServerInstanceCollector {

	private static final String TIMESTAMP_FORMAT = "yyyyMMddHHmmssSSS";

	private static final String JVM_DIR_NAME = "jvm";
	private static final String BIN_DIR_NAME = "bin";
	private static final String SJP_JAVA_BIN_DIR = JVM_DIR_NAME + File.separator + JVM_DIR_NAME + File.separator +
			BIN_DIR_NAME;
	private static final String JAVA_HOME_ENV_VAR = "JAVA_HOME";
	private static final String WIN_JSTACK_EXECUTABLE = "jstack.exe";
	private static final String UNIX_JSTACK_EXECUTABLE = "jstack";
	private static final int SUCCESSFUL_EXIT = 0;
	// IBM Java thread dump related
	private static final String IBM_DUMP_CLASS_NAME = "com.ibm.jvm.Dump";
	private static final String DUMP_METHOD_NAME = "javaDumpToFile";

	public static final String NAME = "threaddump";

	@Override
	public String getName() {
		return NAME;
	}

	public static final int NUM_DUMPS = 4;

	public static final long DUMP_WAIT_TIME_MS = 15 * 1000;
	// Real time in seconds of  DUMP_WAIT_TIME_MS to be used in log messages, for convenience
	private static final long DUMP_WAIT_TIME_SECONDS = TimeUnit.SECONDS.convert(DUMP_WAIT_TIME_MS, TimeUnit.MILLISECONDS);

	@Override
	public String getDescription() {
		return String.format("Generates %d thread dumps of a running UM server instance.", NUM_DUMPS);
	}

	@Override
	public void collect(RealmServerInstanceContext context, Archiver archiver) throws CollectorException {
		generateThreadCPUUsage(context, archiver);
		List<CollectorException> exceptions = new ArrayList<>();

		for (int i = 1; i <= NUM_DUMPS; i++) {
			if (i > 1) {
				context.getLogger().log(Level.INFO, "Waiting {0} seconds before next thread dump generation", DUMP_WAIT_TIME_SECONDS);
				try {
					Thread.sleep(DUMP_WAIT_TIME_MS);
				} catch (InterruptedException e) {
					exceptions.add(new CollectorException("Interrupted while waiting after thread dump generation for instance: " + context.getName(), e));
				}
			}

			String timeStamp = new SimpleDateFormat(TIMESTAMP_FORMAT).format(new Date());

			File threadDumpFile = new File(context.getGeneratedDir(), "threaddump_" + timeStamp + ".txt");
			if (threadDumpFile.exists() && !threadDumpFile.delete()) {
				exceptions.add(new CollectorException("Failed to delete existing thread dump file: " + threadDumpFile.getAbsolutePath()));
			}

			context.getLogger().log(Level.INFO, "Generating thread dump ({0} out of {1})", new Integer[] { i, NUM_DUMPS });

			// Generate thread dump and store it
			if (i == NUM_DUMPS) {
				try {
				    //On the last iteration  request thread dump programmatically
                    requestThreadDump(context, threadDumpFile);
                } catch (IOException e) {
					exceptions.add(new CollectorException("Failed to generate thread dump for instance: " + context.getName(), e));
				}
            }
            // Otherwise use the IBM dump API on IBM Java, or jstack
            else {
                // Check if we are using IBM jvm
                if (DiagnosticUtil.isIBMJava()){
                    generateThreadDumpIBM(threadDumpFile);
                }
                else {
                    File jstackExecutable = getJstackExecutable(context);
                    try {
                        try {
                            generateThreadDump(context, jstackExecutable, threadDumpFile, false);
                        } catch (CollectorException e) {
                            generateThreadDump(context, jstackExecutable, threadDumpFile, true);
                        }
                    } catch (IOException e) {
                        exceptions.add(new CollectorException("Failed to generate thread dump for instance: " + context.getName(), e));
                    }
                }
            }
			try {
				archiver.archive(threadDumpFile, context.getArchiveEntryName("generated"));
			} catch (IOException e) {
				exceptions.add(new CollectorException("Failed to archive file: " + threadDumpFile));
			}
		}
		if (!exceptions.isEmpty()) {
			logCollectorExceptionsAndThrowTheLastOne(exceptions, context);
		}
	}

	private void requestThreadDump(RealmServerInstanceContext context, File threadDumpFile) throws IOException {
		nRealmNode realm = context.getRealmNode();
		String threadDump = realm.requestThreadDump();
		if (threadDumpFile != null) {
			try (PrintWriter threadDumpWriter = new PrintWriter(threadDumpFile)) {
				threadDumpWriter.println(threadDump);
			}
		}
	}

	/**
	 * Runs jstack executable with given arguments to generate a thread dump of running UM server instance, and writes them
	 * to threadDumpFile.
	 *
	 * @param context           realm server instance context
	 * @param jstackExecutable  jstack executable file
	 * @param threadDumpFile    file to write thread dump to
	 * @param forceDumping      if <code>true</code> will try to generate thread dump by activating "force" (-F) option for jstack
	 * @throws CollectorException when executed process fails
	 * @throws IOException        when execution of process failed
	 */
	private void generateThreadDump(RealmServerInstanceContext context, File jstackExecutable, File threadDumpFile,
			boolean forceDumping) throws CollectorException, IOException {
		List<String> command = new ArrayList<>(4);
		command.add(jstackExecutable.getAbsolutePath());

		if (forceDumping) {
			command.add("-F");
		}

		command.add("-l");
		command.add(context.getPid());

		String commandString = String.join(" ", command);
		DiagnosticUtil.ProcessResult result = DiagnosticUtil.executeProcess(context.getLogger(), commandString,
				threadDumpFile.getParentFile());

		if (SUCCESSFUL_EXIT != result.getExitCode()) {
			throw new CollectorException(
					String.format("Exit code is '%d', the expected exit code is '%d'", result.getExitCode(), SUCCESSFUL_EXIT));
		}

		PrintWriter threadDumpWriter = new PrintWriter(threadDumpFile);
		try {
			threadDumpWriter.println(result.getOutput());
		} finally {
			threadDumpWriter.close();
		}
	}

	private void generateThreadCPUUsage(RealmServerInstanceContext context, Archiver archiver) throws CollectorException {
		String os = System.getProperty("os.name");
		if (os.equals("Linux")) {
			context.getLogger().log(Level.INFO, "Generating thread level cpu utilization");
			try {
				File logFile = new File(context.getGeneratedDir(), "threadcpuusage.txt");
				if (logFile.exists() && !logFile.delete()) {
					throw new CollectorException("Failed to delete existing thread CPU Usage file: " + logFile.getAbsolutePath());
				}
				// command - ps -Lp [pid] -o pid,lwp,pcpu
				String cmd = "ps -Lp " + context.getPid() + " -o pid,lwp,pcpu";
				DiagnosticUtil.ProcessResult result = DiagnosticUtil.executeProcess(context.getLogger(), cmd, logFile.getParentFile());

				if (SUCCESSFUL_EXIT != result.getExitCode()) {
					throw new CollectorException(
							String.format("Exit code is '%d', the expected exit code is '%d'", result.getExitCode(), SUCCESSFUL_EXIT));
				}

				PrintWriter threadLogWriter = new PrintWriter(logFile);
				try {
					threadLogWriter.println(result.getOutput());
				} finally {
					threadLogWriter.close();
				}
				try {
					archiver.archive(logFile, context.getArchiveEntryName("generated"));
				} catch (IOException e) {
					throw new CollectorException("Failed to archive file: " + logFile);
				}
			} catch (IOException e) {
				throw new CollectorException("Failed to calculate the CPU usage for instance: " + context.getName(), e);
			}
		}
	}

	private File getJstackExecutable(RealmServerInstanceContext context) throws CollectorException {
		// Default jstack executable is selected from Java bin directory in the installation:
		File installDir = context.getInstallDir();
		File javaBinDir = new File(installDir, SJP_JAVA_BIN_DIR);

		if (!javaBinDir.exists()) {
			// We try JAVA_HOME env variable in case Java is used from another location
			context.getLogger().log(Level.WARNING, "Java bin directory does not exist ({0}), trying {1} environment variable...",
					new String[] { javaBinDir.getAbsolutePath(), JAVA_HOME_ENV_VAR });

			String javaHomePath = System.getenv(JAVA_HOME_ENV_VAR);
			if (javaHomePath == null) {
				throw new CollectorException(
						String.format("Environment variable %s is not set, cannot identify Java home directory", JAVA_HOME_ENV_VAR));
			}

			javaBinDir = new File(javaHomePath, BIN_DIR_NAME);
			if (!javaBinDir.exists()) {
				throw new CollectorException(
						String.format("Java bin directory does not exist: %s, cannot proceed", javaBinDir.getAbsolutePath()));
			}
		}

		context.getLogger().finer("Identified Java bin directory: " + javaBinDir.getAbsolutePath());

		// Check if WINDOWS or UNIX specific executable name must be selected
		return new File(javaBinDir, DiagnosticUtil.isWindowsOS() ? WIN_JSTACK_EXECUTABLE : UNIX_JSTACK_EXECUTABLE);
	}

	private void generateThreadDumpIBM(File threadDumpFile) throws CollectorException{

        ClassLoader loader = this.getClass().getClassLoader();

        // class
        Class<?> ibmDumpClass;
        try {
            ibmDumpClass = loader.loadClass(IBM_DUMP_CLASS_NAME);
        }catch (ClassNotFoundException e){
            throw new CollectorException("Failed to load class : " + IBM_DUMP_CLASS_NAME, e);
        }

        // method
        Class<?>[] parameterTypes = new Class<?>[]{String.class};
        Method ibmDumpMethod;
        try {
            ibmDumpMethod = ibmDumpClass.getMethod(DUMP_METHOD_NAME, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new CollectorException("Failed to find method : " + DUMP_METHOD_NAME + " in " + IBM_DUMP_CLASS_NAME, e);
        }

        // call
        try {
            ibmDumpMethod.invoke(null, threadDumpFile.getAbsolutePath());
        } catch (IllegalAccessException e) {
            throw new CollectorException("Access to method : " + DUMP_METHOD_NAME + " not allowed", e);
        } catch (InvocationTargetException e) {
            throw new CollectorException("Error while invoking the method : " + DUMP_METHOD_NAME +
                    (e.getCause() != null ? ", reason : " + e.getCause().getMessage() : ""), e);
        }
    }

	/**
	 * Logs all exceptions in the list, except the last one, which is thrown.
	 * Does nothing if the list is empty.
	 *
	 * @param exceptions
	 *            the list of exceptions
	 * @param context
	 *            the current RealmServerInstanceContext
	 * @throws CollectorException
	 *             thrown if the list is not empty
	 */
	private void logCollectorExceptionsAndThrowTheLastOne(List<CollectorException> exceptions, RealmServerInstanceContext context)
			throws CollectorException {
		if (exceptions.isEmpty()) {
			return;
		} else if (exceptions.size() == 1) {
			throw exceptions.get(0);
		} else {
			for (int i = 0; i < exceptions.size() - 1; i++) {
				context.getLogger().log(Level.SEVERE, exceptions.get(i).getMessage(), exceptions.get(i));
			}
			throw exceptions.get(exceptions.size() - 1);
		}
	}
}
