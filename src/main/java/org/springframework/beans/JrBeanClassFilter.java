package org.springframework.beans;

/**
 * Chooses the queued classes that JrBeanReloader.processQueue handles now.
 */
public interface JrBeanClassFilter {

  boolean filter(Class klass);

  void beforeBeanReprocessed(String beanName);
}
