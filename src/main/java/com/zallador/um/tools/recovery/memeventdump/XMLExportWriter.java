/*
 * Writes events to an XML file with StAX, in the layout that XMLImportReader reads back. Calls
 * must nest: startDocument opens the EventsDetails root, and optional export-details elements and
 * an Events element follow. Inside Events, writeEventElements writes one Event per bean, and each
 * start needs its matching end before endDocument and close. Every method shares the writer and
 * its buffered file stream, and close releases both.
 */
package com.zallador.um.tools.recovery.memeventdump;

import com.zallador.um.tools.recovery.memeventdump.jsonbeans.EventDictionaryBean;
import com.zallador.um.tools.recovery.memeventdump.xmlbeans.EventXMLBean;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XMLExportWriter {

  final XMLOutputFactory outputFactory;
  XMLStreamWriter writer;
  BufferedOutputStream out;

  public XMLExportWriter(String fileName) throws IOException, XMLStreamException {
    outputFactory = XMLOutputFactory.newFactory();
    // The file is created or truncated as soon as the writer is constructed, before any element is
    // written.
    out = new BufferedOutputStream(new FileOutputStream(fileName));
    writer =
        outputFactory.createXMLStreamWriter(out, "utf-8");
  }

  /**
   * Each bean becomes one Event element; call this between startEventsElement and
   * endEventsElement.
   */
  public void writeEventElements(List<EventXMLBean> events) throws XMLStreamException {
    for (EventXMLBean e : events)
      writeOneEventElement(e);
  }

  public void startDocument() throws XMLStreamException {
    writer.writeStartDocument("utf-8", "1.0");
    writer.writeStartElement("EventsDetails");

  }

  public void endDocument() throws XMLStreamException {
    writer.writeEndElement();
    writer.writeEndDocument();
  }

  public void startEventsElement() throws XMLStreamException {
    writer.writeStartElement("Events");

  }

  public void endEventsElement() throws XMLStreamException {
    writer.writeEndElement();

  }

  public void close() throws XMLStreamException {
    // The XMLStreamWriter is closed first. StAX writers do not close the stream they wrap, so the
    // buffered stream is closed separately, which flushes remaining bytes; its IOException is
    // rethrown as XMLStreamException to keep a single exception type.
    if (writer != null)
      writer.close();
    if (out != null) {
      try {
        out.close();
      } catch (IOException e) {
        throw new XMLStreamException(e);
      }
    }
  }

  public void startExportDetailsElement(String name) throws XMLStreamException {

    writer.writeStartElement(name);

  }

  public void endExportDetailsElement() throws XMLStreamException {
    writer.writeEndElement();

  }

  public void writeElement(String name, String value) throws XMLStreamException {
    writer.writeStartElement(name);
    // String.valueOf writes a null value as the text "null".
    writer.writeCharacters(String.valueOf(value));
    writer.writeEndElement();

  }

  private void writeOneEventElement(EventXMLBean event) throws XMLStreamException {
    writer.writeStartElement("Event");

    writer.writeStartElement("id");
    writer.writeCharacters(String.valueOf(event.getId()));
    writer.writeEndElement();

    writer.writeStartElement("size");
    writer.writeCharacters(String.valueOf(event.getSize()));
    writer.writeEndElement();

    writer.writeStartElement("chanID");
    writer.writeCharacters(String.valueOf(event.getChanID()));
    writer.writeEndElement();

    writer.writeStartElement("ttl");
    writer.writeCharacters(String.valueOf(event.getTtl()));
    writer.writeEndElement();
    
    // tag and eventData are left out when null, while the numeric and boolean fields are always
    // written.
    if (event.getTag() != null)
    {
	    writer.writeStartElement("tag");
	    writer.writeCharacters(String.valueOf(event.getTag()));
	    writer.writeEndElement();
    }
    
	if (event.getEventData() != null) {
		writer.writeStartElement("eventData");
		writer.writeCharacters(String.valueOf(event.getEventData()));
		writer.writeEndElement();
	}

    writer.writeStartElement("persistent");
    writer.writeCharacters(String.valueOf(event.getPersistent()));
    writer.writeEndElement();

    writer.writeStartElement("transient");
    writer.writeCharacters(String.valueOf(event.getTransient()));
    writer.writeEndElement();

    writeDicProp(event.getDictionaryProps(), "dictionaryProps");
    writeDicProp(event.getHeaderProps(), "headerProps");


    writer.writeEndElement();

  }

  /**
   * A null list writes nothing, and an empty list writes an empty wrapper element. Each entry
   * becomes an item with name, value and type children, with nulls written as "null".
   */
  private void writeDicProp(List<EventDictionaryBean> list, String tag) throws XMLStreamException {
    if (list != null) {
      writer.writeStartElement(tag);

      for (EventDictionaryBean e : list) {


        writer.writeStartElement("item");

        writer.writeStartElement("name");
        writer.writeCharacters(String.valueOf(e.getName()));
        writer.writeEndElement();

        writer.writeStartElement("value");
        writer.writeCharacters(String.valueOf(e.getValue()));
        writer.writeEndElement();

        writer.writeStartElement("type");
        String valueStr = String.valueOf(e.getType());

        writer.writeCharacters(String.valueOf(valueStr));
        writer.writeEndElement();
        writer.writeEndElement();
      }

      writer.writeEndElement();

    }
  }

}
