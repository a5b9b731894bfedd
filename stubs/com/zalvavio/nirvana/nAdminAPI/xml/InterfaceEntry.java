// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * An interface in XML: name, protocol (nsp, nsps, nhp, nhps, shm), adapter, port and its flags.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class InterfaceEntry
{
    @XmlAttribute(name = "name")
    private String name;
    @XmlAttribute(name = "protocol")
    private String protocol;
    @XmlAttribute(name = "adapter")
    private String adapter;
    @XmlAttribute(name = "port")
    private int port;
    @XmlAttribute(name = "autostart")
    private boolean autostart;
    @XmlAttribute(name = "advertise")
    private boolean advertise;
    @XmlAttribute(name = "allowforinterrealm")
    private boolean interRealm;
    @XmlAttribute(name = "allowclientconnections")
    private boolean clientConnections;
    @XmlAttribute(name = "authtime")
    private int authTime;

    public String getName() { return name; }

    public void setName(String value) { name = value; }

    public String getProtocol() { return protocol; }

    public void setProtocol(String value) { protocol = value; }

    public String getAdapter() { return adapter; }

    public void setAdapter(String value) { adapter = value; }

    public int getPort() { return port; }

    public void setPort(int value) { port = value; }

    public boolean isAutostart() { return autostart; }

    public void setAutostart(boolean value) { autostart = value; }

    public boolean isAdvertise() { return advertise; }

    public void setAdvertise(boolean value) { advertise = value; }

    public boolean isAllowForInterRealm() { return interRealm; }

    public void setAllowForInterRealm(boolean value) { interRealm = value; }

    public boolean isAllowClientConnections() { return clientConnections; }

    public void setAllowClientConnections(boolean value) { clientConnections = value; }

    public int getAuthTime() { return authTime; }

    public void setAuthTime(int value) { authTime = value; }
}
