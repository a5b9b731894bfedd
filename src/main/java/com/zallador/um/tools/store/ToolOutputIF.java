/*
 * Contract for output objects that can render themselves as plain text.
 */
package com.zallador.um.tools.store;

public interface ToolOutputIF {
  public String toPlainText();
}
