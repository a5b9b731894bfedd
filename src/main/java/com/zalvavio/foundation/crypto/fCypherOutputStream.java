/*
 * Encrypts everything written to a wrapped stream with a secret key that is either loaded from a
 * key file or newly generated and saved there. A saved key is loaded only when loadIfAvaliable is
 * true and the file exists. Otherwise a KeyGenerator seeded by SecureRandom makes a new key. That
 * key is turned into a DESKeySpec, and its raw bytes are serialized to the key file, replacing any
 * existing file. The shorter constructors pass loadIfAvaliable as false, so they always generate
 * and write a new key; the one-argument form writes it to "keyfile". The file written here is the
 * format fCypherInputStream reads back.
 */
package com.zalvavio.foundation.crypto;

import com.zalvavio.foundation.fConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class fCypherOutputStream extends OutputStream {
    /**
     * Cipher stream that every write passes through.
     */
    private OutputStream myOs;
    /**
     * The caller's own stream, kept so flush and close can also reach it directly.
     */
    private OutputStream myBaseOs;

    public fCypherOutputStream(OutputStream os) throws IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException, NoSuchPaddingException {
        this(os, "keyfile", "DES", "DES");
    }

    public fCypherOutputStream(OutputStream os, String keyFile) throws IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException, NoSuchPaddingException {
        this(os, keyFile, "DES", "DES");
    }

    public fCypherOutputStream(OutputStream os, String keyFile, String keyType) throws IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException, NoSuchPaddingException {
        this(os, keyFile, keyType, "DES");
    }

    public fCypherOutputStream(OutputStream os, String keyFile, String keyType, String cypherType)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        this(os, keyFile, keyType, cypherType, null, false);
    }

    public fCypherOutputStream(OutputStream os, String keyFile, String keyType, String cypherType, String provider)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        this(os, keyFile, keyType, cypherType, provider, false);
    }

    public fCypherOutputStream(OutputStream os, String keyFile, String keyType, String cypherType, String provider, boolean loadIfAvaliable)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        DESKeySpec desKeySpec = null;
        SecretKey key = null;
        // Becomes 1 only after a key is loaded from the file. It stays 0 when the file is missing
        // or ClassNotFoundException is caught, which sends control into the generation block.
        int tries = 0;
        if (loadIfAvaliable) {
            File f = new File(keyFile);
            if (f.exists()) {
                ObjectInputStream in = null;
                FileInputStream fin = null;

                try {
                    fin = new FileInputStream(keyFile);
                    in = new ObjectInputStream(fin);

                    byte[] bytekey = (byte[]) in.readObject();
                    desKeySpec = new DESKeySpec(bytekey);
                    // The loaded key is built with the default provider for keyType, whatever the
                    // provider argument says.
                    key = SecretKeyFactory.getInstance(keyType).generateSecret(desKeySpec);
                    tries++;
                } catch (ClassNotFoundException e) {
                    fConstants.logger.error("Error reading SecretKey from keyfile <" + keyFile + ">. Recreating keyfile");
                    fConstants.logger.error(e);
                } finally {
                    if (in != null) {
                        // Closing the ObjectInputStream also closes the file stream, so the file
                        // stream is closed directly only when the ObjectInputStream was never
                        // built.
                        in.close();
                    } else if (fin != null) {
                        fin.close();
                    }
                }
            }
        }

        // Generate and store a new key when none was loaded
        if ((!loadIfAvaliable) || (tries == 0)) {
            KeyGenerator keyGen = null;
            try {
                if (provider == null) {
                    keyGen = KeyGenerator.getInstance(keyType);
                } else {
                    keyGen = KeyGenerator.getInstance(keyType, provider);
                }
            } catch (NoSuchProviderException pexc) {
                fConstants.logger.error("No such provider : " + provider);
                fConstants.logger.error(pexc);
                // A missing provider is rethrown as NoSuchAlgorithmException, so the declared
                // throws list needs no NoSuchProviderException.
                throw new NoSuchAlgorithmException("No such provider : " + provider, pexc);
            }

            // Only a random source is supplied, so the algorithm's default key size is used.
            keyGen.init(new SecureRandom());

            key = keyGen.generateKey();

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(keyType);

            try {
                // Asks the factory for the key as a DESKeySpec. Any failure, for example a key
                // type whose factory cannot produce that spec, is rethrown as
                // InvalidKeySpecException.
                desKeySpec = (DESKeySpec) keyFactory.getKeySpec(key, Class.forName("javax.crypto.spec.DESKeySpec"));
            } catch (Exception exc) {
                fConstants.logger.error("Exception creating DESKeySpec");
                fConstants.logger.error(exc);
                throw new InvalidKeySpecException("Exception creating DESKeySpec", exc);
            }

            ObjectOutputStream out = null;
            try {
                // FileOutputStream truncates an existing key file, so any earlier key in it is
                // lost.
                out = new ObjectOutputStream(new FileOutputStream(keyFile));
                // Writes the raw key as a single byte[] object, which is exactly what the
                // decrypting side casts back after readObject.
                out.writeObject(desKeySpec.getKey());
                out.flush();
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }

        Cipher c = Cipher.getInstance(cypherType);
        // The loaded or generated key must exist by here. The cipher type must match the one the
        // reader will use.
        c.init(Cipher.ENCRYPT_MODE, key);

        myOs = new CipherOutputStream(os, c);
        myBaseOs = os;
    }

    @Override
    public void write(int b) throws IOException {
        myOs.write(b);
    }

    @Override
    public void write(byte b[]) throws IOException {
        myOs.write(b);
    }

    @Override
    public void write(byte b[], int off, int len) throws IOException {
        myOs.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        // Bytes that do not yet fill a cipher block stay inside the cipher after this flush. They
        // are written only when the stream is closed.
        myOs.flush();
        myBaseOs.flush();
    }

    @Override
    public void close() throws IOException {
        // The cipher stream is closed first so that its final, padded block reaches the caller's
        // stream before that stream is closed.
        myOs.close();
        myBaseOs.close();
    }
}
