/*
 * Resolves the security file of a realm server instance from its SECURITYFILE system property,
 * throwing LocatorException when the property is unset.
 */
package com.zallador.um.tools.diagnostic.collector.resourcelocators;

import com.zallador.um.tools.diagnostic.collector.RealmServerInstanceContext;

import java.io.File;

public class SecurityFileLocator implements FileLocator<RealmServerInstanceContext> {

  @Override
  public File locate(RealmServerInstanceContext ctx) throws LocatorException {

    final String secPropName = "SECURITYFILE";
    final String prop = ctx.getSystemProperty(secPropName);
    if (prop == null) {
      throw new LocatorException(String.format("No '%s' system property configured for instance %s",
          secPropName, ctx.getName()));
    }

    // security file can be relative or absolute
    File securityFile = new File(prop);
    // For example, conf/sec.xml becomes <binDir>/conf/sec.xml, while an absolute path is returned
    // unchanged.
    if (!securityFile.isAbsolute()) {
      // relative to the <instance>/bin directory
      securityFile = new File(ctx.getBinDir(), prop);
    }

    // The file's existence is not checked before it is returned.
    return securityFile;
  }
}
