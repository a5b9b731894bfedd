/*
 * Checked exception type that extends ClassNotFoundException, adding no fields or methods.
 */
package com.zallador.um.tools.healthchecker;

public class CheckNotFoundException extends ClassNotFoundException {

}
