/*
 * Rejects client connections whose certificate chain contains a certificate listed in an X.509
 * certificate revocation list file. With a non-empty path, the constructor requires the file to
 * exist and parses it right away. With an empty path there is neither a file nor a list, so every
 * connection is accepted. Each isValid call first reloads the file, but re-parses it only when its
 * modification time or size has changed. It then checks every certificate in the chain. If the
 * file cannot be loaded, the connection is rejected and the stored fingerprint is reset, so the
 * next call tries again.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fConnectionValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketAddress;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Iterator;
import java.util.Set;

public class fCRLHandler implements fConnectionValidator {
    /**
     * Stays null when constructed with an empty path.
     */
    private File myCRLFile;
    /**
     * Null when no list is loaded or the file is empty; null means every certificate is accepted.
     */
    private X509CRL myCRL;
    /**
     * Modification time and size of the file at its last parse, used to skip re-parsing an
     * unchanged file.
     */
    private long myLoadTime;
    private long mySize;

    /**
     * Throws IOException when a non-empty path names no existing file.
     */
    fCRLHandler(String crlFile) throws Exception {
        if (crlFile.length() > 0) {
            myCRLFile = new File(crlFile);
            if (!myCRLFile.exists()) {
                fConstants.logger.log("CRL file " + crlFile + " could not be located");
                throw new IOException("CRL File not found " + crlFile);
            }
            loadCRL();
        }
    }

    private void loadCRL() throws Exception {
        if (!myCRLFile.exists()) {
            throw new IOException("CRL File not found " + myCRLFile.getPath());
        }
        // Both fields start at 0, so the first call with a non-empty file always parses it because
        // its size differs.
        if ((myLoadTime != myCRLFile.lastModified()) || (mySize != myCRLFile.length())) {
            myLoadTime = myCRLFile.lastModified();
            mySize = myCRLFile.length();
            // A zero-length file clears the list, which makes isValid accept every chain.
            if (myCRLFile.length() > 0) {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                try (FileInputStream fis = new FileInputStream(myCRLFile)) {
                    // The X.509 certificate factory accepts a DER or Base64 PEM encoded list.
                    myCRL = (X509CRL) certFactory.generateCRL(fis);
                }

                // getRevokedCertificates returns null when the list has no entries.
                if (myCRL.getRevokedCertificates() != null) {
                    fConstants.logger.log("Loaded " + myCRL.getRevokedCertificates().size() + " revoked certificates from " + myCRLFile.getName());
                } else {
                    fConstants.logger.log("Certificate revocation list is empty");
                }
                displayCRL();
            } else {
                fConstants.logger.log("Certificate revocation list is empty");
                myCRL = null;
            }
        }
    }

    /**
     * Logs the list header and each revoked serial number at info level. It runs after every
     * re-parse.
     */
    private void displayCRL() {
        fConstants.logger.info("---CRL---");

        fConstants.logger.info("type = " + myCRL.getType());
        fConstants.logger.info("version = " + myCRL.getVersion());
        fConstants.logger.info("issuer = " + myCRL.getIssuerDN().getName());
        fConstants.logger.info("signing algorithm = " + myCRL.getSigAlgName());
        fConstants.logger.info("signing OID = " + myCRL.getSigAlgOID());
        fConstants.logger.info("this update = " + myCRL.getThisUpdate());
        fConstants.logger.info("next update = " + myCRL.getNextUpdate());
        fConstants.logger.info("---Entries---");

        Set revSet = myCRL.getRevokedCertificates();
        if ((revSet != null) && (!revSet.isEmpty())) {
            Iterator i = revSet.iterator();
            X509CRLEntry entry = null;
            while (i.hasNext()) {
                entry = (X509CRLEntry) i.next();
                fConstants.logger.info("serial number = " + entry.getSerialNumber());
                fConstants.logger.info("revocation date = " + entry.getRevocationDate());
                fConstants.logger.info("extensions = " + entry.hasExtensions());
            }
        }
    }

    @Override
    public boolean isValid(SocketAddress connectingClient, Certificate[] certs) {
        try {
            loadCRL();
        } catch (Exception e) {
            // Setting the load time to -1 forces a re-parse on the next call even if the file is
            // unchanged. The connection is refused meanwhile. With no file configured, the
            // exception is only logged at debug level and checking continues.
            if (myCRLFile != null) {
                myLoadTime = -1;
                fConstants.logger.log("CRL file " + myCRLFile.getName() + " could not be loaded: " + e.getMessage());
                return false;
            }
            fConstants.logger.debug(e);
        }

        if (myCRL == null) {
            return true;
        }

        // Checks every certificate in the chain, not just the first; the first revoked one rejects
        // the connection.
        for (int i = 0; i < certs.length; i++) {
            if (myCRL.isRevoked(certs[i])) {
                fConstants.logger.info("Certificate [" + i + "] validation requested for " + certs[i].toString() + " from " + connectingClient.toString() + " has been revoked");
                return false;
            }
        }

        return true;
    }
}
