// Stand-in for the host agent's class reloader. It redefines no class: reloadClass is the host's
// action of reporting a class as reloaded, and checkAndReload reports a class whose class file
// changed since the host started or since it last reported it.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class ReloaderFactory {

  private static final ReloaderFactory INSTANCE = new ReloaderFactory();

  private final Collection listeners = Collections.synchronizedSet(WeakUtil.createWeakHashSet());
  private final Map classFileTimes = Collections.synchronizedMap(new WeakHashMap());
  private final long started = System.currentTimeMillis();

  public static ReloaderFactory getInstance() {
    return INSTANCE;
  }

  public void addClassReloadListener(ClassEventListener listener) {
    listeners.add(listener);
  }

  public void removeClassReloadListener(ClassEventListener listener) {
    listeners.remove(listener);
  }

  public void checkAndReload(Class klass) {
    URL url = klass == null ? null : klass.getResource('/' + klass.getName().replace('.', '/') + ".class");
    if (url == null || !"file".equals(url.getProtocol())) {
      return;
    }
    long time;
    try {
      time = new File(url.toURI()).lastModified();
    } catch (URISyntaxException e) {
      return;
    }
    Long last = (Long) classFileTimes.put(klass, Long.valueOf(time));
    if (time > (last == null ? started : last.longValue())) {
      reloadClass(klass);
    }
  }

  public void reloadClass(Class klass) {
    for (Iterator it = Arrays.asList(listeners.toArray()).iterator(); it.hasNext();) {
      ((ClassEventListener) it.next()).onClassEvent(ClassEventListener.EVENT_RELOADED, klass);
    }
  }
}
