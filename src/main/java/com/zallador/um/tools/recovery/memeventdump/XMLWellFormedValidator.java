/*
 * Checks that a file parses as XML by running a StAX stream reader over every event without
 * building anything, then logs the outcome and returns true or false. DTD and external entity
 * support are off on the shared static factory.
 */
package com.zallador.um.tools.recovery.memeventdump;

import com.zallador.um.tools.diagnostic.collector.util.DiagnosticUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XMLWellFormedValidator {

  static final XMLInputFactory factory = XMLInputFactory.newInstance();
  static XMLStreamReader reader;

  static {
    // Do not resolve DTDs or external entities from the validated file
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
  }

  public static boolean validate(String fileName, Logger l) throws XMLStreamException {


    FileInputStream in = null;
    try {
      in = new FileInputStream(fileName);
      reader = factory.createXMLStreamReader(
          new BufferedInputStream(in));

      // Reading to the end is the whole check; the first parse error throws and is handled below.
      while (reader.hasNext())
        reader.next();

    } catch (javax.xml.stream.XMLStreamException | FileNotFoundException e) {

      if (reader != null)
        reader.close();


      l.severe(String.format("XML File is not valid/well-formed/ or cannot be found [%s].", e.getMessage()));
      
      if(e.getMessage().contains("invalid XML character"))
          l.severe("XML file can contain illegal XML 1.0 character (e.g. backspace (0x08)), please try export and import using JSON.");

      // A missing file and a malformed document both give false; unchecked exceptions propagate.
      return false;

    } finally {
      // The file stream is closed on both paths, while the reader is closed in the catch or just
      // before returning true.
      DiagnosticUtil.closeQuietly(in);
    }

    l.info("XML document is well-formed.");
    reader.close();

    return true;

  }

}
