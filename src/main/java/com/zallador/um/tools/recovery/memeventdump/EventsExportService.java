/*
 * Turns stored published events into bean objects that the XML and JSON export writers serialize.
 * Both public builders loop over the events and share initializeBaseEventBean, which copies id,
 * size, TTL, channel id, flags, tag, type, header attributes and dictionary entries into the bean.
 * addValue turns each header or dictionary value into a name/type/value entry. The XML path
 * escapes text for XML and stores event data as Base64. The JSON path leaves text unescaped and,
 * through convertEventData, renders protobuf payloads as JSON once setProtobufCache has supplied a
 * cache; until then every JSON payload is Base64.
 */
package com.zallador.um.tools.recovery.memeventdump;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.util.JsonFormat;
import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fProtobufCache;
import com.zalvavio.foundation.utils.StringEscapeUtils;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.base.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nEventAttributes;
import com.zallador.um.tools.recovery.memeventdump.jsonbeans.BaseEventBean;
import com.zallador.um.tools.recovery.memeventdump.jsonbeans.EventDataType;
import com.zallador.um.tools.recovery.memeventdump.jsonbeans.EventDictionaryBean;
import com.zallador.um.tools.recovery.memeventdump.jsonbeans.EventJsonBean;
import com.zallador.um.tools.recovery.memeventdump.xmlbeans.EventXMLBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;

/**
 * 
 * EventsExportService class - it is used by export tool and provides 
 * methods for initializing XML and JSON bean objects from storage events during the export procedure.
 *
 */
public class EventsExportService {

    /**
     * Descriptor lookup used by convertEventData; it stays null until setProtobufCache is called,
     * and while it is null every JSON payload falls back to Base64.
     */
    private fProtobufCache pbCache;
    Logger logger;

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setProtobufCache(fProtobufCache pbCache) {
        this.pbCache = pbCache;
    }

    /**
     * Returns list of EventXMLBean objects, which will serve as base for XML events preparations. EventXMLBean objects provide appropriate structure for XML
     * generation with StAX.
     * @param pubEvents - collection of events originated from store.
     * @param dumpData - flag for determining if export of event data should be done.
     * @return List<EventXMLBean>
     * @throws nIllegalArgumentException 
     */
    public List<EventXMLBean> initializeXMLEventsBean(List<StoragePublished> pubEvents, boolean dumpData) throws nIllegalArgumentException {
        List<EventXMLBean> eventXMLBeans = new ArrayList<EventXMLBean>();
        for (StoragePublished event : pubEvents) {
            nPublished pubEvent = event.getPubEvent();
            EventXMLBean eventXMLBean = new EventXMLBean();
            // escapeChars is true because this bean's text ends up in XML, so the tag and every
            // non-binary property value are XML-escaped.
            initializeBaseEventBean(pubEvent, eventXMLBean, true);
            if (dumpData) {
                byte[] data = pubEvent.getData();
                // The payload is always Base64 here, unlike the JSON path, which may render
                // protobuf payloads as JSON.
                String encodedData = Base64.getEncoder().encodeToString(data);
                eventXMLBean.setEventData(encodedData);
            }
            eventXMLBeans.add(eventXMLBean);
        }
        return eventXMLBeans;
    }

    /**
     * Fills the fields shared by XML and JSON beans from one published event. Tag, header and
     * dictionary are optional: when one is null its setter is never called, so the bean keeps its
     * default instead of receiving an empty value or list. escapeChars selects XML escaping for
     * the tag and for non-binary property values.
     */
    private void initializeBaseEventBean(nPublished pubEvent, BaseEventBean baseEventBean, boolean escapeChars) {
        // id
        baseEventBean.setId(pubEvent.getKey());
        // size
        baseEventBean.setSize(pubEvent.getSize());
        // TTL
        baseEventBean.setTtl(pubEvent.getTTL());
        // Channel ID
        baseEventBean.setChanID(pubEvent.getChannelAttributesId());
        // Persistent Boolean
        baseEventBean.setPersistent(pubEvent.isPersistant());
        // Transient Boolean
        baseEventBean.setTransient(pubEvent.isTransient());
        // Tag
        byte[] tagByteArray = pubEvent.getTag();
        if (tagByteArray != null) {
            // The tag bytes are decoded with the platform default charset.
            String tag = new String(tagByteArray);
            if (escapeChars) {
                baseEventBean.setTag(StringEscapeUtils.escapeXml(tag));
            } else {
                baseEventBean.setTag(tag);
            }
        }
        // Raw Type
        baseEventBean.setType(pubEvent.getType());
        // Headers
        nHeader header = pubEvent.getHeader();
        if (header != null) {
            @SuppressWarnings("resource")
            ExportEventAttributes eventAttr = new ExportEventAttributes(header);
            @SuppressWarnings("unchecked")
            Enumeration<String> attrNames = eventAttr.getAttributeNamesEnumeration();

            // Entries keep the enumeration order, and attributes whose value is null are dropped
            // by addValue.
            List<EventDictionaryBean> header_props = new ArrayList<EventDictionaryBean>();
            while (attrNames.hasMoreElements()) {
                String attributeName = attrNames.nextElement().toString();
                Object attribute = eventAttr.getAttribute(attributeName);
                addValue(attribute, attributeName, header_props, escapeChars);
            }
            baseEventBean.setHeaderProps(header_props);
        }

        // Dictionary
        fEventDictionary dict = pubEvent.getDictionary();
        if (dict != null) {
            List<EventDictionaryBean> dict_props = new ArrayList<EventDictionaryBean>();
            @SuppressWarnings("unchecked")
            Enumeration<String> dictKeys = dict.getKeysAsStrings();
            while (dictKeys.hasMoreElements()) {
                String key = dictKeys.nextElement();
                // A key whose value is null yields no entry, so dict_props can be shorter than the
                // number of keys.
                Object dictValue = dict.get(key);
                addValue(dictValue, key, dict_props, escapeChars);
            }
            baseEventBean.setDictionaryProps(dict_props);
        }
    }

