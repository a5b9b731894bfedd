/*
 * Holds a release as major, minor, service pack and fix numbers plus a protocol number, serialises
 * them as five ints, and orders releases. equals and hashCode use all five fields, while compareTo
 * ignores protocol, so two identifiers differing only in protocol compare as 0 yet are not equal.
 * toString prints "UNKNOWN" for anything that compares equal to the UNKNOWN entry, otherwise the
 * four dotted release numbers.
 */
package com.zalvavio.foundation.security.login;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Objects;

/**
 * Object that represents a release identifier.
 */
public class ReleaseIdentifier implements fExternalable, Comparable<ReleaseIdentifier>
{
    private int major;
    private int minor;
    private int servicePack;
    private int fix;
    private int protocol;

    /**
     * Leaves every field at zero until readExternal fills them.
     */
    public ReleaseIdentifier()
    {
        /* Required by the fExternalable interface */
    }

    public ReleaseIdentifier(int major, int minor, int servicePack, int fix, int protocol)
    {
        super();
        this.major = major;
        this.minor = minor;
        this.servicePack = servicePack;
        this.fix = fix;
        this.protocol = protocol;
    }

    public int getMajor()
    {
        return major;
    }

    public int getMinor()
    {
        return minor;
    }

    public int getServicePack()
    {
        return servicePack;
    }

    public int getFix()
    {
        return fix;
    }

    public int getProtocol()
    {
        return protocol;
    }

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException
    {
        // This write order must match the read order in readExternal, or fields arrive swapped.
        out.writeInt(major);
        out.writeInt(minor);
        out.writeInt(servicePack);
        out.writeInt(fix);
        out.writeInt(protocol);
    }

    @Override
    public void readExternal(fEventInputStream in) throws IOException
    {
        major = in.readInt();
        minor = in.readInt();
        servicePack = in.readInt();
        fix = in.readInt();
        protocol = in.readInt();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        ReleaseIdentifier that = (ReleaseIdentifier) o;

        return major == that.major &&
                minor == that.minor &&
                servicePack == that.servicePack &&
                fix == that.fix &&
                protocol == that.protocol;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(major, minor, servicePack, fix, protocol);
    }

    @Override
    public int compareTo(ReleaseIdentifier other) {
        Objects.requireNonNull(other, "Can not compare a ReleaseIdentifier to a null object");

        if (other == this) {
            return 0;
        }

        // The sign of the field difference gives the order; major 10 against 9 yields 1, so a
        // later major wins regardless of minor.
        int majorCompareTo = this.major - other.major;
        if(majorCompareTo != 0) {
            return majorCompareTo;
        }

        int minorCompareTo = this.minor - other.minor;
        if(minorCompareTo != 0) {
            return minorCompareTo;
        }

        int servicePackCompareTo = this.servicePack - other.servicePack;
        if(servicePackCompareTo != 0) {
            return servicePackCompareTo;
        }

        // Protocol is not compared, so it never affects ordering.
        return this.fix - other.fix;
    }

    @Override
    public String toString() {
        // Any identifier with all four release numbers zero prints as UNKNOWN, whatever its
        // protocol.
        if(compareTo(ReleaseIdentifiers.UNKNOWN.getReleaseIdentifier()) == 0) {
            return "UNKNOWN";
        }

        return major + "." + minor + "." + servicePack + "." + fix;
    }
}
