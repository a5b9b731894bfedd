// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import java.io.File;
import java.io.FileNotFoundException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.UnmarshalException;

import org.xml.sax.SAXParseException;

/**
 * Reads a realm's configuration XML (as ExportRealmXML and DumpACL write it).
 */
public class NirvanaRealmParser
{
    /**
     * @throws FileNotFoundException when there is no such file
     * @throws SAXParseException when the file is not well-formed XML
     */
    public static NirvanaRealm getNirvanaRealm(String path) throws Exception
    {
        File file = new File(path);
        if (!file.isFile())
        {
            throw new FileNotFoundException(path);
        }
        Object value;
        try
        {
            value = JAXBContext.newInstance(NirvanaRealm.class.getPackage().getName()).createUnmarshaller().unmarshal(file);
        }
        catch (UnmarshalException e)
        {
            if (e.getLinkedException() instanceof SAXParseException)
            {
                throw (SAXParseException) e.getLinkedException();
            }
            throw e;
        }
        if (!(value instanceof NirvanaRealm))
        {
            throw new IllegalArgumentException(path + " is not realm XML");
        }
        return (NirvanaRealm) value;
    }
}
