package com.zalvavio.foundation.drivers.jdk;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.regex.Pattern;

/**
 * Generates a key pair and self-signed certificates for it. {@link #init} must be called first:
 * it creates the key pair and checks the signature algorithm. The JDK specific subclass builds
 * the certificate.
 */
public abstract class fAbstractCertGenerator
{
    private static final Pattern sIPv4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern sIPv6 = Pattern.compile("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*");

    protected PrivateKey myPrivateKey;
    protected PublicKey myPublicKey;
    protected String mySignatureAlgorithm;
    /** true: alternative names go in the subject alternative name extension, else the issuer's */
    protected boolean isSAN = true;
    /** whether the alternative name extension is marked critical */
    protected boolean isCritical = false;

    /**
     * @param pairAlgorithm the key pair algorithm, for example RSA
     * @param signAlgorithm the signature algorithm, for example SHA256withRSA
     * @throws NoSuchAlgorithmException if either algorithm is unknown
     */
    public void init(String pairAlgorithm, String signAlgorithm) throws NoSuchAlgorithmException
    {
        // fails now rather than when the first certificate is signed
        Signature.getInstance(signAlgorithm);
        KeyPair pair = KeyPairGenerator.getInstance(pairAlgorithm).generateKeyPair();
        myPrivateKey = pair.getPrivate();
        myPublicKey = pair.getPublic();
        mySignatureAlgorithm = signAlgorithm;
    }

    /**
     * @param isSAN true to put alternative names in the subject alternative name extension,
     *            false for the issuer alternative name
     * @param isCritical whether that extension is critical
     */
    public void init(String pairAlgorithm, String signAlgorithm, boolean isSAN, boolean isCritical) throws NoSuchAlgorithmException
    {
        init(pairAlgorithm, signAlgorithm);
        this.isSAN = isSAN;
        this.isCritical = isCritical;
    }

    /**
     * @param commonName the CN, optionally followed by comma separated alternative names
     * @param validity the seconds the certificate is valid for, from now
     * @return the certificate of the generated public key, signed with its private key
     */
    public abstract X509Certificate getSelfCertificate(String commonName, String organizationalUnit, String organization,
            String locality, String state, String country, long validity) throws CertificateException;

    /**
     * @return true if the value is a literal IPv4 or IPv6 address rather than a host name
     */
    protected boolean isIPAddress(String value)
    {
        return sIPv4.matcher(value).matches() || sIPv6.matcher(value).matches();
    }
}
