package org.zeroturnaround.javarebel.integration.spring.beans;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The packages of a factory's scanned components, which BeansRescanner scans again.
 */
public class ScannedClassManager {

  private final Set packages = new LinkedHashSet();
  private boolean destroyed;

  public synchronized void addPackage(String name) {
    if (!destroyed) {
      packages.add(name);
    }
  }

  public synchronized String[] getPackages() {
    return (String[]) packages.toArray(new String[packages.size()]);
  }

  /**
   * No package is scanned again after this.
   */
  public synchronized void destroy() {
    destroyed = true;
    packages.clear();
  }
}
