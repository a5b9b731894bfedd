package com.zallador.um.tools.diagnostic.collector.util;

import com.zalvavio.foundation.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Diagnostic utilities.
 */
public final class DiagnosticUtil {

  private DiagnosticUtil() {
    throw new AssertionError();
  }

  /**
   * Returns a {@link Set} of all realm server instance names found under the given
   * installation directory. This method searches for all sub-directories of the specified
   * installation directory. A directory is inferred to be an instance if it contains a
   * <code>bin/nserver</code> (or <code>bin/nserver.bat</code>) file in it.
   * 
   * @param root the root installation directory of the ZallaDor products
   * @return a set of all realm server instances (or instances of <em>other</em> products)
   *         found under the root installation directory
   * @throws IllegalArgumentException if <code>root</code> is null
   * @throws IOException if there is an I/O error
   */
  public static Set<String> getRealmServerInstanceNames(final File root)
      throws IllegalArgumentException, IOException {

    if (root == null) {
      throw new IllegalArgumentException("Root installation directory must not be null");
    }

    final File serverDir = new File(root, "UniversalMessaging" + File.separator + "server");
    if (!serverDir.exists()) {
      throw new IllegalArgumentException("Universal messaging server directory does not exist: "
          + serverDir.getAbsolutePath());
    }

    // search all sub directories of installDir/UniversalMessaging/server for potential
    // installations
    final File[] dirs = serverDir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        // ignore template, data and plugins
        return !name.equals("templates") && !name.equals("data") && !name.equals("plugins");
      }
    });

    if (dirs == null) {
      throw new IOException("Failed to read directory: " + serverDir.getAbsolutePath());
    }

    final Set<String> names = new HashSet<String>(dirs.length);
    final String pathToNserver =
        "bin" + File.separator + (isWindowsOS() ? "nserver.bat" : "nserver");
    for (File directory : dirs) {
      if (directory.isDirectory() && new File(directory, pathToNserver).exists()) {
        names.add(directory.getName());
      }
    }

    return names;
  }

  /**
   * Returns the Universal Messaging version identifier associated with this class.
   * 
   * @return the Universal Messaging version identifier associated with this class
   */
  public static String getRealmServerVersion() {
    return "10.15.0.2.526";
  }

  /**
   * Executes a process. This method blocks until the process terminates. The executing
   * process's working directory is set to the specified <code>workDir</code>.
   * 
   * @param logger to log information to
   * @param cmd the command to execute
   * @param workDir the working directory (may be <code>null</code>)
   * @return the process result containing the process output
   * @throws IOException if there is a problem executing the process
   */
  public static ProcessResult executeProcess(final Logger logger, final String cmd,
      final File workDir) throws IOException {

    final ByteArrayOutputStream stdOutBaos = new ByteArrayOutputStream();
    final ByteArrayOutputStream stdErrBaos = new ByteArrayOutputStream();

    logger.finer("Executing command: " + cmd);
    final Process p = Runtime.getRuntime().exec(cmd, null, workDir);

    // simply copying the process's output streams (into memory) to ensure that the output
    // streams are read in order to ensure the process terminates
    final Thread outThread = new Thread(new StreamCopyRunnable(
        new BufferedInputStream(p.getInputStream()), stdOutBaos));
    final Thread errThread = new Thread(new StreamCopyRunnable(
        new BufferedInputStream(p.getErrorStream()), stdErrBaos));
    outThread.start();
    errThread.start();

    int exitCode;
    try {
      exitCode = p.waitFor();
      outThread.join();
      errThread.join();
    } catch (InterruptedException e) {
      p.destroy();
      throw new IOException("Interrupted while waiting for process to exit", e);
    }

    final ProcessResult result =
        new ProcessResult(stdOutBaos.toString(), stdErrBaos.toString(), exitCode);

    if (!StringUtils.isEmpty(result.getOutput())) {
      logger.log(Level.FINER, "Output from ''{0}'' execution:\n{1}",
          new String[] {cmd, result.getOutput()});
    }
    if (!StringUtils.isEmpty(result.getErrorOutput())) {
      logger.log(Level.FINER, "Error output from ''{0}'' execution:\n{1}",
          new String[] {cmd, result.getErrorOutput()});
    }

    return result;
  }

  /**
   * Closes a {@link Closeable closeable} object ignoring any exceptions thrown.
   * 
   * @param object the object to close (may be null)
   */
  public static void closeQuietly(Closeable object) {
    try {
      if (object != null) {
        object.close();
      }
    } catch (IOException e) {
      // ignored...
    }
  }

  /**
   * Determines whether the OS is windows.
   * 
   * @return true if windows, false otherwise
   */
  public static boolean isWindowsOS() {
    final String os = System.getProperty("os.name");
    if (os != null && os.contains("Windows")) {
      return true;
    }
    return false;
  }

  /**
   * Determines whether the JRE is IBM's.
   * 
   * @return true if IBM Java, false otherwise
   */
  public static boolean isIBMJava() {
    final String vendor = System.getProperty("java.vendor");
    if (vendor != null && vendor.contains("IBM")) {
      return true;
    }
    return false;
  }

  public static File createTempDirectory(File tempDir, String prefix) throws IOException {

    final File file = File.createTempFile(prefix, null, tempDir);
    if (!file.delete()) {
      throw new IOException("Could not delete temp file: " + file.getAbsolutePath());
    }

    if (!file.mkdir()) {
      throw new IOException("Could not create temp directory: " + file.getAbsolutePath());
    }

    return file;
  }

  public static void delete(Logger logger, File fileOrDir) {

    if (fileOrDir == null) {
      throw new IllegalArgumentException("File or directory to delete must not be null");
    }
    if (fileOrDir.exists()) {
      if (fileOrDir.isDirectory()) {
        File[] children = fileOrDir.listFiles();
        if (children != null) {
          for (File f : children) {
            delete(logger, f);
          }
        }
      }
      if (!fileOrDir.delete()) {
        logger.warning("Failed to delete file: " + fileOrDir.getAbsolutePath());
      }
    }
  }

  public static String unquote(String str) {
    if (str == null) {
      throw new IllegalArgumentException("String must not be null");
    }

    if (str.startsWith("\"") && str.endsWith("\"") && str.length() >= 2) {
      return str.substring(1, str.length() - 1);
    } else {
      return str;
    }
  }

  private static class StreamCopyRunnable implements Runnable {

    private InputStream in;
    private OutputStream out;

    private StreamCopyRunnable(InputStream in, OutputStream out) {
      if (in == null) {
        throw new IllegalArgumentException("Input stream must not be null");
      }
      if (out == null) {
        throw new IllegalArgumentException("Output stream must not be null");
      }

      this.in = in;
      this.out = out;
    }

    @Override
    public void run() {
      try {
        copyStream(in, out);
      } catch (IOException e) {
        throw new RuntimeException("Failed to copy streams", e);
      }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
      if (in == null) {
        throw new NullPointerException();
      }
      if (out == null) {
        throw new NullPointerException();
      }

      byte[] bytes = new byte[BUFFER_SIZE_FOR_COPY];
      int n;
      while ((n = in.read(bytes)) != -1) {
        out.write(bytes, 0, n);
      }
    }
  }

  private static final int BUFFER_SIZE_FOR_COPY = 8192;

  /**
   * Encapsulates the result of executing an external process.
   */
  public static class ProcessResult {

    private String output;
    private String errorOutput;
    private int exitCode;

    public ProcessResult(String output, String errorOutput, int exitCode) {
      this.output = output;
      this.errorOutput = errorOutput;
      this.exitCode = exitCode;
    }

    /**
     * Returns the standard output of the executing process.
     * 
     * @return the standard output of the executing process
     */
    public String getOutput() {
      return output;
    }

    /**
     * Returns the standard error output of the executing process.
     * 
     * @return the standard error output of the executing process
     */
    public String getErrorOutput() {
      return errorOutput;
    }

    /**
     * Returns the exit code of the executed process.
     * 
     * @return the exit code of the executed process
     */
    public int getExitCode() {
      return exitCode;
    }
  }

}
