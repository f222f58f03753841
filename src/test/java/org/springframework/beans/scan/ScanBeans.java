package org.springframework.beans.scan;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Components of the scanned package; the test adds another Plugin after start-up.
 */
public class ScanBeans {

  public interface Plugin {
  }

  @Component
  public static class FirstPlugin implements Plugin {
  }

  @Component
  public static class Registry {
    @Autowired
    public List<Plugin> plugins;
  }
}
