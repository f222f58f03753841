// Stand-in for the host agent's integration: keeps the class loader destruction listeners, and
// destroyClassLoader is the host's action of destroying a class loader.
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class Integration {

  private final Map listeners = new WeakHashMap();

  public synchronized void addClassLoaderDestructionListener(ClassLoader cl, ClassLoaderDestructionListener listener) {
    List list = (List) listeners.get(cl);
    if (list == null) {
      list = new ArrayList();
      listeners.put(cl, list);
    }
    list.add(listener);
  }

  /**
   * Each listener of the class loader is told once.
   */
  public void destroyClassLoader(ClassLoader cl) {
    List list;
    synchronized (this) {
      list = (List) listeners.remove(cl);
    }
    if (list != null) {
      for (Iterator it = list.iterator(); it.hasNext();) {
        ((ClassLoaderDestructionListener) it.next()).onDestroy(cl);
      }
    }
  }
}
