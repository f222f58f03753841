/*
 * Keeps handed-out Properties in step with their files. Each cached singleton that is a singleton
 * PropertiesFactoryBean has its locations, read from a non-public field, checked against the
 * factory's recorded file times; when any changed, the factory bean loads again and the new
 * entries replace the contents of the Properties object the factory returns for that name, so
 * beans holding it see new values.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderSupport;
import org.springframework.util.ReflectionUtils;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Reads the changed files of PropertiesFactoryBean singletons again, into the Properties object
 * that each of them handed out.
 */
public class PropertiesFactoryBeanHelper {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("Spring");

  /**
   * Looked up once on the class that declares it and made accessible before any read.
   */
  private static final Field locationsField = ReflectionUtils.findField(PropertiesLoaderSupport.class, "locations");
  static {
    ReflectionUtils.makeAccessible(locationsField);
  }

  public static void checkAndReloadProperties(JrDefaultListableBeanFactory bf) {
    // Iterated over an array copy, so changes to the live map during the loop do not disturb it.
    Object[] singletons = bf.jrGetSingletons().entrySet().toArray();
    for (int i = 0; i < singletons.length; i++) {
      Map.Entry entry = (Map.Entry) singletons[i];
      Object bean = ((BeanWithDefinition) entry.getValue()).getBean();
      if (bean instanceof PropertiesFactoryBean && ((PropertiesFactoryBean) bean).isSingleton() && isModified(bf, bean)) {
        String name = (String) entry.getKey();
        log.info("Reloading properties of bean '{}'", name);
        // The factory bean makes a new object; its content goes into the one handed out.
        Properties handedOut = (Properties) bf.getBean(name);
        try {
          ((PropertiesFactoryBean) bean).afterPropertiesSet();
          Properties loaded = ((PropertiesFactoryBean) bean).getObject();
          // Clearing first drops keys removed from the files.
          handedOut.clear();
          handedOut.putAll(loaded);
        } catch (IOException e) {
          // A failed read leaves the handed-out object with its old entries, since it is cleared
          // only after loading succeeds.
          log.error(e);
        }
      }
    }
  }

  /**
   * Every location is checked, so each one's time is recorded.
   */
  private static boolean isModified(JrDefaultListableBeanFactory bf, Object bean) {
    Resource[] locations = (Resource[]) ReflectionUtils.getField(locationsField, bean);
    boolean modified = false;
    // A null locations array yields not modified.
    for (int i = 0; locations != null && i < locations.length; i++) {
      modified |= bf.getBeanFactoryData().isModified(locations[i]);
    }
    return modified;
  }
}
