package org.zeroturnaround.javarebel.integration.spring.beans;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.core.io.Resource;

/**
 * What the reloader keeps per bean factory.
 */
public class BeanFactoryData {

  private final ScannedClassManager scannedClassManager = new ScannedClassManager();
  private final Set changedBeans = Collections.synchronizedSet(new HashSet());
  private final Map lastModified = new HashMap();
  private final long created = System.currentTimeMillis();

  public ScannedClassManager getScannedClassManager() {
    return scannedClassManager;
  }

  /**
   * Names of changed beans, kept for JrConfigurationReloader.
   */
  public Set getChangedBeans() {
    return changedBeans;
  }

  /**
   * True when the resource changed since the previous call for it; the first call compares with
   * the time this data was made.
   */
  public synchronized boolean isModified(Resource resource) {
    long time;
    try {
      time = resource.lastModified();
    } catch (IOException e) {
      return false;
    }
    Long last = (Long) lastModified.put(resource, Long.valueOf(time));
    return time > (last == null ? created : last.longValue());
  }
}
