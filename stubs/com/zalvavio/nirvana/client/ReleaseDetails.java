// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The releases a client or server speaks, newest first.
 */
public class ReleaseDetails implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final List<ReleaseIdentifier> myReleases;

    public ReleaseDetails(ReleaseIdentifier... releases)
    {
        myReleases = new ArrayList<>(Arrays.asList(releases));
    }

    /** Element 0 is the newest release. */
    public List<ReleaseIdentifier> getReleaseIdentifierList()
    {
        return myReleases;
    }
}
