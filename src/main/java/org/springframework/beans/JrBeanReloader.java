/*
 * Keeps the singleton beans of one Spring bean factory current while classes and bean definitions
 * change at runtime. Each instance joins a shared set of reloaders and registers as a request,
 * class-event and class-loader-destruction listener. Static entry points find the reloader whose
 * factory is the same object and hand the call to it. Changed classes are queued per thread. A
 * reload pass runs before a request, at most once per check interval, or as soon as a class event
 * creates a new queue. The pass reloads properties, XML definitions and scanned beans,
 * re-instantiates singletons, optionally post-processes, reconfigures queued beans and then
 * re-autowires queued names, all with a shared monitor key entered so that no nested pass starts.
 */
package org.springframework.beans;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.beans.factory.config.PropertyResourceConfigurer;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderSupport;
import org.springframework.core.type.AnnotationMetadata;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.spring.beans.BeanWithDefinition;
import org.zeroturnaround.javarebel.integration.spring.beans.BeansRescanner;
import org.zeroturnaround.javarebel.integration.spring.beans.PropertiesFactoryBeanHelper;
import org.zeroturnaround.javarebel.integration.spring.beans.SpringBeansPlugin;
import org.zeroturnaround.javarebel.integration.spring.beans.XmlBeanDefinitionManager;
import org.zeroturnaround.javarebel.integration.util.ClassEventListenerUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.RequestListenerUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Acts on three callbacks: beforeRequest starts a throttled check, onClassEvent queues a redefined
 * class, and onDestroy shuts the instance down when either watched class loader goes away.
 */
public final class JrBeanReloader implements RequestListener, ClassEventListener, ClassLoaderDestructionListener {

  private static final Logger log =
      LoggerFactory.getInstance().productPrefix("Spring");

  /**
   * Minimum gap between passes started through doCheckAndReloadBeanDefinitions, compared against
   * millisecond timestamps held in lastCheck.
   */
  private static final int CHECK_INTERVAL =
    ConfigurationFactory.getInstance().getCheckInterval();

  /**
   * Matched against the exact runtime class name of the unwrapped bean in reprocessSingleton, so a
   * subclass of a listed type is still reconfigured.
   */
  public static final Set BEAN_TYPES_NOT_TO_RELOAD = new HashSet(Arrays.asList(new String[] {
    "org.springframework.security.web.authentication.rememberme.TokenBasedRememberMeServices",
    "org.springframework.flex.messaging.MessageDestinationFactory",
  }));

  public static final Set FACTORY_TYPES_NOT_TO_RELOAD = new HashSet(Arrays.asList(new String[] {
    "org.apache.camel.spring.CamelContextFactoryBean",
  }));

  /**
   * Gates scheduleAnnotatedBeansForReload, which returns at once when this is false.
   */
  private static final boolean ANNOTATED_BEANS_ENABLED;
  static {
    boolean result = false;
    try {
      // A LinkageError is caught as well, so a class that is present but fails to link counts as
      // absent.
      JrBeanReloader.class.getClassLoader().loadClass("org.springframework.beans.factory.annotation.AnnotatedBeanDefinition");
      result = true;
    } catch (ClassNotFoundException e) {
      // Silent.
    } catch (LinkageError e) {
      // Silent.
    }
    ANNOTATED_BEANS_ENABLED = result;
    log.info("AnnotatedBeanDefinition found: " + result);
  }

  private static final boolean AUTOWIRE_BEAN_ENABLED;
  static {
    boolean result = false;
    try {
      // Only a method declared on AutowireCapableBeanFactory itself counts; the flag decides
      // whether beans without a registered definition are autowired.
      AutowireCapableBeanFactory.class.getDeclaredMethod("autowireBean", new Class[] { Object.class });
      result = true;
    } catch (SecurityException e) {
      // silent
    } catch (NoSuchMethodException e) {
      // silent
    }
    log.info("AutowireCapableBeanFactory.autowireBean() found: " + result);
    AUTOWIRE_BEAN_ENABLED = result;
  }

  /**
   * Static lookups iterate over a toArray snapshot, so reloaders may be added while another thread
   * walks the set.
   */
  private static final Collection springBeanReloaders =
      Collections.synchronizedSet(WeakUtil.createWeakHashSet());

  /**
   * Notified through beansMayHaveChanged once a queue run has handled at least one class, and also
   * whenever beansMayHaveChanged(List) gets a non-empty list.
   */
  private static final Collection springBeanEventListeners =
      Collections.synchronizedSet(WeakUtil.createWeakHashSet());

