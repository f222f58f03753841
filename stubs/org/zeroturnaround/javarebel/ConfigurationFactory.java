// Stand-in for the host agent's configuration.
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {

  private static final ConfigurationFactory INSTANCE = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return INSTANCE;
  }

  /**
   * Milliseconds between two checks on requests: the system property host.checkInterval, 0 unless set.
   */
  public int getCheckInterval() {
    return Integer.getInteger("host.checkInterval", 0).intValue();
  }
}
