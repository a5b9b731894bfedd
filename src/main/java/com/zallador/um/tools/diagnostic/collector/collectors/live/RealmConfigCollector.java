/*
 * Exports the configuration of a running realm and stores it in the archive as formatted UTF-8
 * XML. `collect` gets the realm node from the context and exports its configuration with a builder
 * on which `enableAll` was called. It marshals the result with JAXB into RealmConfig.xml under the
 * generated directory, then archives that file. Any exception on this path is wrapped in one
 * CollectorException naming the instance.
 */
package com.zallador.um.tools.diagnostic.collector.collectors.live;

import com.zalvavio.nirvana.nAdminAPI.ImportExportParametersBuilder;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zallador.um.tools.diagnostic.collector.Archiver;
import com.zallador.um.tools.diagnostic.collector.CollectorException;
import com.zallador.um.tools.diagnostic.collector.CollectorInfo;
import com.zallador.um.tools.diagnostic.collector.ExecutionMode;
import com.zallador.um.tools.diagnostic.collector.RealmServerInstanceContext;
import com.zallador.um.tools.diagnostic.collector.collectors.AbstractRealmServerInstanceCollector;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

/**
 * This collector acquires realm configuration from running UM instance.
 */
@CollectorInfo(supportedModes = {ExecutionMode.live})
public class RealmConfigCollector extends AbstractRealmServerInstanceCollector {

	@Override
	public String getName() {
		return "realmconfig";
	}

	@Override
	public String getDescription() {
		return "Exports realm configuration from a running UM server instance.";
	}

	@Override
	public void collect(RealmServerInstanceContext context, Archiver archiver) throws CollectorException {
		try {
			nRealmNode realm = context.getRealmNode();

			ImportExportParametersBuilder exportBuilder = ImportExportParametersBuilder.createParametersBuilder();
			exportBuilder.enableAll();

			NirvanaRealm nirvanaRealm = realm.exportConfiguration(exportBuilder);
			// The context is built from a package name, so JAXB resolves the bound classes of that
			// XML package rather than a single class.
			JAXBContext jaxbContext = JAXBContext.newInstance("com.zalvavio.nirvana.nAdminAPI.xml");
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			jaxbMarshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");

			File outputConfigFile = new File(context.getGeneratedDir(), "RealmConfig.xml");
			// A file left from an earlier run is removed first, and the collector stops if it
			// cannot be deleted.
			if (outputConfigFile.exists() && !outputConfigFile.delete()) {
				throw new CollectorException("Failed to delete existing realm config file: " + outputConfigFile.getAbsolutePath());
			}
			// Marshalling writes straight to the file, so the file must be complete before it is
			// archived on the next line.
			jaxbMarshaller.marshal(nirvanaRealm, outputConfigFile);

			archiver.archive(outputConfigFile, context.getArchiveEntryName("generated"));
		} catch (Exception e) {
			throw new CollectorException("Failed to export realm configuration for instance: " + context.getName(), e);
		}
	}
}