  /**
   * Per-thread LinkedHashSet of classes. It is created by queueClassChanged, drained by
   * processQueue, and set back to null once empty, which lets the next queued class start a new
   * pass.
   */
  private final ThreadLocal changedClasses = new ThreadLocal();
  /**
   * Per-thread set of bean names awaiting re-autowiring; names that cannot be handled yet stay in
   * it for later passes.
   */
  private final ThreadLocal needsAutowire = new ThreadLocal();
  /**
   * Per-thread flag set when a PropertyResourceConfigurer class is queued; read and cleared by
   * isPropertyResourceConfigurerBeanDefChanged.
   */
  private final ThreadLocal propertyResourceConfigurerBeanDefChanged = new ThreadLocal();

  private final JrDefaultListableBeanFactory beanFactory;
  private final ClassEventListener classReloaderRef;
  private final RequestListener requestListener;
  private final XmlBeanDefinitionManager xmlBeanDefManager;

  /**
   * Starts at construction time, so the first request-driven check waits a full interval.
   */
  private volatile long lastCheck = System.currentTimeMillis();
  /**
   * Set by class events, added or changed definitions and annotated-bean scheduling. It is cleared
   * only after runPostProcessor returns, so a failing post-processor leaves it set for the next
   * pass.
   */
  private volatile boolean needsConfigurationPostProcessing;
  /**
   * Once set, onClassEvent and reloadBeanDefinitions return immediately.
   */
  private volatile boolean destroyed = false;

  /**
   * Key shared by every instance. isReloadingBeanDefinitions reports whether it is entered, which
   * tells beforeRegisterBeanDefinition that a pass is running.
   */
  private static final String RELOAD_KEY =
      "SPRING_RELOAD" + MiscUtil.identityToString(JrBeanReloader.class);

  /**
   * Static, so one call to setSpringInitializing blocks or allows passes for every reloader at
   * once.
   */
  private static volatile boolean springInitializing;

  public static final ThreadLocal disableMetadataCaching = new ThreadLocal();

  /**
   * The cast means only a JrDefaultListableBeanFactory is accepted; any other factory fails here
   * with a ClassCastException.
   */
  public JrBeanReloader(ConfigurableListableBeanFactory bf) {
    this.beanFactory = (JrDefaultListableBeanFactory) bf;
    springBeanReloaders.add(this);
    // The bound wrappers, not this, are registered with the factories, and they are kept in fields
    // so that destroy removes exactly the same objects.
    classReloaderRef = ClassEventListenerUtil.bindContextClassLoader(this);
    xmlBeanDefManager = new XmlBeanDefinitionManager(beanFactory);
    requestListener = RequestListenerUtil.bindContextClassLoader(this);
    RequestIntegrationFactory.getInstance().addRequestListener(requestListener);
    ReloaderFactory.getInstance().addClassReloadListener(classReloaderRef);

    // Both the factory's loader and the bean class loader are watched, and destruction of either
    // one calls onDestroy.
    Integration integration = IntegrationFactory.getInstance();

    // bean factory CL:
    integration.addClassLoaderDestructionListener(bf.getClass().getClassLoader(), WeakUtil.weakCDL(this));
    // bean CL:
    integration.addClassLoaderDestructionListener(bf.getBeanClassLoader(), WeakUtil.weakCDL(this));

    // Referencing these classes loads them now. Any Throwable is only logged, so construction
    // still succeeds.
    try {
      PropertiesFactoryBean.class.getName();
      Resource.class.getName();
      PropertiesLoaderSupport.class.getName();
    } catch (Throwable e) {
      log.info("Problem with preloading classes: {} ", e.getMessage());
    }
  }

  private ClassEventListener getClassReloaderRef() {
    return classReloaderRef;
  }

  public void onDestroy(ClassLoader cl) {
    log.info("Destroying " + MiscUtil.identityToString(this) + " because " + MiscUtil.identityToString(cl) + " is being destroyed");
    destroy();
  }

  /**
   * destroyed is set first, so class events that arrive while listeners are being removed are
   * ignored. The instance stays in the reloader set, but every pass it is asked for returns at
   * once.
   */
  public void destroy() {
    log.trace("Destroying Spring reloader trace", new Exception());
    destroyed = true;
    ReloaderFactory.getInstance().removeClassReloadListener(getClassReloaderRef());
    RequestIntegrationFactory.getInstance().removeRequestListener(requestListener);
    beanFactory.getBeanFactoryData().getScannedClassManager().destroy();
    log.info(MiscUtil.identityToString(this) + " destroyed.");
  }

  public int priority() {
    return 999000;
  }

  public boolean rawRequest(Object context, Object request, Object response) {
    return false;
  }

  /**
   * Delegates to the throttled check, so most requests return without a pass.
   */
  public void beforeRequest() {
    log.trace("before request checking");
    doCheckAndReloadBeanDefinitions();
  }

  public void requestFinally() {
  }

  public static void addSpringBeanEventListener(JrBeanEventListener sbel) {
    springBeanEventListeners.add(sbel);
  }

