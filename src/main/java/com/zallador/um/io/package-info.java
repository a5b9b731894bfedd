/**
 * Marks the whole com.zallador.um.io package as deprecated.
 */
@Deprecated
package com.zallador.um.io;
