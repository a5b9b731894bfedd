package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Configuration of a plain socket interface (nsp).
 */
public class fSocketConfig extends fBaseDriverConfig
{
    private String myAdapterAlias;
    private boolean isEnablePolicyServer = false;

    /**
     * A socket interface that starts with the realm.
     */
    public fSocketConfig(String name, String adapter, int port)
    {
        this(name, fConnectionDetails.PROTOCOL_IDENTIFIER.nsp, adapter, port, true);
    }

    public fSocketConfig(String name, fConnectionDetails.PROTOCOL_IDENTIFIER protocol, String adapter, int port, boolean autoStart)
    {
        super(name, protocol, adapter, port, autoStart);
    }

    /**
     * @param alias the name the adapter is known by (advertised in place of the bound address)
     */
    public void setAdapterAlias(String alias)
    {
        myAdapterAlias = alias;
    }

    /**
     * @return true if the interface answers socket policy file requests before the login
     */
    public boolean isEnablePolicyServer()
    {
        return isEnablePolicyServer;
    }

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException
    {
        super.writeExternal(out);
        writeOptional(out, myAdapterAlias);
        out.writeBoolean(isEnablePolicyServer);
    }

    @Override
    public void readExternal(fEventInputStream in) throws IOException
    {
        super.readExternal(in);
        myAdapterAlias = readOptional(in);
        isEnablePolicyServer = in.readBoolean();
    }
}
