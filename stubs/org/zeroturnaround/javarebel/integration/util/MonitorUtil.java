// Working replacement for the host's utility package: a re-entrant monitor per thread and key,
// which marks a key as active on the entering thread only; it blocks no other thread.
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

public class MonitorUtil {

  private static final ThreadLocal counts = new ThreadLocal() {
    protected Object initialValue() {
      return new HashMap();
    }
  };

  public static void enter(Object key) {
    Map map = (Map) counts.get();
    Integer count = (Integer) map.get(key);
    map.put(key, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
  }

  public static void exit(Object key) {
    Map map = (Map) counts.get();
    Integer count = (Integer) map.remove(key);
    if (count != null && count.intValue() > 1) {
      map.put(key, Integer.valueOf(count.intValue() - 1));
    }
  }

  public static boolean isActive(Object key) {
    return ((Map) counts.get()).containsKey(key);
  }
}
