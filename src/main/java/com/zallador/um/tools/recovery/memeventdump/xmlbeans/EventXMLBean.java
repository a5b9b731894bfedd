package com.zallador.um.tools.recovery.memeventdump.xmlbeans;

import com.zallador.um.tools.recovery.memeventdump.jsonbeans.BaseEventBean;

/**
 * Provides java beans representation of an event for XML export: the base
 * event fields plus the event data, Base64 encoded.
 */
public class EventXMLBean extends BaseEventBean
{
        private String eventData;

        public EventXMLBean ()
        {

        }

        public String getEventData ()
        {
                return eventData;
        }

        /**
         * Sets the event data.
         *
         * @param eventData Base64 encoding of the event data.
         */
        public void setEventData (String eventData)
        {
                this.eventData = eventData;
        }
}
