package com.zallador.um.tools.diagnostic.collector.util;

import com.zallador.um.tools.diagnostic.collector.VersionInfo;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Representation of a version including major, minor, micro, fix and build version
 * components.
 * <p>
 * Version components can be provided as regular integers up to and including
 * {@link java.lang.Integer#MAX_VALUE} in length (although ideally only a small number of
 * whole digits should be used).
 * </p>
 */
public final class Version implements Comparable<Version> {

  private static final String SEPARATOR = ".";

  /**
   * The major (non-negative) version component.
   */
  private final int major;
  /**
   * The minor (non-negative) version component.
   */
  private final int minor;
  /**
   * The micro (non-negative) version component.
   */
  private final int micro;
  /**
   * The fix (non-negative) version component.
   */
  private final int fix;
  /**
   * The build (non-negative) version component.
   */
  private final int build;

  /**
   * Parse Universal messaging version into Object with separate major, minor, micro, fix
   * and build version components.
   * 
   * @param umVer The universal messaging version
   * @return the parsed Version, or {@link #EMPTY_VERSION} if the string is null or blank
   */
  public static Version parseVersion(String umVer) {

    Version version = null;
    if (umVer == null) {
      version = EMPTY_VERSION;
    } else {
      umVer = umVer.trim();

      if (umVer.length() == 0) {
        version = EMPTY_VERSION;
      } else {
        version = new Version(umVer);
      }
    }
    return version;
  }

  /**
   * Parse realm server backend version info into Version.
   * 
   * @param versionInfo the VersionInfo to parse
   * @return a Version equivalent to the versionInfo provided
   */
  public static Version parseVersion(VersionInfo versionInfo) {

    Version version = null;
    if (versionInfo == null) {
      version = EMPTY_VERSION;
    } else {
      version =
          new Version(versionInfo.major(), versionInfo.minor(), versionInfo.micro(),
              versionInfo.fix(), versionInfo.build());
    }
    return version;
  }

  /**
   * Validate the version components are non-negative.
   * 
   * @exception IllegalArgumentException If validation fails
   */
  private void validate() {
    if (major < 0) {
      throw new IllegalArgumentException("negative major version component");
    }
    if (minor < 0) {
      throw new IllegalArgumentException("negative minor version component");
    }
    if (micro < 0) {
      throw new IllegalArgumentException("negative micro version component");
    }
    if (fix < 0) {
      throw new IllegalArgumentException("negative fix version component");
    }
    if (build < 0) {
      throw new IllegalArgumentException("negative build version component");
    }
  }

  /**
   * Construct an instance with given necessary components
   * 
   * @param major The major version component
   * @param minor The minor version component
   * @param micro The micro version component
   * @exception IllegalArgumentException If validation fails
   */
  public Version(int major, int minor, int micro) {

    this.major = major;
    this.minor = minor;
    this.micro = micro;
    this.fix = 0;
    this.build = 0;
    validate();
  }

  /**
   * Construct an instance with given all components
   * 
   * @param major The major version component
   * @param minor The minor version component
   * @param micro The micro version component
   * @param fix The fix version component
   * @param build The build version component
   * @exception IllegalArgumentException If validation fails
   */
  public Version(int major, int minor, int micro, int fix, int build) {

    this.major = major;
    this.minor = minor;
    this.micro = micro;
    this.fix = fix;
    this.build = build;
    validate();
  }

