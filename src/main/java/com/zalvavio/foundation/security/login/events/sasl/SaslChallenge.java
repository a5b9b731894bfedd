package com.zalvavio.foundation.security.login.events.sasl;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * One SASL message: a client's response or a server's challenge. The message may be absent
 * (null), which is not the same as empty: a SASL client must not evaluate a missing final
 * challenge, so the difference travels too.
 */
public class SaslChallenge implements fExternalable {
    private byte[] myChallenge;

    /**
     * An absent message, to send as such or to be filled by {@link #readExternal}.
     */
    public SaslChallenge() {
        this(null);
    }

    /**
     * @param challenge the message, or null for none
     */
    public SaslChallenge(byte[] challenge) {
        myChallenge = challenge;
    }

    /**
     * @return the message, or null if there is none
     */
    public byte[] getChallenge() {
        return myChallenge;
    }

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException {
        out.writeBoolean(myChallenge != null);
        if (myChallenge != null) {
            out.writeByteArray(myChallenge);
        }
    }

    @Override
    public void readExternal(fEventInputStream in) throws IOException {
        myChallenge = in.readBoolean() ? in.readByteArray() : null;
    }
}
