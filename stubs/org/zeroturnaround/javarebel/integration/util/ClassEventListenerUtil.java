// Working replacement for the host's utility package: binds the context class loader of the
// binding thread to each class event.
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.ClassEventListener;

public class ClassEventListenerUtil {

  public static ClassEventListener bindContextClassLoader(final ClassEventListener listener) {
    final ClassLoader cl = Thread.currentThread().getContextClassLoader();
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class klass) {
        ClassLoader old = RequestListenerUtil.setContextClassLoader(cl);
        try {
          listener.onClassEvent(eventType, klass);
        } finally {
          RequestListenerUtil.setContextClassLoader(old);
        }
      }

      public int priority() {
        return listener.priority();
      }
    };
  }
}
