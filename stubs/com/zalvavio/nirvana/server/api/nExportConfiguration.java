// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server.api;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.ImportExportParametersBuilder;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zalvavio.nirvana.server.RealmServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

/**
 * Exports the configuration of a stopped realm from its data directory to a realm XML file: the
 * realm is brought up from that directory on a free loopback port for the time of the export
 * (refused while its own server holds the directory's lock) and exported as
 * nRealmNode.exportConfiguration does for a running one. The realm is named after the folder that
 * holds the data directory (the server instance's).
 */
public class nExportConfiguration
{
    private final String myOutputUrl;
    private final File myDataDir;

    /** outputFileUrl: a file: URL to write the XML to; dataDirPath: the stopped realm's data directory. */
    public nExportConfiguration(String outputFileUrl, String dataDirPath)
    {
        myOutputUrl = outputFileUrl;
        myDataDir = new File(dataDirPath).getAbsoluteFile();
    }

    /** Exports every part of the configuration (ImportExportParametersBuilder.enableAll). */
    public void exportAll() throws Exception
    {
        if (!myDataDir.isDirectory())
        {
            throw new IOException("No realm data directory " + myDataDir);
        }
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = free.getLocalPort();
        }
        File parent = myDataDir.getParentFile();
        try (RealmServer server = new RealmServer(port, myDataDir, parent == null ? null : parent.getName()))
        {
            server.start();
            nRealmNode realm = new nRealmNode(new nSessionAttributes("nsp://localhost:" + port));
            try
            {
                realm.waitForEntireNameSpace(10000);
                ImportExportParametersBuilder parameters = ImportExportParametersBuilder.createParametersBuilder();
                parameters.enableAll();
                NirvanaRealm configuration = realm.exportConfiguration(parameters);
                Marshaller marshaller = JAXBContext.newInstance(NirvanaRealm.class.getPackage().getName()).createMarshaller();
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
                marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
                try (OutputStream out = Files.newOutputStream(Paths.get(new URL(myOutputUrl).toURI())))
                {
                    marshaller.marshal(configuration, out);
                }
            }
            finally
            {
                realm.close();
            }
        }
    }
}
