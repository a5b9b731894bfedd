/*
 * Decrypts everything read from a wrapped stream, using a secret key loaded from a key file. The
 * constructor reads one serialized byte array from the key file and wraps it as a DESKeySpec. It
 * turns that into a SecretKey through a SecretKeyFactory for the key type, then starts a Cipher of
 * the cipher type in decrypt mode over the caller's stream. The read, available and close calls
 * then forward to that cipher stream. The public constructors default both key type and cipher
 * type to "DES".
 */
package com.zalvavio.foundation.crypto;

import com.zalvavio.foundation.fConstants;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class fCypherInputStream extends InputStream {
    /**
     * Cipher stream over the caller's stream; closing it also closes the caller's stream.
     */
    private final InputStream myIs;

    public fCypherInputStream(InputStream is, String keyFile) throws IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException, NoSuchPaddingException {
        this(is, keyFile, "DES", "DES", null);
    }

    public fCypherInputStream(InputStream is, String keyFile, String keyType) throws IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException, NoSuchPaddingException {
        this(is, keyFile, keyType, "DES", null);
    }

    public fCypherInputStream(InputStream is, String keyFile, String keyType, String cypherType) throws IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException, NoSuchPaddingException {
        this(is, keyFile, keyType, cypherType, null);
    }

    /**
     * Steps run in a fixed order: load the key bytes, get the key factory, build the key, then
     * start the cipher. A null provider makes the factory lookup use the platform's default
     * providers.
     */
    private fCypherInputStream(InputStream is, String keyFile, String keyType, String cypherType, String provider)
            throws IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException, NoSuchPaddingException {
        DESKeySpec desKeySpec = null;
        ObjectInputStream in = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(keyFile);
            in = new ObjectInputStream(fis);

            // The file must hold a single serialized byte[], which is the format
            // fCypherOutputStream writes. DESKeySpec uses the first 8 bytes and throws
            // InvalidKeyException when fewer are present.
            byte[] bytekey = (byte[]) in.readObject();
            desKeySpec = new DESKeySpec(bytekey);
        } catch (ClassNotFoundException exc) {
            fConstants.logger.error("Exception reading from keyfile <" + keyFile + ">");
            fConstants.logger.error(exc);
        } finally {
            // Closing the ObjectInputStream also closes the file stream under it. The file stream
            // is closed directly only when the ObjectInputStream could not be built.
            if (in != null) {
                in.close();
            } else if (fis != null) {
                fis.close();
            }
        }

        SecretKeyFactory desKeyFactory = null;
        try {
            if (provider == null) {
                desKeyFactory = SecretKeyFactory.getInstance(keyType);
            } else {
                desKeyFactory = SecretKeyFactory.getInstance(keyType, provider);
            }
        } catch (NoSuchProviderException pexc) {
            fConstants.logger.error("No such provider : " + provider);
            fConstants.logger.error(pexc);
        }

        SecretKey inputKey = desKeyFactory.generateSecret(desKeySpec);

        // A bare algorithm name such as "DES" takes the provider's default mode and padding, so it
        // must match what the encrypting side used.
        Cipher c = Cipher.getInstance(cypherType);
        c.init(Cipher.DECRYPT_MODE, inputKey);
        myIs = new CipherInputStream(is, c);
    }

    @Override
    public int read() throws IOException {
        return myIs.read();
    }

    @Override
    public int read(byte b[]) throws IOException {
        return myIs.read(b);
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException {
        return myIs.read(b, off, len);
    }

    /**
     * Returns the same value as available().
     */
    public int avaliable() throws IOException {
        return myIs.available();
    }

    @Override
    public int available() throws IOException {
        return myIs.available();
    }

    @Override
    public void close() throws IOException {
        myIs.close();
    }
}
