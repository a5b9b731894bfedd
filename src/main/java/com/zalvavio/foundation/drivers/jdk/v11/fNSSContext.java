/*
 * Reuses the v1_9 fNSSContext unchanged, inheriting all behaviour into the v11 package.
 */
package com.zalvavio.foundation.drivers.jdk.v11;

public class fNSSContext extends com.zalvavio.foundation.drivers.jdk.v1_9.fNSSContext {

}
