/*
 * Resolves a factory type keyword to a constant, with NULL standing for a missing or unmatched
 * value so that lookups never return null.
 */
package com.zallador.um.tools.JMSAdmin.enums;

import java.util.Arrays;

public enum FactoryType {
  
  /**
   * Its string is null, which toString returns as is. It never matches a non-null input, because
   * equals and equalsIgnoreCase return false for null.
   */
  NULL(null),
  FACTORY_TYPE_DEFAULT("default"),
  FACTORY_TYPE_QUEUE("queue"),
  FACTORY_TYPE_TOPIC("topic"),
  FACTORY_TYPE_XA("xa");

  private final String factoryType;
  
  private FactoryType(String factoryType) {
    this.factoryType = factoryType;
  }
  
  public static FactoryType getConstantType(String value) {
    return getFactoryTypeConstant(value, false);
  }
  
  public static FactoryType getConstantTypeIgnoreCase(String value) {
    return getFactoryTypeConstant(value, true);
  }
  
  /**
   * Scans the constants in declaration order and returns the first match. For example, Queue with
   * ignoreCase gives FACTORY_TYPE_QUEUE, but without ignoreCase gives NULL.
   */
  private static FactoryType getFactoryTypeConstant(String value, boolean ignoreCase) {
    if (value == null) {
      return NULL;
    }
  
    return Arrays.stream(
              values())
            .filter(field -> ignoreCase ? 
                value.equalsIgnoreCase(field.factoryType) :
                  value.equals(field.factoryType)) 
            .findFirst()
            .orElse(NULL);
  }

  @Override
  public final String toString() {
    return this.factoryType;
  }

  /**
   * On NULL this returns false for any non-null value; a null argument throws
   * NullPointerException.
   */
  public final boolean equalsConstant(String value) {
    return value.equals(factoryType);
  }

  public final boolean equalsConstantIgnoreCase(String value) {
    return value.equalsIgnoreCase(factoryType);
  }

}
