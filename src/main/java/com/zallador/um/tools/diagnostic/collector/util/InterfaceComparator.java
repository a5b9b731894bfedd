package com.zallador.um.tools.diagnostic.collector.util;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator of interfaces for sorting. Compares using protocol identifier values and
 * interface name suffixes. Note: this comparator makes NSP <em>interfaces</em> appear
 * <b>before</b> NHPS interfaces all the time.
 */
public class InterfaceComparator implements Comparator<nDriverStatus>, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Shared memory protocol prefix identifier.
   */
  public static final String SHM_PROTOCOL = "shm";

  @Override
  public int compare(nDriverStatus dsTarget, nDriverStatus dsSrce) {

    /*
     * If one driver is nsp and the other is nhps then make NSP first.
     */
    fConnectionDetails.PROTOCOL_IDENTIFIER targetProtocol =
        dsTarget.getConfig().getProtocolIdentifier();
    fConnectionDetails.PROTOCOL_IDENTIFIER srceProtocol =
        dsSrce.getConfig().getProtocolIdentifier();

    if (targetProtocol == srceProtocol) {
      String targetName =
          dsTarget.getConfig().getName()
              .substring((targetProtocol.toString()).length());
      String srceName =
          dsSrce.getConfig().getName().substring((srceProtocol.toString()).length());
      return Integer.parseInt(targetName) - Integer.parseInt(srceName);
    } else if (targetProtocol == fConnectionDetails.PROTOCOL_IDENTIFIER.nsp
        && srceProtocol == fConnectionDetails.PROTOCOL_IDENTIFIER.nhps) {
      return -1;
    } else if (targetProtocol == fConnectionDetails.PROTOCOL_IDENTIFIER.nhps
        && srceProtocol == fConnectionDetails.PROTOCOL_IDENTIFIER.nsp) {
      return 1;
    }

    return targetProtocol.compareTo(srceProtocol);
  }
}
