package org.springframework.beans;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.ScannedGenericBeanDefinition;
import org.springframework.util.ClassUtils;
import org.zeroturnaround.javarebel.integration.spring.beans.BeanFactoryData;
import org.zeroturnaround.javarebel.integration.spring.beans.BeanWithDefinition;

/**
 * The bean factory that JrBeanReloader keeps in step: it tells the reloader of registrations and
 * of Spring's initialization, and records what the reloader needs.
 */
public class JrDefaultListableBeanFactory extends DefaultListableBeanFactory {

  private static final String CONFIGURATION_CLASS_ATTRIBUTE = "com.zeroturnaround.jrebel.spring.configuration.class";

  private final BeanFactoryData beanFactoryData = new BeanFactoryData();
  private final Map singletons = new ConcurrentHashMap();
  private boolean keepSingleton;

  // The reloader set is weak: this field keeps the reloader alive as long as the factory.
  private final JrBeanReloader reloader;

  public JrDefaultListableBeanFactory() {
    reloader = new JrBeanReloader(this);
  }

  public BeanFactoryData getBeanFactoryData() {
    return beanFactoryData;
  }

  public void registerBeanDefinition(String name, BeanDefinition bd) {
    JrBeanReloader.beforeRegisterBeanDefinition(this, name, bd);
    if (bd instanceof ScannedGenericBeanDefinition) {
      beanFactoryData.getScannedClassManager().addPackage(ClassUtils.getPackageName(bd.getBeanClassName()));
    }
    super.registerBeanDefinition(name, bd);
  }

  /**
   * While definitions are reloaded, or one is removed by jrRemoveBeanDefinition, the singleton is kept.
   */
  protected void resetBeanDefinition(String name) {
    if (keepSingleton || JrBeanReloader.isReloadingBeanDefinitions()) {
      clearMergedBeanDefinition(name);
    } else {
      super.resetBeanDefinition(name);
    }
  }

  public void jrRemoveBeanDefinition(String name) {
    if (!containsBeanDefinition(name)) {
      return;
    }
    keepSingleton = true;
    try {
      removeBeanDefinition(name);
    } finally {
      keepSingleton = false;
    }
  }

  public Map jrGetBeanDefinitionMap() {
    Map map = new LinkedHashMap();
    String[] names = getBeanDefinitionNames();
    for (int i = 0; i < names.length; i++) {
      map.put(names[i], getBeanDefinition(names[i]));
    }
    return map;
  }

  public void preInstantiateSingletons() {
    JrBeanReloader.setSpringInitializing(true);
    try {
      super.preInstantiateSingletons();
    } finally {
      JrBeanReloader.setSpringInitializing(false);
    }
  }

  /**
   * Caches each singleton with the definition it was created from. An enhanced configuration class
   * gets its original class in CONFIGURATION_CLASS_ATTRIBUTE, on the cached and the registered definition.
   */
  protected Object createBean(String name, RootBeanDefinition mbd, Object[] args) {
    Object bean = super.createBean(name, mbd, args);
    if (mbd.isSingleton() && containsBeanDefinition(name)) {
      if (mbd.hasBeanClass() && mbd.getBeanClass().getName().contains(ClassUtils.CGLIB_CLASS_SEPARATOR)) {
        Class configurationClass = mbd.getBeanClass().getSuperclass();
        mbd.setAttribute(CONFIGURATION_CLASS_ATTRIBUTE, configurationClass);
        getBeanDefinition(name).setAttribute(CONFIGURATION_CLASS_ATTRIBUTE, configurationClass);
      }
      singletons.put(name, new BeanWithDefinition(mbd, bean));
    }
    return bean;
  }

  public void destroySingleton(String name) {
    super.destroySingleton(name);
    singletons.remove(name);
  }

  public void destroySingletons() {
    super.destroySingletons();
    singletons.clear();
  }

  /**
   * Name -> BeanWithDefinition for every singleton created from a definition.
   */
  public Map jrGetSingletons() {
    return singletons;
  }

  public void jrReInstantiateSingletons() {
    String[] names = getBeanDefinitionNames();
    for (int i = 0; i < names.length; i++) {
      if (!JrBeanReloader.checkSkipBeanDefinition(this, names[i], getMergedBeanDefinition(names[i]))) {
        getBean(names[i]);
      }
    }
  }

  public boolean hasSingletonClass(Class klass) {
    for (Iterator it = singletons.values().iterator(); it.hasNext();) {
      if (klass.isInstance(JrBeanWrapper.unwrap(((BeanWithDefinition) it.next()).getBean()))) {
        return true;
      }
    }
    return false;
  }

  public Object getBeanFactoryLock() {
    return getSingletonMutex();
  }

  /**
   * True while some thread creates a singleton, which it does holding getBeanFactoryLock().
   */
  public boolean isLocked() {
    String[] names = getBeanDefinitionNames();
    for (int i = 0; i < names.length; i++) {
      if (isSingletonCurrentlyInCreation(names[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Populates the bean from the given definition, which need not be registered.
   */
  public void jrAutowire(String name, Object bean, RootBeanDefinition bd) {
    BeanWrapper bw = new BeanWrapperImpl(bean);
    initBeanWrapper(bw);
    populateBean(name, bd, bw);
  }
}
