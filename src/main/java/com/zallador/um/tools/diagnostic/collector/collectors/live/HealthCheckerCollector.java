/*
 * Runs the health checker tool against the realm and captures its printed report in
 * healthchecker.txt, then archives the file. The checker writes to System.out, so collect swaps
 * the process-wide standard output for a file stream during the run and restores it in a finally
 * block. Output printed by any other thread in that window also goes to the file.
 */
package com.zallador.um.tools.diagnostic.collector.collectors.live;

import com.zallador.um.tools.diagnostic.collector.Archiver;
import com.zallador.um.tools.diagnostic.collector.CollectorException;
import com.zallador.um.tools.diagnostic.collector.CollectorInfo;
import com.zallador.um.tools.diagnostic.collector.ExecutionMode;
import com.zallador.um.tools.diagnostic.collector.RealmServerInstanceContext;
import com.zallador.um.tools.diagnostic.collector.collectors.AbstractRealmServerInstanceCollector;
import com.zallador.um.tools.diagnostic.collector.util.DiagnosticUtil;
import com.zallador.um.tools.healthchecker.HealthChecker;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

@CollectorInfo(supportedModes = ExecutionMode.live)
public class HealthCheckerCollector extends AbstractRealmServerInstanceCollector {

  public String getName() {
    return "healthchecker";
  }

  public String getDescription() {
    return "Acquires health information from a running UM server instance using UM HealthChecker tool";
  }

  public void collect(RealmServerInstanceContext context, Archiver archiver) throws CollectorException {
    // The original stream is kept so the finally block can restore it even when the checker fails.
    PrintStream oldOut = System.out;
    File output = new File(context.getGeneratedDir(), "healthchecker.txt");
    PrintStream writer = null;
    try {
      writer = new PrintStream(output);
      // the health checker prints its report to System.out
      System.setOut(writer);

      // The checker's parameters: the realm name under rname, and mode ALL.
      Map paramsMap = new HashMap<>(3);
      paramsMap.put("rname", context.getRealmName());
      paramsMap.put("mode", com.zallador.um.tools.healthchecker.ExecutionMode.ALL.toString());

      HealthChecker checker = null;
      try{
        checker = new HealthChecker();
        checker.initialise(paramsMap, context.getLogger());
        checker.execute();
      } finally {
        // closeRealm runs even if initialise or execute throws, but only when the constructor
        // succeeded.
        if(checker != null){
          checker.closeRealm();
        }
      }
      
      // Flushing pushes buffered report text to the file before the stream is closed.
      System.out.flush();
    } catch (Exception e) {
      throw new CollectorException("Failed to generate health information for instance: " +context.getName(), e);
    } finally {
      DiagnosticUtil.closeQuietly(writer);
      // Restored after the close, so nothing else prints into the closed file stream.
      System.setOut(oldOut);
    }

    // Archiving sits outside the redirect: the file is closed and System.out is back before
    // archiving, and an archive failure gets its own message.
    try {
      archiver.archive(output, context.getArchiveEntryName("generated"));
    } catch (IOException e) {
      throw new CollectorException("Failed to archive health information for instance: " +context.getName(), e);
    }
  }
}
