package com.zalvavio.foundation.security.login.events.sasl;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.Status;

import java.io.IOException;

/**
 * The state a SASL server reports ahead of each challenge it sends. The client keeps one event
 * and reads each new state into it.
 */
public class StatusEvent implements fExternalable {
    private Status myStatus;

    public StatusEvent(Status status) {
        myStatus = status;
    }

    public Status getStatus() {
        return myStatus;
    }

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException {
        out.writeInt(myStatus.getCode());
    }

    @Override
    public void readExternal(fEventInputStream in) throws IOException {
        myStatus = Status.fromCode(in.readInt());
    }
}
