package com.zalvavio.foundation.io;

/**
 * Marks a connection that carries events (fConnection). No member is reached through this type.
 */
public interface fBaseConnection
{
}
