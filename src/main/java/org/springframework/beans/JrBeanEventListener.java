package org.springframework.beans;

/**
 * Told after a reload that may have changed beans.
 */
public interface JrBeanEventListener {

  void beansMayHaveChanged();
}
