// Stand-in for the host agent's logger factory.
package org.zeroturnaround.javarebel;

public class LoggerFactory {

  private static final LoggerFactory INSTANCE = new LoggerFactory();

  public static LoggerFactory getInstance() {
    return INSTANCE;
  }

  public Logger productPrefix(String prefix) {
    return new Logger(prefix);
  }
}
