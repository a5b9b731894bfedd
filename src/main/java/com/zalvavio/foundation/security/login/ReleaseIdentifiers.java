/*
 * Lists known releases with their identifiers and derives, at class load, which releases the
 * server and client support, the lowest and highest supported, and a table for finding a release
 * by protocol and fix. The server list comes from a system property or a default; the client list
 * is a fixed set filtered by it. Ordering between constants is the enum declaration order, which
 * is also ascending release order here. The static block must set the highest release before
 * building the lookup table, because the table's size depends on it.
 */
package com.zalvavio.foundation.security.login;

import com.zalvavio.foundation.fConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public enum ReleaseIdentifiers
{
    UNKNOWN(new ReleaseIdentifier(0, 0, 0, 0, 0)),
    R9_9_0_0(new ReleaseIdentifier(9, 9, 0, 0, 9)),
    R9_10_0_0(new ReleaseIdentifier(9, 10, 0, 0, 10)),
    R9_12_0_0(new ReleaseIdentifier(9, 12, 0, 0, 11)),
    R10_0_0_0(new ReleaseIdentifier(10, 0, 0, 0, 12)),
    R10_1_0_0(new ReleaseIdentifier(10, 1, 0, 0, 13)),
    R10_2_0_0(new ReleaseIdentifier(10, 2, 0, 0, 14)),
    R10_3_0_0(new ReleaseIdentifier(10, 3, 0, 0, 15)),
    R10_4_0_0(new ReleaseIdentifier(10, 4, 0, 0, 16)),
    R10_5_0_0(new ReleaseIdentifier(10, 5, 0, 0, 17)),
    R10_7_0_0(new ReleaseIdentifier(10, 7, 0, 0, 18)),
    R10_11_0_0(new ReleaseIdentifier(10, 11, 0, 0, 19));

    private final static String SERVER_SUPPORTED_RELEASES_SYSTEM_PROP = "com.zallador.um.server.supported.releases";

    public final static ReleaseIdentifiers LOWEST_SUPPORT_RELEASE;
    public final static ReleaseIdentifiers HIGHEST_SUPPORT_RELEASE;

    private static final List<ReleaseIdentifiers> clientSupportedReleases;
    private static final List<ReleaseIdentifiers> serverSupportedReleases;
    private static final ReleaseIdentifiers[][] lookupTable;

    static {
        String serverSupportedReleasesSystemProp = getServerSupportedReleasesSystemProp();
        List<ReleaseIdentifiers> serverSupported = null;

        if (serverSupportedReleasesSystemProp != null) {
            // If any token is invalid the loaded list is empty, so both supported bounds become
            // UNKNOWN and lookup only recognises protocol 0.
            serverSupported = Collections.unmodifiableList(loadServerSupportedReleases(serverSupportedReleasesSystemProp));
        } else {
            serverSupported = Arrays.asList(R10_11_0_0, R10_7_0_0, R10_5_0_0, R10_4_0_0, R10_3_0_0, R10_2_0_0, R10_1_0_0, R10_0_0_0, R9_12_0_0, R9_10_0_0, R9_9_0_0);
        }

        serverSupportedReleases = serverSupported;

        List<ReleaseIdentifiers> clientSupportedReleasesTmp = new ArrayList<>(Arrays.asList(R10_11_0_0, R10_7_0_0, R10_5_0_0, R10_3_0_0));
        // Keeps the fixed client order and drops releases the server list does not contain.
        clientSupportedReleasesTmp.removeIf(r -> !serverSupportedReleases.contains(r));

        clientSupportedReleases = Collections.unmodifiableList(clientSupportedReleasesTmp);

        // Enum natural order is declaration order; with the default list this gives R10_11_0_0 as
        // highest and R9_9_0_0 as lowest.
        HIGHEST_SUPPORT_RELEASE = serverSupportedReleases.stream().max(Comparator.naturalOrder()).orElse(UNKNOWN);
        LOWEST_SUPPORT_RELEASE = serverSupportedReleases.stream().min(Comparator.naturalOrder()).orElse(UNKNOWN);

        lookupTable = loadLookUpTable();
    }

    private final ReleaseIdentifier releaseIdentifier;

    ReleaseIdentifiers(ReleaseIdentifier releaseIdentifier)
    {
        this.releaseIdentifier = releaseIdentifier;
    }

    @Override
    public String toString() {
        return releaseIdentifier.toString();
    }

    public static List<ReleaseIdentifiers> getClientSupportedReleases() {
        return clientSupportedReleases;
    }

    public static List<ReleaseIdentifiers> getServerSupportedReleases() {
        return serverSupportedReleases;
    }

    public static ReleaseIdentifiers lookup(int protocol, int fix) {
        // Protocols outside the supported range give UNKNOWN; by default that range is 9 to 19, so
        // protocol 8 is UNKNOWN.
        if(protocol < LOWEST_SUPPORT_RELEASE.releaseIdentifier.getProtocol() ||
                protocol > HIGHEST_SUPPORT_RELEASE.releaseIdentifier.getProtocol()) {
            return UNKNOWN;
        }

        // Each row is only as long as its highest fix plus one; lookup(19, 0) returns R10_11_0_0,
        // while lookup(19, 1) returns UNKNOWN.
        if(fix >= lookupTable[protocol].length) {
            return UNKNOWN;
        }

        return lookupTable[protocol][fix];
    }

    public boolean isReleaseGreatThanEqualTo(ReleaseIdentifiers other) {
        // Compares by declaration order, not by the ReleaseIdentifier values.
        return this.compareTo(other) >= 0;
    }

    public boolean isReleaseLessThan(ReleaseIdentifiers other) {
        return !isReleaseGreatThanEqualTo(other);
    }

    public ReleaseIdentifier getReleaseIdentifier() {
        return releaseIdentifier;
    }

    private static String getServerSupportedReleasesSystemProp() {
        return System.getProperty(SERVER_SUPPORTED_RELEASES_SYSTEM_PROP);
    }

    private static List<ReleaseIdentifiers> loadServerSupportedReleases(String serverSupportedReleasesSystemProp) {

        fConstants.logger.log("Loading server supported releases configured via '" +
                SERVER_SUPPORTED_RELEASES_SYSTEM_PROP +
                "' system property: " +
                serverSupportedReleasesSystemProp);
        List<ReleaseIdentifiers> retVal = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(serverSupportedReleasesSystemProp, ",");

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            try {
                // Tokens must match constant names exactly and are not trimmed, so a space after a
                // comma makes valueOf fail.
                retVal.add(ReleaseIdentifiers.valueOf(token));
            } catch (IllegalArgumentException e) {
                fConstants.logger.fatal("Invalid release identifier specified via '" +
                        SERVER_SUPPORTED_RELEASES_SYSTEM_PROP + "' property: " +
                        token + ". Valid release identifiers: " +
                        Arrays.toString(ReleaseIdentifiers.values()));
                // One bad token discards every earlier valid one.
                return new ArrayList<>();
            }
        }

        return retVal;
    }

    private static ReleaseIdentifiers[][] loadLookUpTable() {

        // Every constant is grouped, including ones outside the server-supported list, so lookup
        // can return them.
        Map<Integer, List<ReleaseIdentifiers>> gropedByProtocols = new HashMap<>();

        // groups all release identifiers by protocol
        for(ReleaseIdentifiers releaseIdentifiers: ReleaseIdentifiers.values()) {
            if(!gropedByProtocols.containsKey(releaseIdentifiers.getReleaseIdentifier().getProtocol())) {
                gropedByProtocols.put(releaseIdentifiers.getReleaseIdentifier().getProtocol(), new ArrayList<>());
            }

            gropedByProtocols.get(releaseIdentifiers.getReleaseIdentifier().getProtocol()).add(releaseIdentifiers);
        }
        /*
         * 1) Grouping the release ids by their protocol
         * 2) Items in the first array represent the protocol id
         * 3) The size of that array in 2) will be the max fix for that protocol + 1
         * 4) and the index in that array represents the fix
         * 5) e.g  ReleaseIdentifiers[2][4] will be the release with protocol 2 and fix 4
         * 6) This implementation allows for fast look up by protocol and fix
         */
        ReleaseIdentifiers retVal[][] = new ReleaseIdentifiers[ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE.getReleaseIdentifier().getProtocol()+1][];

        // The table has one row per protocol up to the highest supported, 20 rows by default;
        // protocols with no release keep a null row.
        for(int i = 0; i < retVal.length; i++) {
            List<ReleaseIdentifiers> value = gropedByProtocols.get(i);
            if(value != null) {
                // sorting by fix
                value.sort(Comparator.comparingInt(r -> r.getReleaseIdentifier().getFix()));
                // Row length is the largest fix plus one after sorting; every current fix is 0, so
                // each row holds one entry.
                retVal[i] = new ReleaseIdentifiers[value.get(value.size()-1).getReleaseIdentifier().getFix()+1];
                for (ReleaseIdentifiers r : value) {
                    retVal[i][r.getReleaseIdentifier().getFix()] = r;
                }
            }
        }

        return retVal;
    }
}
