package com.zallador.um.tools.diagnostic.collector.resourcelocators;

import com.zallador.um.tools.diagnostic.collector.CollectorContext;

import java.io.File;

/**
 * Locates a file for a given context.
 * 
 * @param <T> context implementation
 */
public interface FileLocator<T extends CollectorContext> {

  /**
   * Locates the file for the given context.
   * 
   * @param ctx the context to obtain the file for
   * @return The file in question.
   * @throws LocatorException if the file cannot be located
   */
  File locate(T ctx) throws LocatorException;
}
