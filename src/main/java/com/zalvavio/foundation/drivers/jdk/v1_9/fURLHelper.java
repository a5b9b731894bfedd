/*
 * Finds the HTTP proxy for a URL and opens a CONNECT tunnel through it. getProxyInfo returns the
 * first HTTP proxy the default selector lists for the URL, or null when there is none or the URL
 * is not a valid URI. getProxySocket connects to that proxy, sends the CONNECT request, and reads
 * the status line and headers one byte at a time with readLine. It returns the socket positioned
 * at the first byte of the tunnelled stream.
 */
package com.zalvavio.foundation.drivers.jdk.v1_9;

import com.zalvavio.foundation.drivers.jdk.URLHandler.fHTTPResponse;
import com.zalvavio.foundation.drivers.jdk.fHTTPSettingsFactory;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.jdk.fProxyInfo;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Proxy support over the JVM's ProxySelector (which follows the http(s).proxyHost/Port
 * properties), with tunnels opened by HTTP CONNECT.
 */
public class fURLHelper implements fHTTPSettingsFactory
{
    @Override
    public fProxyInfo getProxyInfo(URL url)
    {
        ProxySelector selector = ProxySelector.getDefault();
        // ProxySelector.setDefault(null) can leave no selector, and then no proxy is used.
        if (selector == null)
        {
            return null;
        }
        List<Proxy> proxies;
        try
        {
            proxies = selector.select(url.toURI());
        }
        catch (URISyntaxException | IllegalArgumentException e)
        {
            return null;
        }
        for (Proxy proxy : proxies)
        {
            // DIRECT and SOCKS entries, and addresses that are not socket addresses, are skipped,
            // so a list holding only DIRECT gives null.
            if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress)
            {
                InetSocketAddress address = (InetSocketAddress) proxy.address();
                return new fProxyInfo(address.getHostString(), address.getPort());
            }
        }
        return null;
    }

    @Override
    public Socket getProxySocket(fProxyInfo proxy, URL url) throws IOException
    {
        String target = url.getHost() + ":" + (url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
        Socket socket = fJDKHelper.createSocket(proxy.getHost(), proxy.getPort());
        try
        {
            // The connect timeout also bounds each read of the proxy's reply; a negative setting
            // clamps to 0, which waits without limit.
            socket.setSoTimeout(Math.max(0, fConnectionSettings.getSocketConnectTimeout()));
            StringBuilder request = new StringBuilder();
            request.append("CONNECT ").append(target).append(" HTTP/1.1\r\n");
            request.append("Host: ").append(target).append("\r\n");
            String auth = fEnvironment.getProxyAuthString();
            if (auth != null)
            {
                request.append("Proxy-Authorization: Basic ").append(auth).append("\r\n");
            }
            request.append("\r\n");
            OutputStream out = socket.getOutputStream();
            // ISO-8859-1 writes each char as one byte, as the request line and headers need.
            out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();

            InputStream in = socket.getInputStream();
            fHTTPResponse status = new fHTTPResponse(readLine(in));
            // skip the response headers, up to the empty line
            while (!readLine(in).isEmpty())
            {
            }
            // Only 200 opens the tunnel; any other status, e.g. 407 for missing proxy credentials,
            // ends in the catch below, which closes the socket.
            if (status.getResponse() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("Proxy " + proxy + " refused the tunnel to " + target + ": " + status);
            }
            // Reads through the tunnel then block without a timeout.
            socket.setSoTimeout(0);
            return socket;
        }
        catch (IOException e)
        {
            socket.close();
            throw e;
        }
    }

    /**
     * Reads one CRLF (or LF) terminated line a byte at a time, so nothing after the response
     * header is consumed from the tunnel.
     */
    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n')
        {
            if (b == -1)
            {
                throw new EOFException("Proxy closed the connection");
            }
            // Carriage returns are dropped wherever they occur, so CRLF and bare LF endings give
            // the same text.
            if (b != '\r')
            {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
