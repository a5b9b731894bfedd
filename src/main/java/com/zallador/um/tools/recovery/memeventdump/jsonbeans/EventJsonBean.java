package com.zallador.um.tools.recovery.memeventdump.jsonbeans;

import com.google.gson.JsonObject;

public class EventJsonBean extends BaseEventBean
{
        private JsonObject eventData;
        private String eventDataFormat;
        
        public EventJsonBean ()
        {
                
        }
        
        public String getEventDataFormat ()
        {
                return eventDataFormat;
        }
        
        /**
         * Sets the descriptor for the event.
         * 
         * @param eventDataFormat Descriptor format for the event.
         */
        public void setEventDataFormat (String eventDataFormat)
        {
                this.eventDataFormat = eventDataFormat;
        }
        
        public JsonObject getEventData ()
        {
                return eventData;
        }
        
        /**
         * Sets the JSON object in the message.
         * 
         * @param eventData JSON object in the message.
         */
        public void setEventData (JsonObject eventData)
        {
                this.eventData = eventData;
        }
        
}
