/*
 * Requests the environment report over the admin session of a live realm server. It writes the
 * report after a timestamp header to envinfo.txt and archives the file. The report is fetched
 * before the output file is deleted or created, so a failed request leaves any earlier file
 * untouched.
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

@CollectorInfo(supportedModes = ExecutionMode.live)
public class EnvironmentInfoCollector extends AbstractRealmServerInstanceCollector {

  public String getName() {
    return "env";
  }

  public String getDescription() {
    return "Collects environment information from a running UM server.";
  }

  public void collect(RealmServerInstanceContext context, Archiver archiver) throws CollectorException {
	SimpleDateFormat sdf = new SimpleDateFormat("[EE MMM dd HH:mm:ss z yyyy]",Locale.ENGLISH);
    try {
      nRealmNode realmNode = context.getRealmNode();
      // The session is cast to nAdminSession because diagnosticRequest is called on that type.
      String envInfo =((nAdminSession)realmNode.getSession()).diagnosticRequest(6);
      File output = new File(context.getGeneratedDir(), "envinfo.txt");
      // A previous envinfo.txt must be deleted first; if deletion fails, the run stops with a
      // CollectorException.
      if (output.exists() && !output.delete()) {
        throw new CollectorException("Failed to delete existing environment info file: " + output.getAbsolutePath());
      }

      FileWriter writer = null;
      try {
        writer = new FileWriter(output);
        writer.write("Environment Information Collector initiated at "+sdf.format(new Date())+"\n\n");
        // The report text is written exactly as returned, after the blank line that follows the
        // header.
        writer.write(envInfo);
      } finally {
        DiagnosticUtil.closeQuietly(writer);
      }

      // The file is archived only after the finally block has closed the writer.
      archiver.archive(output, context.getArchiveEntryName("generated"));
    } catch (IOException e) {
      // I/O and client failures are wrapped alike, with the instance name and the original cause.
      throw new CollectorException("Failed to generate thread dump for instance: " +context.getName(), e);
    } catch (nBaseClientException e) {
      throw new CollectorException("Failed to generate thread dump for instance: " +context.getName(), e);
	}
  }
}