  /**
   * A null or empty list does nothing. The names are only logged, because listeners are told that
   * something changed but not which beans.
   */
  public static void beansMayHaveChanged(List beanNames) {
    if (beanNames == null || beanNames.isEmpty()) {
      return;
    }

    if (log.isTraceEnabled()) {
      log.trace("Beans may have changed: {}", MiscUtil.toString(beanNames));
    }

    beansMayHaveChanged();
  }

  private static void beansMayHaveChanged() {
    // Iterating over an array copy lets listeners be added during notification without a
    // ConcurrentModificationException.
    for (Iterator it = Arrays.asList(springBeanEventListeners.toArray()).iterator(); it.hasNext();) {
      JrBeanEventListener sbel = (JrBeanEventListener)it.next();
      sbel.beansMayHaveChanged();
    }
  }

  /**
   * Returns true only when this call created the thread's queue; onClassEvent uses that to start a
   * pass. A FactoryBean class can also create an empty queue and return true.
   */
  private boolean queueClassChanged(Class klass) {
    log.trace("Queue changed class: {}", klass);
    Set queue = (Set)changedClasses.get();
    boolean newQueue = queue == null;
    if (newQueue) {
      queue = new LinkedHashSet();
      changedClasses.set(queue);
    }

    // FactoryBean classes never enter the queue. With factory-bean reloading on, each singleton
    // that is an instance of the class is destroyed instead.
    if (FactoryBean.class.isAssignableFrom(klass)) {
      if ( SpringBeansPlugin.RELOAD_FACTORYBEANS ) {
        Object[] singletons = beanFactory.jrGetSingletons().entrySet().toArray();
        for (int i = 0; i < singletons.length; i++) {
          Map.Entry ent = (Map.Entry) singletons[i];
          if (klass.isInstance(((BeanWithDefinition) ent.getValue()).getBean())) {
            JrConfigurationReloader.getInstance().destroyBean(beanFactory, (String) ent.getKey());
          }
        }
      }
    } else {
      // The class is added, then removed again if no matching singleton survives. Example: one
      // matching singleton with 2 constructor arguments and constructor reloading on is destroyed,
      // the map becomes empty, and the class leaves the queue.
      queue.add(klass);
      // This also reports the matching bean names to the configuration reloader through
      // beansChanged.
      Map map = unwrapSingletons(klass);

      if (SpringBeansPlugin.RELOAD_CONSTRUCTORS) {
        // drop those with constructor arguments:
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
          Map.Entry ent = (Map.Entry)i.next();
          String name = (String)ent.getKey();
          BeanWithDefinition bwd = (BeanWithDefinition)ent.getValue();
          if (bwd.getBeanDefinition().getConstructorArgumentValues().getArgumentCount() > 0) {
            i.remove();
            log.info("Removing singleton due to constructor arguments change: "+name);
            JrConfigurationReloader.getInstance().destroyBean(beanFactory, name);
          }
        }
      }

      if (map.isEmpty()) {
        queue.remove(klass); // no matching singletons left
      }
    }

    // The sweep runs with the reload key entered; exiting in finally keeps enter and exit balanced
    // even if a cast inside fails.
    MonitorUtil.enter(RELOAD_KEY);
    try {
      if (PropertyResourceConfigurer.class.isAssignableFrom(klass)) {
        propertyResourceConfigurerBeanDefChanged.set(Boolean.TRUE);
      }

      Object[] allSingletons = this.beanFactory.jrGetSingletons().entrySet().toArray();
      for ( int i=0; i < allSingletons.length; i++ ) {
        Map.Entry beanEntry = (Map.Entry) allSingletons[i];
        RootBeanDefinition bd = ((BeanWithDefinition) beanEntry.getValue()).getBeanDefinition();
        // Any singleton whose definition carries the configuration-class attribute equal to klass
        // gets its registered definition pointed at the new class object. A missing registered
        // definition is skipped.
        Class configurationClass = (Class) bd.getAttribute("com.zeroturnaround.jrebel.spring.configuration.class");
        if ( klass == configurationClass) {
          try {
            AbstractBeanDefinition beanDefinition = (AbstractBeanDefinition)beanFactory.getBeanDefinition((String) beanEntry.getKey());
            beanDefinition.setBeanClass(klass);
            log.debug("configurationClass match "+klass.getName());
          } catch (NoSuchBeanDefinitionException e) {
            continue;
          }
        }
      }
    } finally {
      MonitorUtil.exit(RELOAD_KEY);
    }

