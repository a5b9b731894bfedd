package com.zallador.um.tools.recovery.memeventdump.jsonbeans;

/**
 * Provides java beans representation of one dictionary or header property of an
 * event: its name, its value as text and the simple class name of the value's type.
 * Used by both XML and JSON export/import (Gson reads and writes the fields).
 */
public class EventDictionaryBean
{
        private String name;
        private String value;
        private String type;

        public EventDictionaryBean ()
        {

        }

        public String getName ()
        {
                return name;
        }

        public void setName (String name)
        {
                this.name = name;
        }

        public String getValue ()
        {
                return value;
        }

        public void setValue (String value)
        {
                this.value = value;
        }

        public String getType ()
        {
                return type;
        }

        /**
         * Sets the type of the property value.
         *
         * @param type simple class name of the value (String, Integer, byte[]...)
         */
        public void setType (String type)
        {
                this.type = type;
        }
}
