// Stand-in for the host agent's logger: prints to standard output, filling each {} with the next
// argument. Messages below the level in the system property host.logLevel (trace, debug, info,
// warn, error; info unless set) are dropped; echo always prints.
package org.zeroturnaround.javarebel;

import java.util.Arrays;
import java.util.List;

public class Logger {

  private static final List LEVELS = Arrays.asList(new String[] { "trace", "debug", "info", "warn", "error" });

  private static final int LEVEL = LEVELS.indexOf(System.getProperty("host.logLevel", "info"));

  private final String prefix;

  Logger(String prefix) {
    this.prefix = prefix;
  }

  public boolean isTraceEnabled() {
    return LEVEL <= 0;
  }

  public boolean isInfoEnabled() {
    return LEVEL <= 2;
  }

  public void trace(String message, Object... args) {
    log(0, message, args);
  }

  public void debug(String message, Object... args) {
    log(1, message, args);
  }

  public void info(String message, Object... args) {
    log(2, message, args);
  }

  public void warn(String message, Object... args) {
    log(3, message, args);
  }

  public void error(String message, Object... args) {
    log(4, message, args);
  }

  public void error(Throwable t) {
    log(4, "", new Object[] { t });
  }

  public void echo(String message) {
    System.out.println(prefix + ": " + message);
  }

  public StopWatch createStopWatch(String name) {
    return new StopWatch(this, name);
  }

  /**
   * A Throwable left over after the {} are filled is printed with its stack trace.
   */
  private void log(int level, String message, Object[] args) {
    if (level < LEVEL) {
      return;
    }
    StringBuilder sb = new StringBuilder(prefix).append(' ').append(LEVELS.get(level)).append(": ");
    int from = 0;
    int arg = 0;
    for (int at = message.indexOf("{}"); at >= 0 && arg < args.length; at = message.indexOf("{}", from)) {
      sb.append(message, from, at).append(args[arg++]);
      from = at + 2;
    }
    System.out.println(sb.append(message.substring(from)));
    if (arg < args.length && args[args.length - 1] instanceof Throwable) {
      ((Throwable) args[args.length - 1]).printStackTrace(System.out);
    }
  }
}