    /* 
     * Returns list of EventJsonBean objects, which will serve as base for Json events preparations. EventJsonBean objects provide appropriate structure for Json
     * generation using GSON.
     * 
     */
    public List<EventJsonBean> initializeEventsJsonBean(List<StoragePublished> pubEvents, boolean dumpData) throws IOException,
            nIllegalArgumentException {
        List<EventJsonBean> eventBeans = new ArrayList<EventJsonBean>();
        for (StoragePublished event : pubEvents) {
            nPublished pubEvent = event.getPubEvent();
            EventJsonBean eventJsonBean = new EventJsonBean();
            
            // escapeChars is false because Gson escapes strings itself when writing JSON; XML
            // escaping here would appear as literal entities in the output.
            initializeBaseEventBean(pubEvent, eventJsonBean, false);
            
            
            if (dumpData) {
                eventJsonBean.setEventData(convertEventData(pubEvent));
                // convertEventData produces an encodedData member in its Base64 fallback, so the
                // presence of that member selects the Base64 format label; otherwise the object
                // holds the protobuf JSON rendering.
                if (eventJsonBean.getEventData().has("encodedData")) {
                    eventJsonBean.setEventDataFormat(EventDataType.Base64.toString());
                } else {
                    eventJsonBean.setEventDataFormat(EventDataType.GoogleProtobufJson.toString());
                }
            }
           
            
            eventBeans.add(eventJsonBean);
        }
        return eventBeans;
    }

    /**
     * Appends one name/type/value entry for a property value and does nothing for null. The type
     * is the value's simple class name, e.g. String, Integer or byte[]. Byte arrays are
     * Base64-encoded and never escaped, since Base64 text has no XML special characters. Other
     * values use toString, XML-escaped when escapeChars is true.
     */
    private void addValue(Object value, String key, List<EventDictionaryBean> dict_props, boolean escapeChars) {
        if (value != null) {
            EventDictionaryBean dictionaryBean = new EventDictionaryBean();
            dictionaryBean.setName(key);
            dictionaryBean.setType(value.getClass().getSimpleName());

            if (value instanceof byte[]) {
                dictionaryBean.setValue(Base64.getEncoder().encodeToString((byte[]) value));
            } else if (escapeChars) {
                dictionaryBean.setValue(StringEscapeUtils.escapeXml(value.toString()));
            } else {
                dictionaryBean.setValue(value.toString());
            }
            dict_props.add(dictionaryBean);
        }
    }

 
    /**
     * Returns the event payload as a JSON object. With no protobuf cache, no header, or a header
     * that is not a protobuf message, the bytes become an object with one encodedData member; e.g.
     * the bytes of "hi" give {"encodedData":"aGk="}. Otherwise the descriptor named by the header
     * type is looked up, the bytes are parsed into a DynamicMessage and printed with protobuf
     * JsonFormat.
     */
    private JsonObject convertEventData(nPublished event) throws IOException {

        nHeader header = event.getHeader();
        byte[] eventData = event.getData();

        // message type 6 marks protobuf events
        if (pbCache == null || header == null || header.getMessageType() != 6) {
            // Base64 output uses only letters, digits, '+', '/' and '=', so placing it in the
            // literal with String.format needs no JSON escaping.
            String eventDataJsonString = String.format("{\"encodedData\":\"%s\"}", Base64.getEncoder().encodeToString(eventData));

            // Parsing the text back through Gson gives the caller a JsonObject it can probe with
            // has().
            return new Gson().fromJson(eventDataJsonString, JsonObject.class);
        }

        String fastProtobufType = header.getType();
        // The header's type string is the key into the protobuf cache; createProtobufCache checks
        // this lookup only for the store's first event.
        Descriptor messageType = pbCache.getDescriptor(fastProtobufType);
        // parseFrom throws InvalidProtocolBufferException, which is an IOException, when the bytes
        // do not match the descriptor.
        DynamicMessage message = DynamicMessage.parseFrom(messageType, eventData);

        JsonFormat.Printer printer = JsonFormat.printer();
        // The printed JSON string is reparsed with Gson so that both branches return the same
        // JsonObject type.
        String eventDataJsonString = printer.print(message);

        return new Gson().fromJson(eventDataJsonString, JsonObject.class);
    }

    /**
     * Returns true only when a cache is given, the event has a header with message type 6, and the
     * cache holds no descriptor for the header's type. A null cache, a missing header or any other
     * message type yields false.
     */
    public boolean checkEventJMSTypeMissingInDescriptor(nPublished nPublished, fProtobufCache toolProtobufCache) {
        boolean isEventTypeMissing = false;
        nHeader header = nPublished.getHeader();
        if (toolProtobufCache != null && (header != null && header.getMessageType() == 6)) {
            String fastProtobufType = header.getType();
            if (toolProtobufCache.getDescriptor(fastProtobufType) == null) {
                isEventTypeMissing = true;
            }
        }
        return isEventTypeMissing;
    }

    /**
     * Header-backed attribute view that initializeBaseEventBean uses to enumerate and read header
     * attributes.
     */
    public static class ExportEventAttributes extends nEventAttributes {

        public ExportEventAttributes(nHeader eventHeader) {
            super(eventHeader);

        }

    }
}
