// Stand-in for the host agent's request listener.
package org.zeroturnaround.javarebel;

public interface RequestListener {

  int priority();

  boolean rawRequest(Object context, Object request, Object response);

  void beforeRequest();

  void requestFinally();
}
