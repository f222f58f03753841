// Stand-in for the host agent's class loader destruction listener.
package org.zeroturnaround.javarebel;

public interface ClassLoaderDestructionListener {

  void onDestroy(ClassLoader cl);
}
