package com.zallador.um.tools.diagnostic.collector.resourcelocators;

import com.zallador.um.tools.diagnostic.collector.RealmServerInstanceContext;

import java.io.File;

public class LicenseFileLocator implements FileLocator<RealmServerInstanceContext> {
  /**
   * Return the location of the license file. The license directory is taken from one of
   * three values. 1) The system property LICENCE_DIR 2) The system property SERVERDIR
   * 3) The data directory. The file name is taken from the system property LICENCE_FILE
   * and defaults to licence.xml.
   */
  @Override
  public File locate(RealmServerInstanceContext ctx) throws LocatorException {
    String licenseDir = ctx.getSystemProperty("LICENCE_DIR");
    if (licenseDir == null) {
      licenseDir = ctx.getSystemProperty("SERVERDIR");
    }
    File licenseDirectory = ctx.getDataDir();
    if (licenseDir != null) {
      licenseDirectory = new File(licenseDir);
    }
    String licenseFileName = ctx.getSystemProperty("LICENCE_FILE");
    if (licenseFileName == null) {
      licenseFileName = "licence.xml";
    }
    return new File(licenseDirectory, licenseFileName);
  }
}
