package com.zallador.um.modules.transport;

import com.zalvavio.foundation.drivers.fServerDriver;
import com.zallador.um.modules.log.Logger;

import java.io.IOException;

/**
 * Server side Transport. Can be used to bind to an address, allow Clients to connect and create a
 * Transport per connection.
 * 
 */
public class AsynchronousServerTransport implements ServerTransport {

  private final fServerDriver driver;

  /**
   * Needs to be called via a subclass.
   * 
   * @param driver The underyling driver implementation
   */
  protected AsynchronousServerTransport(fServerDriver driver) {
    this.driver = driver;
  }

  public void close() {
    try {
      driver.close();
    } catch (IOException e) {
      Logger.getLogger().log(e);
    }
  }

}
