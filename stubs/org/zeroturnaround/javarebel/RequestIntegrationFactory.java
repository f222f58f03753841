// Stand-in for the host agent's request integration: request() is the host's action of serving
// one request.
package org.zeroturnaround.javarebel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class RequestIntegrationFactory {

  private static final RequestIntegrationFactory INSTANCE = new RequestIntegrationFactory();

  private final Collection listeners = Collections.synchronizedSet(WeakUtil.createWeakHashSet());

  public static RequestIntegrationFactory getInstance() {
    return INSTANCE;
  }

  public void addRequestListener(RequestListener listener) {
    listeners.add(listener);
  }

  public void removeRequestListener(RequestListener listener) {
    listeners.remove(listener);
  }

  public void request() {
    for (Iterator it = Arrays.asList(listeners.toArray()).iterator(); it.hasNext();) {
      RequestListener listener = (RequestListener) it.next();
      try {
        listener.beforeRequest();
      } finally {
        listener.requestFinally();
      }
    }
  }
}
