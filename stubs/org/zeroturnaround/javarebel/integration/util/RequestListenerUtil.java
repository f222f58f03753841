// Working replacement for the host's utility package: binds the context class loader of the
// binding thread to the calls around each request.
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.RequestListener;

public class RequestListenerUtil {

  public static RequestListener bindContextClassLoader(final RequestListener listener) {
    final ClassLoader cl = Thread.currentThread().getContextClassLoader();
    return new RequestListener() {
      public int priority() {
        return listener.priority();
      }

      public boolean rawRequest(Object context, Object request, Object response) {
        return listener.rawRequest(context, request, response);
      }

      public void beforeRequest() {
        ClassLoader old = setContextClassLoader(cl);
        try {
          listener.beforeRequest();
        } finally {
          setContextClassLoader(old);
        }
      }

      public void requestFinally() {
        ClassLoader old = setContextClassLoader(cl);
        try {
          listener.requestFinally();
        } finally {
          setContextClassLoader(old);
        }
      }
    };
  }

  /**
   * Returns the thread's previous context class loader.
   */
  static ClassLoader setContextClassLoader(ClassLoader cl) {
    ClassLoader old = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(cl);
    return old;
  }
}
