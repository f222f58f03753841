// Working replacement for the host's utility package: strings for log messages.
package org.zeroturnaround.javarebel.integration.util;

public class MiscUtil {

  public static String identityToString(Object o) {
    return o == null ? "null" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }

  public static String toString(Object o) {
    return String.valueOf(o);
  }
}
