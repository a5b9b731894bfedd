/*
 * Turns the interface manager's list of interface statuses into InterfaceInfo records. It renders
 * them either as JAXB-bound XML or as one plain-text line per interface.
 */
package com.zallador.um.tools.interfaces;

import com.zalvavio.nirvana.nAdminAPI.nInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterfaceStatus;
import com.zallador.um.tools.store.ToolOutputIF;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "ListInterfacesOutput")
public class ListInterfacesOutput implements ToolOutputIF {

  /**
   * Each list entry is written as its own Interface element.
   */
  @XmlElement(name = "Interface")
  protected List<InterfaceInfo> interfaces;

  /**
   * No-argument constructor for JAXB; the list stays null until unmarshalling fills it.
   */
  public ListInterfacesOutput() {

  }

  @SuppressWarnings("rawtypes")
  public ListInterfacesOutput(Vector interfacesV) {
    this.interfaces = getInterfaceInfo(interfacesV);

  }

  @SuppressWarnings("rawtypes")
  private List<InterfaceInfo> getInterfaceInfo(Vector interfacesObj) {
    List<InterfaceInfo> intStatus = new ArrayList<InterfaceInfo>();
    for (int i = 0; i < interfacesObj.size(); i++) {
      nInterfaceStatus interfaceStatus = (nInterfaceStatus) interfacesObj.get(i);
      nInterface myInterface = interfaceStatus.getInterface();
      // The port number becomes a string by concatenation; status code 1 maps to Running and every
      // other value maps to Stopped.
      intStatus.add(new InterfaceInfo(myInterface.getName(), myInterface.getPort() + "",
          myInterface.getAdapter(), interfaceStatus.getStatus() == 1 ? "Running" : "Stopped",
          myInterface.getProtocol()));
    }
    return intStatus;
  }

  @Override
  public String toPlainText() {
    StringBuilder sb = new StringBuilder();
    for (InterfaceInfo interfaceInfo : interfaces) {
      // Fields are written in the order name, protocol, port, adapter, status, with each line
      // ended by the platform line separator.
      sb.append("name=" + interfaceInfo.getName());
      sb.append(", protocol=" + interfaceInfo.getProtocol());
      sb.append(", port=" + interfaceInfo.getPort());
      sb.append(", adapter=" + interfaceInfo.getAdapter());
      sb.append(", status=" + interfaceInfo.getStatus());
      sb.append(System.getProperty("line.separator"));
    }

    return sb.toString();
  }

}
