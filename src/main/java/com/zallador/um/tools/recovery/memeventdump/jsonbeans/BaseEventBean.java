package com.zallador.um.tools.recovery.memeventdump.jsonbeans;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Provides java beans representation of a event header. This object is used 
 * for JSON export
 */
@XmlType (propOrder = {
        "id",
        "size",
        "chanID",
        "ttl",
        "tag",
        "persistent",
        "transient",
        "type",
        "dictionaryProps",
        "headerProps"
                       })
public class BaseEventBean
{
        private Long id;
        private Integer size;
        private Long chanID;
        private Long ttl;
        private String tag;
        private Boolean isPersistent;
        private Boolean isTransient;
        private byte type;
        private List<EventDictionaryBean> dictionaryProps;
        private List<EventDictionaryBean> headerProps;
        
        public BaseEventBean ()
        {
                
        }

        @XmlElementWrapper (name="dictionaryProps")
        @XmlElement (name = "item")
        public List<EventDictionaryBean> getDictionaryProps ()
        {
                return dictionaryProps;
        }
        
        /**
         * Sets the dictionary properties of the event.
         * 
         * @param dictionaryProps Dictionary properties of the event
         */
        public void setDictionaryProps (List<EventDictionaryBean> dictionaryProps)
        {
                this.dictionaryProps = dictionaryProps;
        }
        
        @XmlElementWrapper (name="headerProps")
        @XmlElement (name = "item")
        public List<EventDictionaryBean> getHeaderProps ()
        {
                return headerProps;
        }
        
        /**
         * Sets the header properties of the event.
         * 
         * @param headerProps Dictionary which when set gets moved into 
         * event header
         */
        public void setHeaderProps (List<EventDictionaryBean> headerProps)
        {
                this.headerProps = headerProps;
        }
        
        @XmlElement (name="id")
        public Long getId ()
        {
                return id;
        }
        
        /**
         * Sets the identifier of the event.           
         * 
         * @param id Identifier of the event
         */
        public void setId (Long id)
        {
                this.id = id;
        }
        
        public Integer getSize ()
        {
                return size;
        }
        
        /**
         * Sets the size of the event.
         * 
         * @param size Size of the event.
         */
        public void setSize (Integer size)
        {
                this.size = size;
        }
        
        public Long getChanID ()
        {
                return chanID;
        }
        
        /**
         * Sets the identifier for the channel
         * 
         * @param chanID Identifier for the channel
         */
        public void setChanID (Long chanID)
        {
                this.chanID = chanID;
        }
        
        public Long getTtl ()
        {
                return ttl;
        }
        
        /**
         * Sets the TTL in the event.
         * 
         * @param ttl TTL of the event.
         */
        public void setTtl (Long ttl)
        {
                this.ttl = ttl;
        }
        
        public String getTag ()
        {
                return tag;
        }
        
        /**
         * Sets the tag value in the event.
         * 
         * @param tag Tag in the event.
         */
        public void setTag (String tag)
        {
                this.tag = tag;
        }
        
        public Boolean getPersistent ()
        {
                return isPersistent;
        }
        
        /**
         * Sets a flag indicating the event is persistent or not.
         * 
         * @param isPersistent Flag indicating the event is persistent or 
         *                     not.
         */
        public void setPersistent (Boolean isPersistent)
        {
                this.isPersistent = isPersistent;
        }
        
        public Boolean getTransient ()
        {
                return isTransient;
        }
        
        /**
         * Sets flag indicating the event is transient or not.
         * 
         * @param isTransient Flag indicating the event is transient 
         *                    or not.
         */
        public void setTransient (Boolean isTransient)
        {
                this.isTransient = isTransient;
        }
        
        public byte getType ()
        {
                return type;
        }
        
        /**
         * Sets the type of the event.
         * 
         * @param type Type of the event.
         */
        public void setType (byte type)
        {
                this.type = type;
        }
}
