/**
 * Marks the whole storage package, with its store and event classes, as deprecated.
 */
@Deprecated
package com.zallador.um.storage;
