package com.zalvavio.foundation.security.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * The password form of the internal user repository, which keeps a hash of each password rather
 * than the password. A client that pre-hashes its password for CRAM-MD5 or DIGEST-MD5 uses this
 * hash as the shared secret, so it matches what the repository holds.
 */
public final class fSAGInternalUserRepositoryAdapter {
    private static final String DEFAULT_HASH_TYPE = "SHA-256";

    private fSAGInternalUserRepositoryAdapter() {
    }

    /**
     * The stored form of a password: the Base64 of the digest of the UTF-8 user name followed by
     * the UTF-8 password (the user name salts the hash).
     *
     * @param username the user
     * @param password the clear password
     * @param hashType a MessageDigest algorithm, or null for SHA-256
     * @return the hashed password
     * @throws IllegalArgumentException if the algorithm is unknown
     */
    public static String hashedPassword(String username, String password, String hashType) {
        String algorithm = hashType == null ? DEFAULT_HASH_TYPE : hashType;
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unknown password hash type " + algorithm, e);
        }
        digest.update(username.getBytes(StandardCharsets.UTF_8));
        digest.update(password.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(digest.digest());
    }
}
