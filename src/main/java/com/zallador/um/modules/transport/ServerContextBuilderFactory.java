package com.zallador.um.modules.transport;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;

import java.net.URL;

/**
 * <p>
 * Factory to determine the required Server based on a URL String
 * <p>
 * URL Format - protocol://authority/path?query
 * <p>
 * <ul>
 * <li>protocol - the communication protocol you wish to expose, For example, tcp, ssl, shm, rdma etc
 * <li>authority - the host you wish to expose and the port you wish to expose, e.g 0.0.0.0:9000
 * <li>path - the path, only used with SHM
 * <li>query - the optional query string to specify Server/Driver params
 * <ul>
 * <p>
 * Format is -param1=value1&param2=value2
 * <p>
 * e.g. localhost:9000?bufferSize=1024?CloseTimeout=10000
 * 
 * <p>
 * Examples
 * <ul>
 * <li>tcp://localhost:9000 <br>
 * <li>ssl://localhost:9000 <br>
 * <li>shm:///tmp/local.file <br>
 * <li>ssl://localhost:9000?keystore=/my/key/store.jks&keystorePassword=sup&certificateAlias=prod-
 * cert<br>
 * <li>ssl://localhost:9000?keystore=/my/key/store.jks&keystorePassword=sup&certificateAlias=prod-
 * cert&keyPassword=pass<br>
 * <li>shm:///tmp/local.file?bufferSize=1024&timeout=100<br>
 * <li>rdma://0.0.0.0:9000?port=9171<br>
 * </ul>
 * 
 * @see com.zallador.um.modules.transport.ServerContextBuilder
 */
public abstract class ServerContextBuilderFactory {

  /**
   * Get an appropriate Server context builder based on address string supplied
   * 
   * @param address - The address you want the Server to listen on (protocol://hostname:port)
   * @return ServerTransportContextBuilder
   */
  static public ServerContextBuilder getBuilder(String address) {
    try {
      String protocol = address.substring(0, address.indexOf(":"));
      address = "http" + address.substring(protocol.length());

      URL url = new URL(address);

      ServerContextBuilder builder;

      if (protocol.equalsIgnoreCase("tcp")) {
        builder = new ServerSocketTransportContext.Builder(url);
      } else if (protocol.equalsIgnoreCase("ssl")) {
        builder = new ServerSSLTransportContext.Builder(url);
      } else if (protocol.equalsIgnoreCase("shm")) {
        builder = new ServerSHMTransportContext.Builder(url);
      } else if (protocol.equalsIgnoreCase("rdma")) {
        builder = new ServerRDMATransportContext.Builder(url);
      } else {
        throw new IllegalArgumentException("Invalid protocol : " + protocol);
      }
      return builder;
    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid URL : " + address, e);
    }
  }

  /**
   * Used to parse a supplied URL into a specific ServerTransportContext type.
   * 
   * @param url The URL you want the server to listen on
   * @return ServerTransportContext
   */
  protected abstract ServerTransportContext parse(URL url);

  /**
   * Used to obtain the configuration object before a Server is created
   * 
   * @return The configuration object for a Server
   */
  protected abstract fDriverConfig getConfig();

  /**
   * Used to turn on Asynchronous mode for a supported transport
   */
  protected void enableAsync() {
  }
}
