/*
 * Streams an exported XML file back into beans with a StAX event reader, with DTD and external
 * entity support switched off. Callers read the header once with readExportDetails and then call
 * readEvent repeatedly. Both methods consume from the same shared reader, so each call picks up
 * where the last one stopped. Elements are matched by local name only and unknown ones are
 * skipped; each simple value element is read by taking the single event after its start tag as
 * text.
 */
package com.zallador.um.tools.recovery.memeventdump;

import com.zallador.um.tools.recovery.memeventdump.jsonbeans.EventDictionaryBean;
import com.zallador.um.tools.recovery.memeventdump.xmlbeans.EventXMLBean;
import com.zallador.um.tools.recovery.memeventdump.xmlbeans.ExportDetails;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class XMLImportReader {

  final XMLInputFactory xmlInputFactory;
  XMLEventReader reader;
  FileInputStream in;

  public XMLImportReader(String fileName) throws FileNotFoundException, XMLStreamException {
    xmlInputFactory = XMLInputFactory.newInstance();
    // Do not resolve DTDs or external entities from the imported file
    xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    in = new FileInputStream(fileName);
    // in is kept separately so that close can release the file after the reader.
    reader = xmlInputFactory.createXMLEventReader(new BufferedInputStream(in));
  }

  public void close() throws XMLStreamException, IOException {
    reader.close();
    in.close();
  }

  public XMLEventReader getReader() {
    return reader;
  }

  public ExportDetails readExportDetails() throws XMLStreamException {

    ExportDetails export = null;
    // Scans until the ExportDetails end tag. ToolVersion and Descriptor are stored only once the
    // ExportDetails start has been seen, and the method returns null if that start never appears
    // before input ends.
    while (reader.hasNext()) {
      XMLEvent xmlEvent = reader.nextEvent();
      if (xmlEvent.isStartElement()) {
        StartElement startElement = xmlEvent.asStartElement();

        switch (startElement.getName().getLocalPart()) {

          case "ExportDetails":
            export = new ExportDetails();
            break;
          case "ToolVersion":
            // Expects character data directly after the start tag, as the exporter writes it.
            xmlEvent = reader.nextEvent();
            if (export != null)
              export.setToolVersion(xmlEvent.asCharacters().getData());
            break;
          case "Descriptor":
            String descriptor = reader.getElementText();
            if (export != null)
              export.setDescriptor(descriptor);
            break;
        }
      }

      if (xmlEvent.isEndElement()) {
        EndElement endElement = xmlEvent.asEndElement();

        if (endElement.getName().getLocalPart().equals("ExportDetails"))
        {
          // One extra event after the end tag is consumed before returning, so the next readEvent
          // starts past it.
          xmlEvent = reader.nextEvent();
          break;
        }
      }

    }
    return export;
  }

  public EventXMLBean readEvent() throws XMLStreamException {
    EventXMLBean event = null;


    String valueString = null;
    // Returns as soon as an Event end tag is seen, and fields are set only after an Event start
    // tag. When no further Event element exists, the loop runs to the end of input and returns
    // null, which lets callers stop on null.
    while (reader.hasNext()) {
      XMLEvent xmlEvent = reader.nextEvent();
      if (xmlEvent.isStartElement()) {
        StartElement startElement = xmlEvent.asStartElement();

        switch (startElement.getName().getLocalPart()) {

          case "Event":
            event = new EventXMLBean();
            break;
          // id, chanID and ttl are parsed with Long.valueOf and size with Integer.valueOf, so
          // non-numeric text throws NumberFormatException.
          case "id":
            xmlEvent = reader.nextEvent();
            if (event != null)
              event.setId(Long.valueOf(xmlEvent.asCharacters().getData()));
            break;

          case "size":
            xmlEvent = reader.nextEvent();
            if (event != null)
              event.setSize(Integer.valueOf(xmlEvent.asCharacters().getData()));
            break;
          case "chanID":
            xmlEvent = reader.nextEvent();
            if (event != null)
              event.setChanID(Long.valueOf(xmlEvent.asCharacters().getData()));
            break;

          case "ttl":
            xmlEvent = reader.nextEvent();
            if (event != null)
              event.setTtl(Long.valueOf(xmlEvent.asCharacters().getData()));
            break;

          case "tag":
            // getElementText reads up to the matching end tag. Empty text or the literal "null"
            // leaves the bean's tag unset.
            String tag = reader.getElementText();
            if (tag != null && !tag.isEmpty() && !tag.equals("null") && event != null)
              event.setTag(tag);
            break;

          case "eventData":
            valueString = reader.getElementText();
            if (event != null)
              event.setEventData(valueString);
            break;

          case "persistent":
            xmlEvent = reader.nextEvent();
            // Boolean.valueOf yields false for any text other than "true", ignoring case.
            if (event != null)
              event.setPersistent(Boolean.valueOf(xmlEvent.asCharacters().getData()));
            break;

          case "transient":
            xmlEvent = reader.nextEvent();
            if (event != null)
              event.setTransient(Boolean.valueOf(xmlEvent.asCharacters().getData()));
            break;

          case "dictionaryProps":

            // readProperties consumes up to and including the closing dictionaryProps tag; an
            // empty result leaves the bean's list unset.
            List<EventDictionaryBean> dictionaryProps = readProperties(reader, "dictionaryProps");
            if (dictionaryProps.size() > 0 && event != null)
              event.setDictionaryProps(dictionaryProps);

            break;


          case "headerProps":
            List<EventDictionaryBean> list = readProperties(reader, "headerProps");
            if (list.size() > 0 && event != null)
              event.setHeaderProps(list);
            break;


          default:
            break;
        }
      }

      if (xmlEvent.isEndElement()) {
        EndElement endElement = xmlEvent.asEndElement();

        if (endElement.getName().getLocalPart().equals("Event"))
          return event;
      }

    }
    return event;
  }



  /**
   * Collects one bean per item element until the end tag named lastTag. name and value are read
   * with getElementText, so they may be empty, while type takes the next event as text. Example:
   * two item elements give a two-entry list in file order.
   */
  private List<EventDictionaryBean> readProperties(XMLEventReader reader, String lastTag) throws XMLStreamException {
    List<EventDictionaryBean> list = new ArrayList<>();
    EventDictionaryBean event = null;
    while (reader.hasNext()) {
      XMLEvent xmlEvent = reader.nextEvent();
      if (xmlEvent.isStartElement()) {
        StartElement startElement = xmlEvent.asStartElement();

        switch (startElement.getName().getLocalPart()) {
          case "item":
            event = new EventDictionaryBean();
            break;
          case "name":
            String name = reader.getElementText();
            if (event != null)
              event.setName(name);
            break;
          case "value":
            String value = reader.getElementText();
            if (event != null)
              event.setValue(value);
            break;
          case "type":
            xmlEvent = reader.nextEvent();
            if (event != null)
              event.setType(String.valueOf(xmlEvent.asCharacters().getData()));
            break;

        }
      }
      if (xmlEvent.isEndElement()) {
        EndElement endElement = xmlEvent.asEndElement();

        if (endElement.getName().getLocalPart().equals("item")) {

          list.add(event);

        }
      }

      if (xmlEvent.isEndElement()) {
        EndElement endElement = xmlEvent.asEndElement();

        if (endElement.getName().getLocalPart().equals(lastTag))
          return list;
      }

    }

    return list;

  }


}
