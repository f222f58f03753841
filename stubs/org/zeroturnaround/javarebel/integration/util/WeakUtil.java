// Working replacement for the host's utility package: weak collections and listeners.
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;

public class WeakUtil {

  public static Set createWeakHashSet() {
    return Collections.newSetFromMap(new WeakHashMap());
  }

  /**
   * The returned listener holds the given one weakly, and does nothing once it is collected.
   */
  public static ClassLoaderDestructionListener weakCDL(ClassLoaderDestructionListener listener) {
    final WeakReference ref = new WeakReference(listener);
    return new ClassLoaderDestructionListener() {
      public void onDestroy(ClassLoader cl) {
        ClassLoaderDestructionListener target = (ClassLoaderDestructionListener) ref.get();
        if (target != null) {
          target.onDestroy(cl);
        }
      }
    };
  }
}
