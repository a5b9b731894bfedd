/*
 * Describes one network endpoint as a transport protocol, host, port, path and four flags. It
 * converts that endpoint to and from URL text and a binary form. Parsing a URL takes the transport
 * from the scheme and fills in a default port when none is given. It also strips IPv6 brackets and
 * records an "inter=true" query term. For the shm transport it reduces the address to a file path
 * with no host. toString rebuilds the URL. Equality, hash and ordering look only at the
 * transport's weight, so two details with the same protocol compare equal whatever their host or
 * port. writeExternal and readExternal must keep the same field order.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.StringUtils;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

public class fConnectionDetails implements SortedObject, fExternalable {
    /**
     * Read once when the class loads, from system configuration, and false unless set.
     */
    public static final boolean sAllowBandwidthMonitoring = Boolean.parseBoolean(fSystemConfiguration.getProperty("EnableBandwidthMonitoring", "false"));
    public static boolean sEnableConnectionDebug = fEnvironment.isDebugEnabled("comms");

    public static boolean sEnableReverseDNSLookups = true;
    private PROTOCOL_IDENTIFIER myTransport;
    private String myHost;
    private int myPort;
    private String myFile;
    private boolean connect;
    private boolean interRealmComms;
    private boolean advertise;
    private boolean canClientsConnect;

    /**
     * Each constant carries an identifier and a weight. The identifier is the value written by
     * writeExternal and also the index into lookupTable. The weight is the key used for sorting,
     * equality and hashing.
     */
    public enum PROTOCOL_IDENTIFIER {
        nsp(0, 100), nhp(1, 200),
        nsps(2, 20), nhps(3, 80),
        nrsp(4, 10), nrsps(5, 12), loop(6, 1000), amqp(7, 1010), raw(8, 1020), comet(9, 1040), lp(10, 1041), mqtt(11, 1042), shm(12, 10000), rdma(13,
                20000), mlt(14, 30000), stomp(15, 40000), xmpp(16, 50000), lps(17, 1043), comets(18, 1044), ws(19, 1045), wss(20, 1046);

        /**
         * Identifiers run from 0 to 20 with no gaps, so every slot in the table is filled.
         */
        private static final PROTOCOL_IDENTIFIER[] lookupTable;

        // Index the values by their wire identifier
        static {
            PROTOCOL_IDENTIFIER[] values = values();
            lookupTable = new PROTOCOL_IDENTIFIER[values.length];
            for (PROTOCOL_IDENTIFIER val : values) {
                lookupTable[val.identifier] = val;
            }
        }
        private final int identifier;
        private final int weight;

        /**
         * A value outside 0 to 20 throws ArrayIndexOutOfBoundsException.
         */
        public static PROTOCOL_IDENTIFIER lookup(int value) {
            return lookupTable[value];
        }

        /**
         * Matching ignores case, so "NSP" gives nsp. An unknown or null name becomes IOException.
         */
        public static PROTOCOL_IDENTIFIER lookup(String type) throws IOException {
            try {
                return valueOf(type.toLowerCase());
            } catch (IllegalArgumentException | NullPointerException e) {
                throw new IOException("Unknown protocol");
            }
        }

        PROTOCOL_IDENTIFIER(int identifier, int weight) {
            this.identifier = identifier;
            this.weight = weight;
        }
    }

    /**
     * Leaves every field unset; readExternal is expected to fill them.
     */
    public fConnectionDetails() {
    }

    public fConnectionDetails(String connectionDetails) throws IOException {
        parseUrl(connectionDetails);
    }


    /**
     * A null file is stored as "", and the connect flag starts false.
     */
    public fConnectionDetails(PROTOCOL_IDENTIFIER transport, String host, int port, String file) {
        myTransport = transport;
        myHost = host;
        myPort = port;
        if (file == null) {
            myFile = "";
        } else {
            myFile = file;
        }
        connect = false;
    }

    public int getType() {
        return myTransport.identifier;
    }

    public PROTOCOL_IDENTIFIER getDriverType() {
        return myTransport;
    }

    public String getHost() {
        return myHost;
    }

    public int getPort() {
        return myPort;
    }

    public String getFile() {
        return myFile;
    }

    public boolean useConnect() {
        return connect;
    }

    public boolean getAllowForInterRealm() {
        return interRealmComms;
    }

    public void setAllowForInterRealm(boolean allowForInterRealm) {
        interRealmComms = allowForInterRealm;
    }

    public boolean getAdvertise() {
        return advertise;
    }

    public void setAdvertise(boolean advertise) {
        this.advertise = advertise;
    }

    public boolean getClientConnectFlag() {
        return canClientsConnect;
    }

    public void setClientConnectFlag(boolean canClientsConnect) {
        this.canClientsConnect = canClientsConnect;
    }

    public String toString() {
        String urlType = myTransport.toString();
        if (connect) {
            urlType = urlType + "c";
        }
        if (myFile == null) {
            myFile = "";
        }
        if (myTransport == PROTOCOL_IDENTIFIER.shm) {
            return urlType + "://" + myHost + myFile;
        } else {
            return getURL(urlType, myHost, myPort, myFile);
        }
    }

    public static String getURL(String type, String myHost, int myPort, String myFile) {
        try {
            return new URI(type, null, myHost, myPort, myFile, null, null).toString();
        } catch (URISyntaxException e) {
            fConstants.logger.warn(e);
            fConstants.logger.warn("type :" + type + " myHost: " + myHost + " myPort: " + myPort + " myFile: " + myFile);
            return type + "://" + myHost + ":" + myPort + myFile;
        }
    }

    private void parseUrl(String url) throws IOException {
        URI uri;
        try {
            /* Backslashes are not valid in a URI, so shm paths (e.g. Windows paths) are normalised to forward slashes */
            if (url.startsWith("shm")) {
                url = url.replace("\\", "/");
            }
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            throw new IOException("No protocol supplied", e);
        }
        // Only a scheme that starts with "nhps" and ends with "c" sets connect, so "nhpsc" becomes
        // nhps with connect. Other names such as "nspc" go to lookup, which throws IOException. A
        // missing scheme also ends in IOException through lookup.
        if ((uri.getScheme() != null) && uri.getScheme().startsWith(PROTOCOL_IDENTIFIER.nhps.toString()) && uri.getScheme().endsWith("c")) {
            connect = true;
            myTransport = PROTOCOL_IDENTIFIER.nhps;
        } else {
            connect = false;
            myTransport = PROTOCOL_IDENTIFIER.lookup(uri.getScheme());
        }
        if (myTransport == PROTOCOL_IDENTIFIER.shm) {
            try {
                myFile = parseSHMPath(url.substring(6)).split("\\?")[0];
                myHost = "";
            } catch (Exception e) {
                throw new IOException(e);
            }
        } else {
            myHost = uri.getHost();
            if (myHost == null) {
                throw new IOException("No host supplied");
            }
            // URI.getHost returns an IPv6 literal inside brackets, and this call is given those
            // bracket characters to remove.
            myHost = StringUtils.strip(uri.getHost(), '[', ']');

            // Without an explicit port, only nsp, nhp, nsps, nhps and rdma get a real default;
            // every other transport gets -1.
            if (uri.getPort() == -1) {
                myPort = getDefaultPort(myTransport);
            } else {
                myPort = uri.getPort();
            }
            myFile = uri.getPath();
            if (myFile == null) {
                myFile = "";
            }

            // Only a term exactly equal to "inter=true", ignoring case, turns on inter-realm use;
            // other terms are ignored.
            if (uri.getQuery() != null) {
                String[] splitQuery = uri.getQuery().split("&");
                for (String query : splitQuery) {
                    if (query.equalsIgnoreCase("inter=true")) {
                        interRealmComms = true;
                        return;
                    }
                }
            }
        }
    }

    private int getDefaultPort(PROTOCOL_IDENTIFIER transport) {
        switch (transport) {
            case nsp:
                return 9000;
            case nhp:
                return 80;
            case nsps:
                return 9443;
            case nhps:
                return 443;
            case rdma:
                return 9100;
            default:
                return -1;
        }
    }

    /**
     * Three forms are accepted. A path starting with "/" is returned unchanged. A path with no
     * colon loses its first segment, so "h/tmp/q" becomes "/tmp/q". A drive-letter path such as
     * "C:/data" is kept. Anything else throws IllegalArgumentException, and so does a colon-free
     * path with no "/".
     */
    private String parseSHMPath(String shmPath) {
        if (shmPath.startsWith("/")) {
            return shmPath;
        }
        if (!shmPath.contains(":")) {
            String[] paths = shmPath.split("/", 2);
            return "/" + paths[1];
        }

        if (Pattern.matches("[a-zA-Z]:.*", shmPath)) {
            return shmPath;
        }
        throw new IllegalArgumentException("Invalid path : " + shmPath);
    }

    @Override
    public boolean equals(long key) {
        return myTransport.weight == key;
    }

    @Override
    public boolean lessThan(long key) {
        return myTransport.weight < key;
    }

    /**
     * compare returns the key's weight minus this one, so the result is true when the key weighs
     * more. For example, this nsp (100) and key nhp (200) give 100, which is true. A key of any
     * other type gives 1, which also returns true.
     */
    @Override
    public boolean lessThan(Object key) {
        return (compare(key)) > 0;
    }

    public boolean isMatch(Object key) {
        return compare(key) == 0;
    }

    /**
     * Matches on weight only, and hashCode returns the same weight, so the two stay consistent.
     */
    @Override
    public boolean equals(Object key) {
        return isMatch(key);
    }

    @Override
    public int hashCode() {
        return myTransport.weight;
    }

    private int compare(Object key) {
        if (key instanceof fConnectionDetails) {
            return ((fConnectionDetails) key).getDriverType().weight - myTransport.weight;
        } else if (key instanceof Integer) {
            return (Integer) key - myTransport.weight;
        }
        return 1;
    }

    /**
     * Counts 4 each for identifier, port and weight, 4 plus the length of host and of file, and 1
     * for flags. Host "abc" and file "/x" give 12 + 7 + 6 + 1 = 26. Lengths are character counts.
     */
    public int getSize() {
        int size = 4;
        size = size + 4; // port number
        size = size + 4;
        size = size + 4 + myHost.length();
        size = size + 4;
        if (myFile != null) {
            size = size + myFile.length();
        }
        size = size + 1; // flags
        return size;
    }

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException {
        // Order is identifier, port, weight, host, file, flags; readExternal reads them back in
        // the same order.
        out.writeInt(myTransport.identifier);
        out.writeInt(myPort);
        out.writeInt(myTransport.weight);
        out.writeString(myHost);
        out.writeString(myFile);
        // Flag bits are 2 for connect, 4 for inter-realm, 8 for advertise and 16 for clients may
        // connect. Connect plus advertise gives 10.
        byte flags = 0;
        if (connect) {
            flags = (byte) (flags + 2);
        }
        if (interRealmComms) {
            flags = (byte) (flags + 4);
        }
        if (advertise) {
            flags = (byte) (flags + 8);
        }
        if (canClientsConnect) {
            flags = (byte) (flags + 16);
        }
        out.writeByte(flags);
    }

    @Override
    public void readExternal(fEventInputStream ei) throws IOException {
        myTransport = PROTOCOL_IDENTIFIER.lookup(ei.readInt());
        myPort = ei.readInt();
        // The weight is read and discarded because the enum constant found by identifier already
        // fixes it.
        ei.readInt();
        myHost = ei.readString();
        myFile = ei.readString();
        if (myFile == null) {
            myFile = "";
        }

        byte flags = ei.readByte();
        connect = ((flags & 2) != 0);
        interRealmComms = ((flags & 4) != 0);
        advertise = ((flags & 8) != 0);
        canClientsConnect = ((flags & 16) != 0);
    }
}
