// Stand-in for the host agent's class event listener.
package org.zeroturnaround.javarebel;

public interface ClassEventListener {

  int EVENT_RELOADED = 1;

  void onClassEvent(int eventType, Class klass);

  int priority();
}
