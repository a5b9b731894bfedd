/*
 * Fetches three diagnostic reports from a live realm server over its admin session and writes each
 * under a banner to diagnostics.txt, which is then archived. All three requests finish before the
 * file is touched, so a failed request writes no new file. Client and I/O failures are wrapped in
 * a CollectorException that names the instance.
 */
package com.zallador.um.tools.diagnostic.collector.collectors.live;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.nAdmin.nAdminSession;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.diagnostic.collector.Archiver;
import com.zallador.um.tools.diagnostic.collector.CollectorException;
import com.zallador.um.tools.diagnostic.collector.CollectorInfo;
import com.zallador.um.tools.diagnostic.collector.ExecutionMode;
import com.zallador.um.tools.diagnostic.collector.RealmServerInstanceContext;
import com.zallador.um.tools.diagnostic.collector.collectors.AbstractRealmServerInstanceCollector;
import com.zallador.um.tools.diagnostic.collector.util.DiagnosticUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@CollectorInfo(supportedModes = ExecutionMode.live, enabledByDefault = false)
public class DiagnosticsCollector extends AbstractRealmServerInstanceCollector {

  public String getName() {
    return "diagnostics";
  }

  public String getDescription() {
    return "Collects diagnostics of a running UM server.";
  }

  public void collect(RealmServerInstanceContext context, Archiver archiver) throws CollectorException {
	SimpleDateFormat sdf = new SimpleDateFormat("[EE MMM dd HH:mm:ss z yyyy]",Locale.ENGLISH);
    try {
      nRealmNode realmNode = context.getRealmNode();
      // The session is cast to nAdminSession because diagnosticRequest is called on that type. The
      // three results come from separate requests on the same session and are written in channel,
      // cluster, thread order.
      String channelDiagnostic =((nAdminSession)realmNode.getSession()).diagnosticRequest(5);
      String clusterDiagnostic =((nAdminSession)realmNode.getSession()).diagnosticRequest(8);
      String threadDiagnostic =((nAdminSession)realmNode.getSession()).diagnosticRequest(7);
      File output = new File(context.getGeneratedDir(), "diagnostics.txt");
      // A previous diagnostics.txt must be deleted first; if deletion fails, the run stops before
      // anything is written.
      if (output.exists() && !output.delete()) {
        throw new CollectorException("Failed to delete existing diagnostics file: " + output.getAbsolutePath());
      }

      FileWriter writer = null;
      try {
        writer = new FileWriter(output);
        // The English-locale timestamp records when the file was written, after all three requests
        // have returned.
        writer.write("Diagnostics Collector initiated at "+sdf.format(new Date())+"\n\n");
	    writer.write("******************************\n");
	    writer.write("      Channel Diagnostic\n");
	    writer.write("******************************\n");
        // The channel and thread texts are written exactly as returned, while the cluster text
        // gets two trailing newlines before the next banner.
        writer.write(channelDiagnostic);
        writer.write("******************************\n");
        writer.write("      Cluster Diagnostic\n");
        writer.write("******************************\n");
        writer.write(clusterDiagnostic+"\n\n");
        writer.write("******************************\n");
        writer.write("       Thread Diagnostic\n");
        writer.write("******************************\n");
        writer.write(threadDiagnostic);
      } finally {
        DiagnosticUtil.closeQuietly(writer);
      }

      // The file is archived only after the finally block has closed the writer, so the archived
      // copy is complete.
      archiver.archive(output, context.getArchiveEntryName("generated"));
    } catch (IOException e) {
      // Both I/O and client failures produce the same message, with the original exception kept as
      // the cause.
      throw new CollectorException("Failed to generate diagnostics for instance: " +context.getName(), e);
    } catch (nBaseClientException e) {
      throw new CollectorException("Failed to generate diagnostics for instance: " +context.getName(), e);
	}
  }
}
