/*
 * Turns addresses into display names, collects the names and addresses that mean this host, and
 * strips IPv6 scope suffixes. resolveAddress either does a canonical reverse lookup, timing it
 * against a threshold, or returns the numeric text, depending on a global flag. getLocalHosts
 * prefers loopback entries found on the network interfaces and falls back to resolving the two
 * fixed loopback literals through getAliases. Every string added to those sets passes through
 * sanitiseV6.
 */
package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * This utility resolves addresses to host names, this functionality can be toggled via fConnectionDetails.sEnableReverseDNSLookups
 * It also logs DNS lookups that take longer than a warning threshold
 */

public class fReverseDNSUtility
{
    /**
     * This is compared against the difference of two fTimer.getTicks values, and the log reports
     * that difference as ms.
     */
    private static final long sDNSLookupWarningThreshold = 10000;
    private final static String IPV4_LOOPBACK = "127.0.0.1";
    private final static String IPV6_LOOPBACK = "::1";

    public static String resolveAddress(String ipAddress)
    {
        try
        {
            // A literal address is parsed here; input that is neither a literal nor resolvable
            // ends in the catch, which returns the original string unchanged.
            InetAddress address = InetAddress.getByName(ipAddress);
            return resolveAddress(address);
        }
        catch(UnknownHostException uhe)
        {
            if(fConstants.logger.canLog(fLogLevel.ERROR))
            {
                fConstants.logger.error("Error: Failed to perform DNS lookup for " + ipAddress + " entry is in the wrong format");
            }
            return ipAddress;
        }
    }

    public static String resolveAddress(InetAddress address)
    {
        if(fConnectionDetails.sEnableReverseDNSLookups)
        {
            // Only the canonical lookup is timed.
            long startTime = fTimer.getTicks();
            boolean success = true;
            String hostName;
            try
            {
                hostName = address.getCanonicalHostName();
            }
            catch(Exception e)
            {
                // On any lookup failure the numeric text is used instead, and success=false is
                // recorded for the slow lookup log.
                hostName = address.getHostAddress();
                success = false;
            }
            long endTime = fTimer.getTicks();
            long time = endTime - startTime;
            // Slow lookups are logged whether or not they succeeded.
            if(time > sDNSLookupWarningThreshold)
            {
                if(fConstants.logger.canLog(fLogLevel.ERROR))
                {
                    fConstants.logger.error("Warning: DNS Lookup for connection " + address + " took " + time + "ms, success = " + success + ", resolved name = " + hostName);
                }
            }
            return hostName;
        }
        else
        {
            // With lookups disabled no DNS query is made.
            return address.getHostAddress();
        }
    }

    /**
     * @return a collection of host names and addresses that are aliases for this node
     */
    public static Collection<String> getLocalHosts()
    {
        try {
            final Set<String> localhosts = new HashSet<>();

            Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();

            // With no interfaces the code falls through to the literal fallback below.
            if (nics.hasMoreElements()) {
                while (nics.hasMoreElements()) {
                    for (Enumeration<InetAddress> addrs = nics.nextElement().getInetAddresses(); addrs.hasMoreElements(); ) {
                        InetAddress a = addrs.nextElement();
                        // Only loopback addresses are collected; if interfaces exist but none is
                        // loopback, an empty set is returned and the fallback is not used.
                        if (a.isLoopbackAddress()) {
                            localhosts.add(sanitiseV6(a.getHostName()));
                            localhosts.add(sanitiseV6(a.getHostAddress()));
                        }

                    }

                }

                return localhosts;
            }
        }
        catch (SocketException e)
        {
            fConstants.logger.warn("Unable to get network interface information: ", e);
        }
        // Reached when there are no interfaces or enumeration threw.
        return getAliases(Arrays.asList(IPV4_LOOPBACK, IPV6_LOOPBACK));
    }

    private static Collection<String> getAliases(final Collection<String> hosts)
    {
        final Set<String> localhosts = new HashSet<>();

        for (String host : hosts)
        {
            try
            {
                final InetAddress address = InetAddress.getByName(host);
                // InetAddress.getCanonicalHostName() may be of the form hostname@fe80..%net0, the scope id after '%' is stripped
                localhosts.add(sanitiseV6(address.getCanonicalHostName()));
                // The HashSet collapses repeats, e.g. when a lookup returns the numeric address as
                // the name.
                localhosts.add(sanitiseV6(address.getHostName()));
                localhosts.add(sanitiseV6(address.getHostAddress()));

            } catch (UnknownHostException e)
            {
                // A host that cannot be resolved is skipped, and the remaining hosts are still
                // added.
                fConstants.logger.warn("Unable to resolve host "+host, e);
            }
        }

        return localhosts;
    }

    public static String sanitiseV6(String ip)
    {
        // null passes straight through.
        if(ip == null) return ip;

        if(ip.contains("@"))
        {
            // Trace: "h@fe80::1%net0" gives "@fe80::1%net0" from the last '@', then "@fe80::1"
            // before '%', so the result is "h@fe80::1" with the '@' kept.
            final String reqIP = ip.substring(ip.lastIndexOf("@")).split("%")[0];
            return  ip.substring(0, ip.lastIndexOf("@")) + reqIP;
        }
        // e.g. "fe80::1%eth0" becomes "fe80::1"; strings without '%' are returned whole.
        return ip.split("%")[0];
    }
}
