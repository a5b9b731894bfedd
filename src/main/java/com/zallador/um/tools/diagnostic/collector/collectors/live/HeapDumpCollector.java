package com.zallador.um.tools.diagnostic.collector.collectors.live;

import com.zalvavio.foundation.utils.StringUtils;
import com.zallador.um.tools.diagnostic.collector.Archiver;
import com.zallador.um.tools.diagnostic.collector.CollectorException;
import com.zallador.um.tools.diagnostic.collector.CollectorInfo;
import com.zallador.um.tools.diagnostic.collector.ExecutionMode;
import com.zallador.um.tools.diagnostic.collector.RealmServerInstanceContext;
import com.zallador.um.tools.diagnostic.collector.collectors.AbstractRealmServerInstanceCollector;
import com.zallador.um.tools.diagnostic.collector.util.DiagnosticUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * This collector dumps a live heap dump from a running Universal Messaging server instance.
 */
@CollectorInfo(supportedModes = { ExecutionMode.live }, enabledByDefault = false)
public class HeapDumpCollector extends AbstractRealmServerInstanceCollector {

	private static final String JVM_DIR_NAME = "jvm";
	private static final String BIN_DIR_NAME = "bin";
	private static final String SJP_JAVA_BIN_DIR = JVM_DIR_NAME + File.separator + JVM_DIR_NAME + File.separator +
			BIN_DIR_NAME;
	private static final String JAVA_HOME_ENV_VAR = "JAVA_HOME";
	private static final String WIN_JMAP_EXECUTABLE = "jmap.exe";
	private static final String UNIX_JMAP_EXECUTABLE = "jmap";

	@Override
	public String getName() {
		return "heapdump";
	}

	@Override
	public String getDescription() {
		return "Acquires heap dump from a running UM server instance using Oracle's jmap tool.";
	}

	@Override
	public int getRank() {
		return 1;
	}

	/**
	 * Acquires a heap dump of the running instance using the jmap tool and stores it in the archive.
	 *
	 * @param context realm server context
	 * @param archiver archiver where to store the dump
	 * @throws CollectorException when heap dump cannot be dumped
	 */
	@Override
	public void collect(RealmServerInstanceContext context, Archiver archiver) throws CollectorException {
		assertRunning(context);

		File dumpFile = new File(context.getGeneratedDir(), "heapdump.hprof");

		if (dumpFile.exists() && !dumpFile.delete()) {
			throw new CollectorException("Failed to delete existing heap dump file: " + dumpFile.getAbsolutePath());
		}

		File dumpFileParent = dumpFile.getParentFile();
		if (!dumpFileParent.exists()) {
			throw new CollectorException("Directory to store heap dump does not exist: " + dumpFileParent.getAbsolutePath());
		}

		File jmapExecutable = getJmapExecutable(context);
		if (!jmapExecutable.exists()) {
			throw new CollectorException("Cannot generate heap dump for instance '" + context.getName() +
				"'. Jmap executable not found: " + jmapExecutable.getAbsolutePath());
		}

		try {
			// First try to generate heap dump without forcing
			try {
				dumpHeap(context, jmapExecutable, dumpFile, false);
			} catch (CollectorException e) {
				// Retry with the force option
				dumpHeap(context, jmapExecutable, dumpFile, true);
			}
		} catch (IOException e) {
			throw new CollectorException("Failed to generate heap dump for instance: " + context.getName(), e);
		}

		try {
			archiver.archive(dumpFile, context.getArchiveEntryName("generated"));
		} catch (IOException e) {
			throw new CollectorException("Failed to archive file: " + dumpFile);
		}
	}

	/**
	 * Runs jmap executable with given arguments to dump heap from running UM server instance and writes heap dump to
	 * dumpFile.
	 *
	 * @param context realm server instance context
	 * @param jmapExecutable jmap executable file
	 * @param dumpFile file to write dump to
	 * @param forceDumping if <code>true</code> will try to dump heap by activating "force" (-F) option for jmap
	 * @throws IOException when execution of process failed
	 * @throws CollectorException when executed process fails
	 */
	private void dumpHeap(RealmServerInstanceContext context, File jmapExecutable, File dumpFile,
						  boolean forceDumping) throws IOException, CollectorException {
		List<String> command = new ArrayList<>(4);
		command.add(jmapExecutable.getAbsolutePath());
		if (forceDumping) {
			command.add("-F");
		}
		// Format "b" means binary
		command.add("-dump:format=b,file=" + dumpFile.getName());
		command.add(context.getPid());

		String commandString = String.join(" ", command);
		DiagnosticUtil.ProcessResult result = DiagnosticUtil.executeProcess(context.getLogger(), commandString,
				dumpFile.getParentFile());

		if (result.getExitCode() != 0 || !dumpFile.exists()) {
			String message = String.format("Heap dump generation failed (using command: %s)", commandString);
			if (!StringUtils.isEmpty(result.getOutput())) {
				message += "\nOutput from jmap execution: \n" + result.getOutput();
			}
			if (!StringUtils.isEmpty(result.getErrorOutput())) {
				message += "\nError output from jmap execution: \n" + result.getErrorOutput();
			}

			throw new CollectorException(message);
		}
	}

	private File getJmapExecutable(RealmServerInstanceContext context) throws CollectorException {
		File installDir = context.getInstallDir();
		File javaBinDir = new File(installDir, SJP_JAVA_BIN_DIR);

		if (!javaBinDir.exists()) {
			context.getLogger().log(Level.WARNING, "Java bin directory does not exist ({0}), trying {1} environment variable...",
					new String[] {javaBinDir.getAbsolutePath(), JAVA_HOME_ENV_VAR});

			String javaHomePath = System.getenv(JAVA_HOME_ENV_VAR);
			if (javaHomePath == null) {
				throw new CollectorException(
						String.format("Environment variable %s is not set, cannot identify Java home directory",
								JAVA_HOME_ENV_VAR));
			}

			javaBinDir = new File(javaHomePath, "bin");
			if (!javaBinDir.exists()) {
				throw new CollectorException(String.format("Java bin directory does not exist: %s, cannot proceed",
						javaBinDir.getAbsolutePath()));
			}
		}

		context.getLogger().finer("Identified Java bin directory: " + javaBinDir.getAbsolutePath());

		// Check if WINDOWS or UNIX specific executable name must be selected
		return new File(javaBinDir, DiagnosticUtil.isWindowsOS() ? WIN_JMAP_EXECUTABLE : UNIX_JMAP_EXECUTABLE);
	}

	private void assertRunning(RealmServerInstanceContext context) throws CollectorException {
		if(!context.isRunning()) {
			throw new CollectorException(String.format("Cannot acquire heap dump: UM instance %s is not running",
					context.getName()));
		}
		if (context.getPid() == null) {
			// Additional check, just in case, this should not really happen
			throw new CollectorException(String.format("Cannot acquire heap dump: UM instance %s PID is not set",
					context.getName()));
		}
	}
}
