/*
 * Scans a factory's recorded component packages again and reports what the scan added. The new
 * names come from diffing the factory's name list before and after the scan; they are marked with
 * an attribute, handed to the reloader, and annotated beans are then scheduled for reload.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Registers the components that appeared in the factory's scanned packages since start-up.
 */
public class BeansRescanner {

  public static void checkRescan(JrDefaultListableBeanFactory bf) {
    String[] packages = bf.getBeanFactoryData().getScannedClassManager().getPackages();
    // No recorded package means nothing was scanned, so no scanner is built.
    if (packages.length == 0) {
      return;
    }
    ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(bf);
    scanner.setIncludeAnnotationConfig(false);
    // Candidate classes are read through the factory's bean class loader.
    scanner.setResourceLoader(new PathMatchingResourcePatternResolver(bf.getBeanClassLoader()));

    // The scanner skips names that are registered already.
    List before = Arrays.asList(bf.getBeanDefinitionNames());
    scanner.scan(packages);
    List added = new ArrayList(Arrays.asList(bf.getBeanDefinitionNames()));
    added.removeAll(before);
    if (added.isEmpty()) {
      return;
    }
    for (int i = 0; i < added.size(); i++) {
      bf.getBeanDefinition((String) added.get(i)).setAttribute("org.zeroturnaround.jrebel.spring.scanned", Boolean.TRUE);
    }
    JrBeanReloader.beanDefinitionsAdded(bf, added);
    JrBeanReloader.scheduleAnnotatedBeansForReload(bf);
  }
}
