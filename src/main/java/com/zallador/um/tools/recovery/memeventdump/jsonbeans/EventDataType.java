package com.zallador.um.tools.recovery.memeventdump.jsonbeans;

/**
 * Provides the enumerations (choices) for the data type in the event.
 */
public enum EventDataType
{
        Base64,
        GoogleProtobufJson
}
