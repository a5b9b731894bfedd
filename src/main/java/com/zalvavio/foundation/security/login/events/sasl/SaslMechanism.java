package com.zalvavio.foundation.security.login.events.sasl;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * The SASL mechanism the client chose, sent before the first SASL message.
 */
public class SaslMechanism implements fExternalable {
    private String myMechanismName;

    /**
     * @param mechanismName the mechanism (e.g. PLAIN), or null for one to be read
     */
    public SaslMechanism(String mechanismName) {
        myMechanismName = mechanismName;
    }

    public String getMechanismName() {
        return myMechanismName;
    }

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException {
        out.writeString(myMechanismName == null ? "" : myMechanismName);
    }

    @Override
    public void readExternal(fEventInputStream in) throws IOException {
        myMechanismName = in.readString();
    }
}
