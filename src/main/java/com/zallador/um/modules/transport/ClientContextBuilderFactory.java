package com.zallador.um.modules.transport;

import java.net.URL;

/**
 * <p>
 * Factory to determine the required Client based on a URL String.
 * <p>
 * URL Format - protocol://authority/path?query
 * <p>
 * <ul>
 * <li>protocol - the communication protocol you wish to connect with, For example, tcp, ssl, shm,
 * rdma etc.
 * <li>authority - the host you wish to connect to and the port you wish to connect to, e.g
 * localhost:9000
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
 * <li>ssl://localhost:9000?trustStore=/my/trust/store.jks&trustStorePassword=sup<br>
 * <li>shm:///tmp/local.file <br>
 * </ul>
 * 
 */
public class ClientContextBuilderFactory {

  /**
   * Get an appropriate Client context builder based on address string supplied
   * 
   * @param address - serverAddress of Server to connect to.
   * @return ClientTransportContextBuilder
   */
  static public ClientContextBuilder getBuilder(String address) {
    try {

      String protocol = address.substring(0, address.indexOf(":"));
      address = "http" + address.substring(protocol.length());

      URL url = new URL(address);

      ClientContextBuilder builder;

      if (protocol.equalsIgnoreCase("tcp")) {
        builder = new ClientSocketTransportContext.Builder(url);
      } else if (protocol.equalsIgnoreCase("ssl")) {
        builder = new ClientSSLTransportContext.Builder(url);
      } else if (protocol.equalsIgnoreCase("shm")) {
        builder = new ClientSHMTransportContext.Builder(url);
      } else if (protocol.equalsIgnoreCase("rdma")) {
        builder = new ClientRDMATransportContext.Builder(url);
      } else {
        throw new IllegalArgumentException("Invalid protocol : " + protocol);
      }
      return builder;

    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid URL : " + address, e);
    }
  }
}
