// Stand-in for the host agent's stop watch: stop() logs the time taken at trace level.
package org.zeroturnaround.javarebel;

public class StopWatch {

  private final Logger log;
  private final String name;
  private final long start = System.currentTimeMillis();

  StopWatch(Logger log, String name) {
    this.log = log;
    this.name = name;
  }

  public void stop() {
    log.trace("{} took {} ms", name, Long.valueOf(System.currentTimeMillis() - start));
  }
}
