/*
 * Re-runs a factory's definition post-processing after beans change. Callers queue changed names
 * with beansChanged; runPostProcessor drains them, strips the processed mark from any
 * configuration-class definition among them and, if one was stripped, parses configuration classes
 * again. It then lets each PropertyResourceConfigurer process the factory again, first destroying
 * them when the reloader reports their definitions changed, and ends by clearing the
 * merged-definition cache.
 */
package org.springframework.beans;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.springframework.beans.factory.config.PropertyResourceConfigurer;
import org.springframework.context.annotation.ConfigurationClassPostProcessor;
import org.springframework.core.Conventions;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Runs the factory's definition post-processing again after a reload.
 */
public class JrConfigurationReloader {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("Spring");

  /**
   * Marks a definition that ConfigurationClassPostProcessor has processed.
   */
  private static final String CONFIGURATION_CLASS_PROCESSED =
      Conventions.getQualifiedAttributeName(ConfigurationClassPostProcessor.class, "configurationClass");

  /**
   * One shared instance holds no state of its own; the changed names live in each factory's
   * BeanFactoryData.
   */
  private static final JrConfigurationReloader INSTANCE = new JrConfigurationReloader();

  public static JrConfigurationReloader getInstance() {
    return INSTANCE;
  }

  /**
   * The next reload pass creates the singleton again.
   */
  public void destroyBean(JrDefaultListableBeanFactory bf, String name) {
    bf.destroySingleton(name);
  }

  public void beansChanged(JrDefaultListableBeanFactory bf, Set names) {
    bf.getBeanFactoryData().getChangedBeans().addAll(names);
  }

  public void runPostProcessor(JrBeanReloader reloader, JrDefaultListableBeanFactory bf) {
    // The names are copied and only those copies removed, so a name another thread adds after
    // toArray stays queued for the next pass.
    Set changed = bf.getBeanFactoryData().getChangedBeans();
    Object[] names = changed.toArray();
    changed.removeAll(Arrays.asList(names));

    boolean reparse = false;
    for (int i = 0; i < names.length; i++) {
      String name = (String) names[i];
      // containsBeanDefinition comes first because a queued name may have no definition, and
      // getBeanDefinition would throw for it.
      if (bf.containsBeanDefinition(name) && bf.getBeanDefinition(name).getAttribute(CONFIGURATION_CLASS_PROCESSED) != null) {
        bf.getBeanDefinition(name).removeAttribute(CONFIGURATION_CLASS_PROCESSED);
        reparse = true;
      }
    }
    if (reparse) {
      // The factory's own post-processor refuses to run twice, so a fresh one parses the classes.
      log.info("Parsing configuration classes again: {}", Arrays.asList(names));
      ConfigurationClassPostProcessor pp = (ConfigurationClassPostProcessor)
          bf.initializeBean(new ConfigurationClassPostProcessor(), ConfigurationClassPostProcessor.class.getName());
      pp.postProcessBeanDefinitionRegistry(bf);
      pp.postProcessBeanFactory(bf);
    }

    if (JrBeanReloader.isPropertyResourceConfigurerBeanDefChanged(bf)) {
      String[] configurers = bf.getBeanNamesForType(PropertyResourceConfigurer.class, true, false);
      for (int i = 0; i < configurers.length; i++) {
        destroyBean(bf, configurers[i]);
      }
    }
    for (Iterator it = bf.getBeansOfType(PropertyResourceConfigurer.class, true, false).values().iterator(); it.hasNext();) {
      ((PropertyResourceConfigurer) it.next()).postProcessBeanFactory(bf);
    }
    // Cleared last, so later lookups merge the definitions the configurers just rewrote.
    bf.clearMetadataCache();
  }
}
