package com.zalvavio.foundation.drivers.jdk.v1_9;

/**
 * Self-signed certificate generator for Java 9 and later: the BouncyCastle generator of v1_5
 * serves unchanged (the JDK's own sun.security.x509 classes are not exported from Java 9 on).
 */
public class fCertGeneratorImpl extends com.zalvavio.foundation.drivers.jdk.v1_5.fCertGeneratorImpl
{
}
