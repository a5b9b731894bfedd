/*
 * Resolves the JAAS login configuration file of a realm server instance from its
 * java.security.auth.login.config system property, throwing LocatorException when the property is
 * unset.
 */
package com.zallador.um.tools.diagnostic.collector.resourcelocators;

import com.zallador.um.tools.diagnostic.collector.RealmServerInstanceContext;

import java.io.File;

public class JaasFileLocator implements FileLocator<RealmServerInstanceContext> {

  @Override
  public File locate(RealmServerInstanceContext ctx) throws LocatorException {

    final String sysProp = ctx.getSystemProperty("java.security.auth.login.config");
    if (sysProp == null) {
      throw new LocatorException(String.format("No '%s' property configured for instance %s",
          "java.security.auth.login.config", ctx.getName()));
    }

    // JAAS config file can be relative or absolute
    File jaasFile = new File(sysProp);
    // For example, a value of jaas.conf becomes <binDir>/jaas.conf.
    if (!jaasFile.isAbsolute()) {
      // relative to the <instance>/bin directory
      jaasFile = new File(ctx.getBinDir(), sysProp);
    }

    // The file's existence is not checked here.
    return jaasFile;
  }

}
