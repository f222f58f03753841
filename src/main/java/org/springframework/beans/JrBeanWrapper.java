package org.springframework.beans;

import org.springframework.aop.framework.Advised;

public class JrBeanWrapper {

  /**
   * The target behind a Spring AOP proxy, else the object itself; null when the proxy has no target.
   */
  public static Object unwrap(Object bean) {
    if (!(bean instanceof Advised)) {
      return bean;
    }
    try {
      return ((Advised) bean).getTargetSource().getTarget();
    } catch (Exception e) {
      return null;
    }
  }
}