    return newQueue;
  }

  public void addNeedsAutowire(String name) {
    addNeedsAutowire(Collections.singletonList(name));
  }

  /**
   * LinkedHashSet keeps first-queued order and drops duplicate names.
   */
  public void addNeedsAutowire(List names) {
    log.debug("Queuing beans for repopulation: {}", names);
    Set queue = (Set)needsAutowire.get();
    if (queue == null) {
      queue = new LinkedHashSet();
      needsAutowire.set(queue);
    }
    queue.addAll(names);
  }

  /**
   * Only the first reloader bound to the same factory object is used; with no match the names are
   * dropped.
   */
  public static void addNeedsAutowire(JrDefaultListableBeanFactory bf, List names) {
    for (Iterator it = Arrays.asList(springBeanReloaders.toArray()).iterator(); it.hasNext();) {
      JrBeanReloader sbr = (JrBeanReloader)it.next();
      if (sbr.beanFactory == bf) {
        sbr.addNeedsAutowire(names);
        break;
      }
    }
  }

  /**
   * eventType is not looked at. Only classes the factory reports as singleton classes are handled,
   * and only when mayProcessClassEvent allows it.
   */
  public void onClassEvent(int eventType, Class klass) {
    if (destroyed) {
      return;
    }

    if ( beanFactory.hasSingletonClass(klass) && mayProcessClassEvent() ) {
      // Setting the flag before queuing means the next pass post-processes even when this event
      // does not start one itself.
      needsConfigurationPostProcessing = true;
    } else {
      return;
    }

    StopWatch sw = log.createStopWatch("JrBeanReloader.onClassEvent");
    try {
      // Only the event that creates the thread's queue starts a pass here; classes queued while
      // the queue exists are handled by the pass that drains it.
      if (queueClassChanged(klass)) {
        reloadBeanDefinitions();
      }
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  /**
   * Returns false only for an eager, concrete singleton definition with no existing instance,
   * checked in the order shown; any other definition is skipped.
   */
  public static boolean checkSkipBeanDefinition(JrDefaultListableBeanFactory bf, String beanName, BeanDefinition bd) {
    if (!bd.isSingleton()) {
      log.trace("Skipping bean (non-singleton): {}", beanName);
      return true;
    }
    if (bd.isAbstract()) {
      log.trace("Skipping bean (abstract): {}", beanName);
      return true;
    }
    if (bd.isLazyInit()) {
      log.trace("Skipping bean (lazy-init): {}", beanName);
      return true;
    }
    if (bf.containsSingleton(beanName)) {
      log.trace("Skipping bean (existing): {}", beanName);
      return true;
    }
    log.trace("New singleton: {}", beanName);
    return false;
  }

  /**
   * Each name goes to the reloader bound to the same factory object; a null list throws a
   * NullPointerException.
   */
  public static void beanDefinitionsAdded(Object defaultListableBeanFactory, List beanNames) {
    for (Iterator i = beanNames.iterator(); i.hasNext();) {
      String beanName = (String)i.next();

      for (Iterator it = Arrays.asList(springBeanReloaders.toArray()).iterator(); it.hasNext();) {
        JrBeanReloader sbr = (JrBeanReloader)it.next();
        if (sbr.beanFactory == defaultListableBeanFactory) {
          sbr.beanDefinitionAdded(beanName);
          break;
        }
      }
    }
  }

  /**
   * The flag is set even for a null name, which only suppresses the log line.
   */
  private void beanDefinitionAdded(String beanName) {
    needsConfigurationPostProcessing = true;
    if (beanName == null) return;
    log.echo("Adding bean '" + beanName + "'");
  }

  public static void beforeRegisterBeanDefinition(Object defaultListableBeanFactory, String name, BeanDefinition def) {
    for (Iterator it = Arrays.asList(springBeanReloaders.toArray()).iterator(); it.hasNext();) {
      JrBeanReloader sbr = (JrBeanReloader)it.next();
      if (sbr.beanFactory == defaultListableBeanFactory) {
        sbr.beforeRegisterBeanDefinition(name, def);
        break;
      }
    }
  }

  /**
   * Acts only during a pass. The old definition is removed first, then the singleton is destroyed,
   * kept, or queued depending on how the definition changed.
   */
  public void beforeRegisterBeanDefinition(String name, BeanDefinition def) {
    if (isReloadingBeanDefinitions()) {
      BeanDefinition oldDef = (BeanDefinition) this.beanFactory.jrGetBeanDefinitionMap().get(name);
      this.beanFactory.jrRemoveBeanDefinition(name);
      if (oldDef != null) {
        // Beans changed through a redefined configuration class keep their instance; the
        // queueClassChanged sweep has already updated their definition.
        if (oldDef.getAttribute("com.zeroturnaround.jrebel.spring.configuration.class") != null) {
          return; // we do not have to destroy bean that was changed due to class redefined
        }
        String className = oldDef.getBeanClassName();
        if (className != null) {
          // A different class name, including a null new name, destroys the singleton so it is
          // rebuilt from the new definition.
          if (!className.equals(def.getBeanClassName())) {
            log.info("Removing singleton due to class change: "+name);
            JrConfigurationReloader.getInstance().destroyBean(beanFactory, name);
            return;
          }
        }
      }
      Object bean = this.beanFactory.getSingleton(name);
      if (bean != null) {
        log.trace("Refreshing singleton: " + name + ", class: " + bean.getClass());
        if (SpringBeansPlugin.RELOAD_CONSTRUCTORS) {
          try {
            // With constructor reloading on, a new definition with constructor arguments forces
            // destruction, because configureBean cannot re-run a constructor.
            if (def.getConstructorArgumentValues().getArgumentCount() > 0) {
              log.info("Removing singleton with constructor arguments: "+name);
              JrConfigurationReloader.getInstance().destroyBean(beanFactory, name);
              return;
            }
          } catch (NoSuchBeanDefinitionException e) {
            log.error(e);
          }
        }
        // The bean's class is reloaded before the definitions are compared, so the reconfiguration
        // that follows sees current code.
        ReloaderFactory.getInstance().checkAndReload(bean.getClass());
        if (oldDef != null) {
          // Equal definitions leave the bean alone. A changed one destroys a factory bean when
          // factory-bean reloading is on; otherwise it queues the unwrapped class and requests
          // post-processing.
          if (!def.equals(oldDef)) {
            if ( SpringBeansPlugin.RELOAD_FACTORYBEANS && (bean instanceof FactoryBean)) {
              log.info("Removing factory bean: "+name);
              JrConfigurationReloader.getInstance().destroyBean(beanFactory, name);
              return;
            }

            needsConfigurationPostProcessing = true;
            queueClassChanged(JrBeanWrapper.unwrap(bean).getClass());
          }
        }
      }
    }
  }

  /**
   * Read-and-clear: after returning true it returns false on this thread until a
   * PropertyResourceConfigurer class is queued again. An unknown factory gives false.
   */
  public static boolean isPropertyResourceConfigurerBeanDefChanged(ConfigurableListableBeanFactory bf) {
    for (Iterator it = Arrays.asList(springBeanReloaders.toArray()).iterator(); it.hasNext();) {
      JrBeanReloader sbr = (JrBeanReloader)it.next();
      if (sbr.beanFactory == bf) {
        Boolean b = (Boolean)sbr.propertyResourceConfigurerBeanDefChanged.get();
        boolean result = (b != null) && b.booleanValue();
        sbr.propertyResourceConfigurerBeanDefChanged.set(Boolean.FALSE);
        return result;
      }
    }
    return false;
  }

  /**
   * Events are processed when the factory is unlocked, or when the current thread holds its lock
   * and so cannot deadlock by waiting on it.
   */
  private boolean mayProcessClassEvent() {
    return !beanFactory.isLocked() || Thread.holdsLock(beanFactory.getBeanFactoryLock());
  }

  public static boolean isReloadingBeanDefinitions() {
    return MonitorUtil.isActive(RELOAD_KEY);
  }

  /**
   * Returns at once while a pass is active, so nested triggers do not start another pass.
   */
  public static void checkAndReloadBeanDefinitions(Object defaultListableBeanFactory) {
    if (isReloadingBeanDefinitions()) return;

    for (Iterator it = Arrays.asList(springBeanReloaders.toArray()).iterator(); it.hasNext();) {
      JrBeanReloader sbr = (JrBeanReloader)it.next();
      if (sbr.beanFactory == defaultListableBeanFactory) {
        sbr.doCheckAndReloadBeanDefinitions();
        break;
      }
    }
  }

  private void doCheckAndReloadBeanDefinitions() {
    // Example: with an interval of 3000 and lastCheck at t, a call at t+2000 returns and a call at
    // t+3000 runs. lastCheck is taken after the pass ends, so a long pass pushes the next check
    // back.
    if (lastCheck + CHECK_INTERVAL > System.currentTimeMillis()) {
      return;
    }

    reloadBeanDefinitions();
    lastCheck = System.currentTimeMillis();
  }

  /**
   * Each reloader applies its own throttle, so some may run while others skip.
   */
  public static void checkAndReloadBeanDefinitions() {
    for (Iterator it = Arrays.asList(springBeanReloaders.toArray()).iterator(); it.hasNext();) {
      JrBeanReloader sbr = (JrBeanReloader)it.next();
      sbr.doCheckAndReloadBeanDefinitions();
    }
  }

  /**
   * The result of the instance call is dropped, so this only queues the class and never starts a
   * pass.
   */
  public static void queueClassChanged(Class klass, Object beanFactory) {
    for (Iterator it = Arrays.asList(springBeanReloaders.toArray()).iterator(); it.hasNext();) {
      JrBeanReloader sbr = (JrBeanReloader)it.next();
      if (sbr.beanFactory == beanFactory) {
        sbr.queueClassChanged(klass);
        break;
      }
    }
  }

  private void reloadBeanDefinitions() {
    // Both guards are checked before the key, so a blocked or destroyed reloader never enters it.
    if (springInitializing || destroyed) {
      return;
    }

    if (!isReloadingBeanDefinitions()) {
      MonitorUtil.enter(RELOAD_KEY);
      try {
        reloadBeanDefinitionsInternal();
      } finally {
        MonitorUtil.exit(RELOAD_KEY);
      }
    }
  }

  /**
   * The order matters: sources are refreshed, then singleton and configuration classes are
   * reloaded, then singletons are re-instantiated, then post-processing, queued classes and
   * autowiring follow, so each step sees the results of the one before.
   */
  private void reloadBeanDefinitionsInternal() {
    StopWatch sw = log.createStopWatch("JrBeanReloader.reloadBeanDefinitions");
    try {
      PropertiesFactoryBeanHelper.checkAndReloadProperties(beanFactory);
      xmlBeanDefManager.checkAndReload();
      BeansRescanner.checkRescan(beanFactory);

      String[] names = this.beanFactory.getSingletonNames();
      for (int i = 0; i < names.length; i++) {
        Object bean = this.beanFactory.getSingleton(names[i]);
        if (bean != null) {
          ReloaderFactory.getInstance().checkAndReload(bean.getClass());
        }
      }

      Object[] allSingletons = this.beanFactory.jrGetSingletons().entrySet().toArray();
      for ( int i=0; i < allSingletons.length; i++ ) {
        Map.Entry beanEntry = (Map.Entry) allSingletons[i];
        RootBeanDefinition bd = ((BeanWithDefinition) beanEntry.getValue()).getBeanDefinition();
        Class configurationClass = (Class) bd.getAttribute("com.zeroturnaround.jrebel.spring.configuration.class");
        ReloaderFactory.getInstance().checkAndReload(configurationClass);
      }

      this.beanFactory.jrReInstantiateSingletons();

      if (needsConfigurationPostProcessing) {
        JrConfigurationReloader.getInstance().runPostProcessor(this, beanFactory);
        needsConfigurationPostProcessing = false;
      }
      // A null filter selects every queued class.
      this.processQueue(null);
      this.processNeedsAutowire();

      // The scanned marker is dropped from every abstract definition after each pass, so it only
      // lives for a single pass.
      names = this.beanFactory.getBeanDefinitionNames();
      for (int i = 0; i < names.length; i++) {
        BeanDefinition bd = this.beanFactory.getBeanDefinition(names[i]);
        if (bd instanceof AbstractBeanDefinition) {
          ((AbstractBeanDefinition) bd).removeAttribute("org.zeroturnaround.jrebel.spring.scanned");
        }
      }
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  /**
   * A name stays queued when it has no singleton entry, no resolved bean class or a null unwrapped
   * bean, and is retried on later passes. Handled names are removed even if afterPropertiesSet
   * fails.
   */
  public void processNeedsAutowire() {
    Set queue = (Set)needsAutowire.get();
    if (queue == null) {
      return;
    }

    log.debug("Queued for repopulation: {}", queue);
    for (Iterator i = queue.iterator(); i.hasNext();) {
      String dependentName = (String)i.next();
      BeanWithDefinition bwd = (BeanWithDefinition)this.beanFactory.jrGetSingletons().get(dependentName);
      if (bwd == null) {
        continue;
      }

      RootBeanDefinition bd = bwd.getBeanDefinition();
      if (!bd.hasBeanClass()) {
        continue;
      }

      Object bean = JrBeanWrapper.unwrap(bwd.getBean());
      if (bean == null) {
        log.trace("Unwrapped bean '{}' is null.", dependentName);
        continue;
      }

      log.echo("Autowiring annotations for bean '" + dependentName + "' [" + bean.getClass().getName() + "]");

      try {
        // The lookup probes for a registered definition. Its NoSuchBeanDefinitionException, or one
        // from configureBean, falls back to jrAutowire with the definition stored alongside the
        // singleton.
        this.beanFactory.getBeanDefinition(dependentName);
        this.beanFactory.configureBean(bean, dependentName);
      } catch (NoSuchBeanDefinitionException e) {
        log.warn("Failed reconfiguring, fast autowire", e);
        this.beanFactory.jrAutowire(dependentName, bean, bd);
      }

      // Initialization is re-run after rewiring; any failure is logged and does not stop the loop.
      if (bean instanceof InitializingBean) {
        try {
          ((InitializingBean)bean).afterPropertiesSet();
        } catch (Exception e) {
          log.error(e);
        }
      }

      i.remove();
    }
  }

  /**
   * Classes the filter rejects stay queued. The scan repeats until a full sweep selects nothing,
   * and a ConcurrentModificationException, such as one caused by a nested queueClassChanged on
   * this thread, restarts it.
   */
  public void processQueue(JrBeanClassFilter filter) {
    Set queue = (Set)changedClasses.get();
    if (queue == null) {
      return;
    }

    try {
      if (queue.isEmpty()) {
        return;
      }

      boolean hasChangedClasses = false;

      boolean process = true;
      while (process) {
        process = false;

        try {
          for (Iterator i = queue.iterator(); i.hasNext();) {
            Class klass = (Class)i.next();
            if (filter != null) {
              if (!filter.filter(klass)) {
                continue;
              }
            }

            process = true;
            hasChangedClasses = true;
            // Removing the class before reprocessing means a class whose reprocessing throws is
            // not retried in this loop.
            i.remove();

            if (klass == null) {
              continue;
            }

            // Configurer classes are consumed without reconfiguration; their change is reported
            // through the per-thread flag set in queueClassChanged.
            if (PropertyResourceConfigurer.class.isAssignableFrom(klass)) {
              continue;
            }

            try {
              this.unwrapAndReprocessSingletons(filter, klass);
            } catch (Exception e) {
              log.error(e);
            }
          }
        } catch (ConcurrentModificationException e) {
          process = true;
        }
      }

      // Listeners are notified once per call, not once per class.
      if (hasChangedClasses) {
        try {
          beansMayHaveChanged();
        } catch (Exception e) {
          log.error(e);
        }
      }
    } finally {
      // The queue is reset to null only when empty. Classes a filter left behind keep it alive, so
      // the next queueClassChanged on this thread returns false and starts no pass.
      if (queue.isEmpty()) {
        changedClasses.set(null);
      }
    }
  }

  private void unwrapAndReprocessSingletons(JrBeanClassFilter filter, Class klass) {
    reprocessSingletons(filter, klass, unwrapSingletons(klass));
  }

  /**
   * Collects singletons whose unwrapped bean is an instance of klass or a subtype, skipping
   * factory definitions and null beans. The unwrapped instance is stored under the same
   * definition, and the names are reported even when none match.
   */
  private Map unwrapSingletons(Class klass) {
    Map singletons = new HashMap();
    Object[] allSingletons = beanFactory.jrGetSingletons().entrySet().toArray();
    for ( int i=0; i < allSingletons.length; i++ ) {
      Map.Entry beanEntry = (Map.Entry) allSingletons[i];
      String beanName = (String) beanEntry.getKey();
      BeanWithDefinition bwd = (BeanWithDefinition) beanEntry.getValue();
      RootBeanDefinition bd = bwd.getBeanDefinition();

      if (isFactoryBeanDefinition(bd)) {
        if (log.isTraceEnabled()) {
          log.trace("Skip unwrapping factory bean '" + beanName + "'.");
        }
        continue;
      }

      Object bean = JrBeanWrapper.unwrap(bwd.getBean());
      if (bean == null) {
        log.trace("Unwrapped bean '{}' is null.", beanName);
        continue;
      }

      Class beanClass = bean.getClass();
      String beanClassName = beanClass.getName();
      if (!klass.isAssignableFrom(beanClass)) {
        log.trace("Unwrapped bean '{}' class '{}' is not assignable from '{}'", new Object[] { beanName, klass.getName(), beanClassName });
        continue;
      }

      log.debug("Unwrapped bean '{}' to class '{}'.", beanName, beanClassName);

      singletons.put(beanName, new BeanWithDefinition(bd, bean));
    }
    JrConfigurationReloader.getInstance().beansChanged(beanFactory, singletons.keySet());
    return singletons;
  }

  private void reprocessSingletons(JrBeanClassFilter filter, Class klass, Map singletons) {
    for (Iterator i = singletons.entrySet().iterator(); i.hasNext();) {
      Map.Entry beanEntry = (Map.Entry)i.next();
      String beanName = (String)beanEntry.getKey();
      BeanWithDefinition bwd = (BeanWithDefinition)beanEntry.getValue();

      if (filter != null) {
        filter.beforeBeanReprocessed(beanName);
      }

      reprocessSingleton(bwd, beanName, klass);
    }
  }

  /**
   * A factory definition is refused here. A missing registered definition is not an error; it
   * switches the work to plain autowiring.
   */
  private void reprocessSingleton(BeanWithDefinition bwd, String beanName, Class klass) {
    boolean hasValidDefinition = true;
    try {
      BeanDefinition bd = this.beanFactory.getBeanDefinition(beanName);
      if (isFactoryBeanDefinition(bd)) {
        log.error("Bean '{}' is a factory bean.", beanName);
        return;
      }
    } catch (NoSuchBeanDefinitionException e) {
      // No bean definition is registered under this name.
      hasValidDefinition = false;

      log.trace("Bean '{}' does not have a valid definition.", beanName);
    }

    reprocessSingleton(beanName, bwd, hasValidDefinition);
  }

  /**
   * Without a definition the bean is autowired only if autowireBean exists; otherwise nothing
   * happens. With a definition, configureBean runs unless the class is excluded. Exceptions are
   * logged so the remaining beans are still handled.
   */
  private void reprocessSingleton(String beanName, BeanWithDefinition bwd, boolean hasValidDefinition) {
    StopWatch sw = log.createStopWatch("JrBeanReloader.reprocessBean");
    try {
      Object bean = bwd.getBean();
      try {
        if (!(bean instanceof FactoryBean)) {
          if (!hasValidDefinition) {
            if (AUTOWIRE_BEAN_ENABLED) {
              log.echo("Autowiring annotations for bean of type [" + bean.getClass().getName() + "]");
              this.beanFactory.jrAutowire(beanName, bean, bwd.getBeanDefinition());
            }
          } else {
            String beanClassName = bean.getClass().getName();
            if (!BEAN_TYPES_NOT_TO_RELOAD.contains(beanClassName)) {
              log.echo("Reconfiguring bean '" + beanName + "' [" + bean.getClass().getName() + "]");
              this.beanFactory.configureBean(bean, beanName);
            } else {
              log.info("Skipping reconfiguring bean '{}' [{}]", beanName, beanClassName);
            }
          }
        } else {
          log.error("Bean '{}' is a factory bean.", beanName);
        }
      } catch (Exception e) {
        log.echo("Failed to reconfigure bean '" + beanName + "' [" + bean.getClass().getName() + "]");
        log.error(e);
      }
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  /**
   * Uses the first reloader bound to the same factory object, and does nothing when
   * AnnotatedBeanDefinition is unavailable.
   */
  public static void scheduleAnnotatedBeansForReload(JrDefaultListableBeanFactory beanFactory) {
    if (!ANNOTATED_BEANS_ENABLED) {
      return;
    }

    for (Iterator it = Arrays.asList(springBeanReloaders.toArray()).iterator(); it.hasNext();) {
      JrBeanReloader sbr = (JrBeanReloader)it.next();
      if (sbr.beanFactory == beanFactory) {
        sbr.scheduleAnnotatedBeansForReload();
        break;
      }
    }
  }

  private void scheduleAnnotatedBeansForReload() {
    Map beanDefinitions = this.beanFactory.jrGetBeanDefinitionMap();
    Iterator iter = beanDefinitions.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry)iter.next();
      String beanName = (String)entry.getKey();
      BeanDefinition beanDef = (BeanDefinition)entry.getValue();

      if (!(beanDef instanceof AnnotatedBeanDefinition)) {
        continue;
      }

      AnnotationMetadata metadata = ((AnnotatedBeanDefinition)beanDef).getMetadata();
      if (!metadata.hasAnnotation("org.springframework.stereotype.Component")) {
        // Only @Component-annotated beans are scheduled.
        continue;
      }

      Object bean = this.beanFactory.getSingleton(beanName);
      if (bean == null) {
        continue;
      }

      if (bean instanceof PropertyResourceConfigurer) {
        log.info("Annotated bean of type {} will not be scheduled for reload",
            PropertyResourceConfigurer.class.getName());
        continue;
      }

      if (log.isTraceEnabled()) {
        log.trace("Scheduling annotated bean '{}' for reload: {}", beanName, bean.getClass().getName());
      }

      needsConfigurationPostProcessing = true;
      // The class is taken from the singleton as stored, not unwrapped, and the return value is
      // ignored.
      queueClassChanged(bean.getClass());
    }
  }

  /**
   * An unresolved class is resolved with the bean class loader, which sets it on the definition.
   * If resolution fails or the definition is not abstract, the name test applies: an unresolvable
   * definition named "MyFactoryBean" counts as a factory.
   */
  private boolean isFactoryBeanDefinition(final BeanDefinition bdf) {
    if (bdf instanceof AbstractBeanDefinition) {
      AbstractBeanDefinition abdf = (AbstractBeanDefinition) bdf;
      try {
        if (!abdf.hasBeanClass()) {
          abdf.resolveBeanClass(beanFactory.getBeanClassLoader());
        }
        if (abdf.hasBeanClass()) {
          return FactoryBean.class.isAssignableFrom(abdf.getBeanClass());
        }
      } catch (ClassNotFoundException ex) {
        // Fall back to the class name check below.
      } catch (IllegalStateException ixc) {
        // Fall back to the class name check below.
      }
    }
    return bdf.getBeanClassName() != null && bdf.getBeanClassName().endsWith("FactoryBean");
  }

  /**
   * Only the flag changes. Clearing it starts no catch-up pass, so queued work waits for the next
   * trigger.
   */
  public static void setSpringInitializing(boolean springInitializing) {
    JrBeanReloader.springInitializing = springInitializing;
    if (log.isInfoEnabled())
      log.info(
        springInitializing ?
        "Spring is initializing, reloading is blocked" :
        "Spring initialization finished, enable reloading"
      );

  }
}
