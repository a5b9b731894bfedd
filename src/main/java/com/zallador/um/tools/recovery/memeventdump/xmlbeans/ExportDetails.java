package com.zallador.um.tools.recovery.memeventdump.xmlbeans;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Provides the java beans representation for the export details of an 
 * event. This object is mainly used for xml export.
 */
@XmlRootElement (name = "ExportDetails")
public class ExportDetails
{
        private String toolVersion;
        private String descriptor;
        
        public ExportDetails ()
        {
                
        }
        
        @XmlElement (name = "ToolVersion")
        public String getToolVersion ()
        {
                return toolVersion;
        }
        
        /**
         * Sets the version of the tool using which the event has to 
         * be exported.
         * 
         * @param toolVersion Version of the tool using which the event
         *                    has to be exported.
         */
        public void setToolVersion (String toolVersion)
        {
                this.toolVersion = toolVersion;
        }
        
        @XmlElement (name = "Descriptor")
        public String getDescriptor ()
        {
                return descriptor;
        }
        
        /**
         * Sets the descriptor of the event.
         * 
         * @param descriptor Descriptor of the event.
         */
        public void setDescriptor (String descriptor)
        {
                this.descriptor = descriptor;
        }
}
