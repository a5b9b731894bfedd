/*
 * Reuses the v1_9 fFileSupportImpl unchanged, inheriting all behaviour into the v11 package.
 */
package com.zalvavio.foundation.drivers.jdk.v11;

public class fFileSupportImpl extends com.zalvavio.foundation.drivers.jdk.v1_9.fFileSupportImpl{
}
