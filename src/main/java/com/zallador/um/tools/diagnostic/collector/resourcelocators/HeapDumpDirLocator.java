package com.zallador.um.tools.diagnostic.collector.resourcelocators;

import com.zallador.um.tools.diagnostic.collector.RealmServerInstanceContext;

import java.io.File;

/**
 * Locates the heap dump directory for a realm server instance from the
 * <code>set.HEAP_DUMP_DIR</code> Tanuki property.
 */
public class HeapDumpDirLocator implements FileLocator<RealmServerInstanceContext> {

  @Override
  public File locate(RealmServerInstanceContext ctx) throws LocatorException {

    final String tanukiProp = ctx.getTanukiProperty("set.HEAP_DUMP_DIR", null);
    if (tanukiProp == null) {
      throw new LocatorException(String.format("No '%s' property configured for instance %s",
          "set.HEAP_DUMP_DIR", ctx.getName()));
    }

    // heap dump dir can be relative or absolute
    File heapDir = new File(tanukiProp);
    if (!heapDir.isAbsolute()) {
      // relative to the <instance>/bin directory
      heapDir = new File(ctx.getBinDir(), tanukiProp);
    }

    return heapDir;
  }
}
