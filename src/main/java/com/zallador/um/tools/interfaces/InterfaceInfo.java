/*
 * Holds one interface's details as strings, bound to named XML elements through JAXB field access,
 * for use in interface listings.
 */
package com.zallador.um.tools.interfaces;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * FIELD access makes JAXB read and write the private fields directly, so no setters are needed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Interfaces")
public class InterfaceInfo {

  @XmlElement(name = "Name")
  private String name;
  @XmlElement(name = "Protocol")
  private String protocol;
  @XmlElement(name = "Port")
  private String port;
  @XmlElement(name = "Adapter")
  private String adapter;
  @XmlElement(name = "Status")
  private String status;

  public String getName() {
    return name;
  }

  public String getPort() {
    return port;
  }

  public String getAdapter() {
    return adapter;
  }

  public String getStatus() {
    return status;
  }

  public String getProtocol() {
    return protocol;
  }

  /**
   * No-argument constructor that JAXB needs to create instances when unmarshalling.
   */
  public InterfaceInfo() {
  }

  /**
   * Argument order is name, port, adapter, status, protocol, which differs from the field order,
   * so callers must pass protocol last.
   */
  public InterfaceInfo(String name, String port, String adapter, String status, String protocol) {
    super();
    this.name = name;
    this.port = port;
    this.adapter = adapter;
    this.status = status;
    this.protocol = protocol;
  }
}
