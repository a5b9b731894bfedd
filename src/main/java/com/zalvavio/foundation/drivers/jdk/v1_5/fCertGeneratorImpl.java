/*
 * Builds self-signed X.509 certificates with BouncyCastle from the key pair and signature
 * algorithm held by the inherited generator state. The public getSelfCertificate splits the common
 * name on commas. The first part becomes the subject CN, and the rest are stored as alternative
 * names in generalNames. The private overloads then set the validity window, serial, subject and
 * issuer, and addExtension chooses between an alternative-name extension and a subject key
 * identifier. The result is signed with the private key and converted to a JCA certificate. The
 * init overloads register the shared provider and must run before a certificate is built.
 */
package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.drivers.jdk.fAbstractCertGenerator;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class fCertGeneratorImpl extends fAbstractCertGenerator {
    /**
     * Cleared on every call and set only when more than one name is supplied, so a call with a
     * single name leaves it null, and addExtension uses the names when present.
     */
    private GeneralNames generalNames;
    
    /**
     * One provider instance is shared by all generators. It is registered with Security in init
     * and passed explicitly to the signer and the certificate converter.
     */
    private static BouncyCastleProvider provider = new BouncyCastleProvider();
    
    public fCertGeneratorImpl() {}
    
	@Override
    public X509Certificate getSelfCertificate(String commonName, String organizationalUnit, String organization, 
    		String locality, String state, String country, long validity)
            throws CertificateException {
		if (commonName == null) {
			throw new RuntimeException("Empty CN specified");
		}
		String[] cns = commonName.split(",");
		createGeneralNames(cns);
		return getSelfCertificate(createX500Name(cns[0], organizationalUnit, organization, locality, state, country), validity);
		
	}
	
    /**
     * Initializes this instance.
     * @param pairAlgorithm String algorithm used to generate the public and private keys
     * @param signAlgorithm String algorithm to be used to sign the generated certificate.
     * @throws NoSuchAlgorithmException if either of the algorithms is not found.
     */
     public void init(String pairAlgorithm, String signAlgorithm) 
     throws NoSuchAlgorithmException {
     	super.init(pairAlgorithm,signAlgorithm);
     	// Security.addProvider ignores a provider of the same name that is already installed, so
     	// repeated init calls do not register it twice.
     	Security.addProvider(provider);
     }

     /**
     * Initializes this instance.
     * @param pairAlgorithm String algorithm used to generate the public and private keys
     * @param signAlgorithm String algorithm to be used to sign the generated certificate.
     * @param isSAN boolean - if true, subjectAlternateName is the extension otherwise it is the IssuerAlternateName
     * @param isCritical boolean -  true if the certificate's Alternative name should have a critical extension otherwise false
     * @throws NoSuchAlgorithmException if either of the algorithms is not found.
     */
   @Override
    public void init(String pairAlgorithm, String signAlgorithm, boolean isSAN, boolean isCritical) 
    throws NoSuchAlgorithmException {
    	super.init(pairAlgorithm, signAlgorithm, isSAN, isCritical);
    	// Same registration as the two-argument init; the superclass call also records the isSAN
    	// and isCritical flags that addExtension reads.
    	Security.addProvider(provider);
    }
    
    private X509Certificate getSelfCertificate(X500Name name, long validity)
            throws CertificateException {
        return getSelfCertificate(name, new Date(), validity);
    }
         
    private X509Certificate getSelfCertificate(X500Name dn, Date now, long validity) throws CertificateException {
     	try {
			Date then = new Date();
			// validity is in seconds and is multiplied by 1000 to get milliseconds. For example,
			// 86400 gives a certificate that expires exactly one day after now.
			then.setTime(now.getTime() + (validity * 1000));
			SubjectPublicKeyInfo pubKeyInfo = SubjectPublicKeyInfo
                    .getInstance(myPublicKey.getEncoded());
    		X509v3CertificateBuilder  cert = new X509v3CertificateBuilder (
			dn, BigInteger.valueOf(now.getTime() / 1000), now, then, dn, pubKeyInfo);
			addExtension(cert);
			X509CertificateHolder holder =
			cert.build(new JcaContentSignerBuilder(mySignatureAlgorithm).setProvider(provider).build(myPrivateKey));
    		return new JcaX509CertificateConverter().setProvider(provider).getCertificate(holder);
		} catch (IOException | OperatorCreationException e) {
			// Encoding and signer-creation failures become a CertificateEncodingException that
			// keeps only the message text, so callers see a CertificateException.
			throw new CertificateEncodingException( "getSelfCertificate Error: " + e.getMessage());
		}
     }


    private void addExtension(X509v3CertificateBuilder cert) throws IOException {
    	// Alternative names are added only if the keytool skid system property is unset and names
    	// exist. isSAN picks subject or issuer alternative name, and isCritical sets the critical
    	// flag. In every other case a subject key identifier is added instead.
    	if (fSystemConfiguration.getProperty("sun.security.internal.keytool.skid") == null && generalNames != null) {
            if (isSAN) {
            	cert.addExtension(Extension.subjectAlternativeName, isCritical,
                        generalNames.toASN1Primitive());
            }
            else
            	cert.addExtension(Extension.issuerAlternativeName, isCritical,
            			generalNames.getEncoded());
        } 
        else {
    		SubjectKeyIdentifier subjectKeyIdentifier = createSubjectKeyIdentifier();
    		cert.addExtension(Extension.subjectKeyIdentifier, isCritical, subjectKeyIdentifier);
    	}
    	
    }
    
    private SubjectKeyIdentifier createSubjectKeyIdentifier() throws IOException{
    	// Parses the encoded public key back into a SubjectPublicKeyInfo so BouncyCastle can
    	// derive the key identifier from it. try-with-resources closes the stream even if parsing
    	// throws.
    	try(ASN1InputStream ais = new ASN1InputStream(new ByteArrayInputStream(myPublicKey.getEncoded()))) {
    		SubjectPublicKeyInfo pki = SubjectPublicKeyInfo.getInstance((ASN1Sequence)ais.readObject());
    		BcX509ExtensionUtils bc = new BcX509ExtensionUtils();
    		return bc.createSubjectKeyIdentifier(pki);
    	}
    	
    }
    
    private void createGeneralNames(String[] cns) throws CertificateExpiredException {
    	// A single name adds no alternative names, so the CN alone identifies the subject.
    	generalNames = null;
    	if(cns.length > 1) {
    		List<GeneralName> gNames = new ArrayList<GeneralName>();
    		for(String val : cns) {
    			// Any entry equal to the first, including later duplicates of it, is skipped, so
    			// the CN is not repeated as an alternative name.
    			if(!val.equals(cns[0])) {
    				try {
    					gNames.add(getGeneralName(val));
    				}
    				catch(Exception e) {
    					// Any failure building a name is rethrown as a CertificateExpiredException
    					// with the same message, which reaches callers as a CertificateException.
    					throw new CertificateExpiredException(e.getMessage());
    				}
    			}
    		}//end for(String val : cns)
    		generalNames = new GeneralNames(gNames.toArray(new GeneralName[0]));
    	}
    }
    
    
	private X500Name createX500Name(String commmonName, String organizationalUnit, String organization, String locality, String state,
			String country) {
		X500NameBuilder x500NameBld = new X500NameBuilder();
		// Attributes go into the name in the order CN, OU, O, L, ST, C.
		x500NameBld.addRDN(BCStyle.CN, commmonName)
		.addRDN(BCStyle.OU, organizationalUnit)
		.addRDN(BCStyle.O, organization)
		.addRDN(BCStyle.L, locality)
		.addRDN(BCStyle.ST, state)
		.addRDN(BCStyle.C, country);
		return x500NameBld.build();
	}
    
    private GeneralName getGeneralName(String generalName) {
    	// Values that isIPAddress accepts become iPAddress names; all others are treated as DNS
    	// names.
    	if (isIPAddress(generalName))
			return new GeneralName(GeneralName.iPAddress,generalName);
		else
			return new GeneralName(GeneralName.dNSName,generalName);
    }

}