  /**
   * Construct an instance from a string. A string which has either 1, 2 or 3 or 4 or 5
   * integer components.
   * 
   * <pre>
   *  major
   *  major&lt;sep&gt;minor 
   *  major&lt;sep&gt;minor&lt;sep&gt;micro
   *  major&lt;sep&gt;minor&lt;sep&gt;micro&lt;sep&gt;fix
   *  major&lt;sep&gt;minor&lt;sep&gt;micro&lt;sep&gt;fix&lt;sep&gt;build
   * </pre>
   * 
   * <p>
   * All components are non-negative integers.
   * </p>
   * <p>
   * separator is a '.' character.
   * </p>
   * 
   * @param version the version to parse
   * @exception IllegalArgumentException if the formatted string cannot be parsed.
   */
  public Version(String version) {

    int maj = 0, min = 0, mic = 0, f = 0, b = 0;
    try {
      StringTokenizer st = new StringTokenizer(version, SEPARATOR, true);
      // major
      maj = Integer.parseInt(st.nextToken());
      if (st.hasMoreTokens()) {
        // skip separator
        st.nextToken();
        // minor
        min = Integer.parseInt(st.nextToken());
        if (st.hasMoreTokens()) {
          // skip separator
          st.nextToken();
          // micro
          mic = Integer.parseInt(st.nextToken());
          if (st.hasMoreTokens()) {
            // skip separator
            st.nextToken();
            // fix
            f = Integer.parseInt(st.nextToken());
            if (st.hasMoreTokens()) {
              st.nextToken();
              // build
              b = Integer.parseInt(st.nextToken());
              if (st.hasMoreTokens()) {
                throw new IllegalArgumentException("invalid version format");
              }
            }
          }
        }
      }
    } catch (NoSuchElementException e) {
      throw new IllegalArgumentException("invalid version format");
    }
    major = maj;
    minor = min;
    micro = mic;
    fix = f;
    build = b;
    validate();
  }

  /**
   * Returns the major version component.
   * 
   * @return the major version component
   */
  public int getMajor() {
    return major;
  }

  /**
   * Returns the minor version component.
   * 
   * @return the minor version component
   */
  public int getMinor() {
    return minor;
  }

  /**
   * Returns the micro version component.
   * 
   * @return the micro version component
   */
  public int getMicro() {
    return micro;
  }

  /**
   * Returns the fix version component.
   * 
   * @return the fix version component
   */
  public int getFix() {
    return fix;
  }

  /**
   * Returns the build version component.
   * 
   * @return the build version component
   */
  public int getBuild() {
    return build;
  }

  /**
   * Returns a string representation of this version. The major, minor, micro, fix and
   * build components are in the output string separated by a period character ('.').
   * 
   * @return a string representation of this version
   */
  @Override
  public String toString() {
    StringBuffer s = new StringBuffer(20);
    s.append(major);
    s.append(".");
    s.append(minor);
    s.append(".");
    s.append(micro);
    s.append(".");
    s.append(fix);
    s.append(".");
    s.append(build);
    return s.toString();
  }

  @Override
  public int hashCode() {
    int result = 17;
    result = 31 * result + major;
    result = 31 * result + minor;
    result = 31 * result + micro;
    result = 31 * result + fix;
    result = 31 * result + build;
    return result;
  }

  @Override
  public boolean equals(Object object) {
    if (object == this) {
      return true;
    }
    if (!(object instanceof Version)) {
      return false;
    }
    Version other = (Version) object;
    return major == other.major && minor == other.minor && micro == other.micro
        && fix == other.fix && build == other.build;
  }

  /**
   * Compare this object with the other object. If the versions are equal 0 is returned.
   * Otherwise the difference between the first differing component (major, minor, micro,
   * fix, build) is returned.
   * 
   * @param obj The object to compare
   * @return integer value indicating whether this version is equal, bigger (positive) or
   *         smaller (negative) than the obj
   */
  @Override
  public int compareTo(Version obj) {
    if (this == obj) {
      // quicktest
      return 0;
    }

    int difference = major - obj.major;
    if (difference != 0) {
      return difference;
    }

    difference = minor - obj.minor;
    if (difference != 0) {
      return difference;
    }

    difference = micro - obj.micro;
    if (difference != 0) {
      return difference;
    }

    difference = fix - obj.fix;
    if (difference != 0) {
      return difference;
    }

    return build - obj.build;
  }

  /**
   * Empty version number.
   */
  public final static Version EMPTY_VERSION = new Version(0, 0, 0, 0, 0);
}
