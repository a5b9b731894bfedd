package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

/**
 * Configuration of an HTTP interface (nhp): the HTTP features it offers (HTTP/1.1, WebSocket,
 * native comet), response compression, the origins allowed to make cross-origin requests, extra
 * response headers and the plugins it serves.
 */
public class fHTTPConfig extends fSocketConfig
{
    private String myAllowedOrigins = "";
    private boolean isAllowCrossOriginCredentials = false;
    private boolean isEnableGZIP = false;
    private int myMinimumBytesBeforeGZIP = 1000;
    private boolean isHTTP11Enabled = true;
    private boolean isWebSocketEnabled = true;
    private boolean isNativeCometAllowed = false;
    private Hashtable<String, String> myCustomHeaders = new Hashtable<String, String>();
    private Vector<fPluginConfig> myPlugins = new Vector<fPluginConfig>();

    /**
     * An HTTP interface that starts with the realm.
     */
    public fHTTPConfig(String name, String adapter, int port)
    {
        this(name, fConnectionDetails.PROTOCOL_IDENTIFIER.nhp, adapter, port);
    }

    protected fHTTPConfig(String name, fConnectionDetails.PROTOCOL_IDENTIFIER protocol, String adapter, int port)
    {
        super(name, protocol, adapter, port, true);
    }

    /**
     * @return the origins allowed to make cross-origin requests, comma separated; "*" allows all
     */
    public String getAllowedOrigins()
    {
        return myAllowedOrigins;
    }

    /**
     * @return the allowed origins one per element, trimmed, empty entries dropped
     */
    public String[] getAllowedOriginsAsArray()
    {
        return Arrays.stream(myAllowedOrigins.split(","))
                .map(String::trim)
                .filter(origin -> !origin.isEmpty())
                .toArray(String[]::new);
    }

    /**
     * @return true if any origin may make cross-origin requests
     */
    public boolean isAllowedAllOrigins()
    {
        for (String origin : getAllowedOriginsAsArray())
        {
            if (origin.equals("*"))
            {
                return true;
            }
        }
        return false;
    }

    public boolean isAllowCrossOriginCredentials()
    {
        return isAllowCrossOriginCredentials;
    }

    public boolean getEnableGZIP()
    {
        return isEnableGZIP;
    }

    /**
     * @return the smallest response, in bytes, that is compressed when GZIP is enabled
     */
    public int getMinimumBytesBeforeGZIP()
    {
        return myMinimumBytesBeforeGZIP;
    }

    public boolean isHTTP11Enabled()
    {
        return isHTTP11Enabled;
    }

    public boolean isWebSocketEnabled()
    {
        return isWebSocketEnabled;
    }

    public boolean isNativeCometAllowed()
    {
        return isNativeCometAllowed;
    }

    /**
     * @return header name to value, added to every response of the interface
     */
    public Hashtable<String, String> getCustomHeaders()
    {
        return myCustomHeaders;
    }

    /**
     * @return the plugins the interface serves
     */
    public Vector<fPluginConfig> getPlugin()
    {
        return myPlugins;
    }

    /**
     * Replaces the plugins the interface serves.
     */
    public void setPlugin(Vector<fPluginConfig> plugins)
    {
        myPlugins = plugins != null ? plugins : new Vector<fPluginConfig>();
    }

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException
    {
        super.writeExternal(out);
        out.writeString(myAllowedOrigins);
        out.writeBoolean(isAllowCrossOriginCredentials);
        out.writeBoolean(isEnableGZIP);
        out.writeInt(myMinimumBytesBeforeGZIP);
        out.writeBoolean(isHTTP11Enabled);
        out.writeBoolean(isWebSocketEnabled);
        out.writeBoolean(isNativeCometAllowed);
        out.writeInt(myCustomHeaders.size());
        for (Map.Entry<String, String> header : myCustomHeaders.entrySet())
        {
            out.writeString(header.getKey());
            out.writeString(header.getValue());
        }
        out.writeInt(myPlugins.size());
        for (fPluginConfig plugin : myPlugins)
        {
            plugin.write(out);
        }
    }

    @Override
    public void readExternal(fEventInputStream in) throws IOException
    {
        super.readExternal(in);
        myAllowedOrigins = in.readString();
        isAllowCrossOriginCredentials = in.readBoolean();
        isEnableGZIP = in.readBoolean();
        myMinimumBytesBeforeGZIP = in.readInt();
        isHTTP11Enabled = in.readBoolean();
        isWebSocketEnabled = in.readBoolean();
        isNativeCometAllowed = in.readBoolean();
        myCustomHeaders = new Hashtable<String, String>();
        int headers = in.readInt();
        for (int i = 0; i < headers; i++)
        {
            String key = in.readString();
            myCustomHeaders.put(key, in.readString());
        }
        myPlugins = new Vector<fPluginConfig>();
        int plugins = in.readInt();
        for (int i = 0; i < plugins; i++)
        {
            myPlugins.add(fPluginConfig.read(in));
        }
    }
}
