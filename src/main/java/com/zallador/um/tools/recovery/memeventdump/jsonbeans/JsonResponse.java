package com.zallador.um.tools.recovery.memeventdump.jsonbeans;

import com.zallador.um.tools.recovery.memeventdump.xmlbeans.ExportDetails;

/**
 * Provides the java beans representation for a JSON response of a event. 
 */
public class JsonResponse
{
        private EventJsonBean eventJsonBean = null;
        private ExportDetails exportDetails = null;
        
        public JsonResponse ()
        {
                
        }
        
        public EventJsonBean getEventJsonBean ()
        {
                return eventJsonBean;
        }
        
        /**
         * Sets the JSON format for the event. 
         * 
         * @param eventJsonBean JSON format for the event.
         */
        public void setEventJsonBean (EventJsonBean eventJsonBean)
        {
                this.eventJsonBean = eventJsonBean;
        }
        
        public ExportDetails getExportDetails ()
        {
                return exportDetails;
        }
        
        /**
         * Sets the export details for the event.
         * 
         * @param exportDetails Export details for the event.
         */
        public void setExportDetails (ExportDetails exportDetails)
        {
                this.exportDetails = exportDetails;
        }
}
