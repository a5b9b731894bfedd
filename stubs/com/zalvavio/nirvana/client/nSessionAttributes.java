// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.UrlProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Where a session connects (one or more realm addresses, tried in order) and its SSL settings.
 * Addresses have the form protocol://host:port with protocol nsp, nsps, nhp, nhps or shm; the
 * stand-in realm serves nsp.
 */
public class nSessionAttributes
{
    private static final List<String> PROTOCOLS = Arrays.asList("nsp", "nsps", "nhp", "nhps", "shm");

    private final List<String> myAddresses;
    /** SSL settings for nsps/nhps addresses; kept, but the stand-in realm serves plain nsp only. */
    private String myKeystore, myKeystorePassword, myTruststore, myTruststorePassword, mySSLProtocol;
    private String[] myCiphers;
    private String mySessionName;

    /** rname may name several addresses ("a,b", "a;b" or "(a,b)(c)"). */
    public nSessionAttributes(String rname) throws nIllegalArgumentException
    {
        List<String> addresses = new ArrayList<>();
        for (List<String> group : UrlProcessor.processURL(rname).getRNames())
        {
            addresses.addAll(group);
        }
        myAddresses = check(addresses);
    }

    public nSessionAttributes(String[] rnames) throws nIllegalArgumentException
    {
        if (rnames == null || rnames.length == 0)
        {
            throw new nIllegalArgumentException("No realm address given");
        }
        myAddresses = check(Arrays.asList(rnames));
    }

    private static List<String> check(List<String> addresses) throws nIllegalArgumentException
    {
        for (String address : addresses)
        {
            int sep = address == null ? -1 : address.indexOf("://");
            int colon = address == null ? -1 : address.lastIndexOf(':');
            String port = colon > sep + 2 ? address.substring(colon + 1).replaceFirst("/.*$", "") : "";
            if (sep < 0 || !PROTOCOLS.contains(address.substring(0, sep).toLowerCase()) || colon <= sep + 3
                    || !port.matches("\\d{1,5}") || Integer.parseInt(port) < 1 || Integer.parseInt(port) > 65535)
            {
                throw new nIllegalArgumentException("Malformed realm address '" + address
                        + "'; expected <protocol>://<host>:<port> with protocol one of " + PROTOCOLS);
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(addresses));
    }

    /** The realm addresses, in the order they are tried. */
    public List<String> getAddresses()
    {
        return myAddresses;
    }

    /** The address at that index (as given in the rname). */
    public Object getConnectionDetail(int index)
    {
        return myAddresses.get(index);
    }

    public void setKeystore(String path, String password) throws nIllegalArgumentException
    {
        myKeystore = path;
        myKeystorePassword = password;
    }

    public void setTruststore(String path, String password) throws nIllegalArgumentException
    {
        myTruststore = path;
        myTruststorePassword = password;
    }

    public void setSSLProtocol(String protocol) throws nIllegalArgumentException
    {
        mySSLProtocol = protocol;
    }

    public void setEnabledCiphers(String[] ciphers) throws nIllegalArgumentException
    {
        myCiphers = ciphers == null ? null : ciphers.clone();
    }

    /** The name the session gives itself (the realm shows it with the session's connection). */
    public void setName(String name)
    {
        mySessionName = name;
    }

    String getSessionName()
    {
        return mySessionName;
    }

    @Override
    public String toString()
    {
        return String.join(",", myAddresses);
    }
}
