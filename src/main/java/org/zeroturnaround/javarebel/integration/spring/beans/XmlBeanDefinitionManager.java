/*
 * Reloads the XML files the factory's definitions came from once their modification time moves on.
 * It collects the distinct .xml resources of all registered definitions, asks BeanFactoryData
 * whether each changed since last seen, reads a changed file into the same factory again,
 * re-registering definitions of the same name, and reports the names that read added to the
 * reloader.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.Resource;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Loads the factory's changed XML files again.
 */
public class XmlBeanDefinitionManager {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("Spring");

  private final JrDefaultListableBeanFactory beanFactory;

  public XmlBeanDefinitionManager(JrDefaultListableBeanFactory beanFactory) {
    this.beanFactory = beanFactory;
  }

  public void checkAndReload() {
    // A linked set reads each file once even when many definitions share it, in first-seen order.
    Set resources = new LinkedHashSet();
    for (Iterator it = beanFactory.jrGetBeanDefinitionMap().values().iterator(); it.hasNext();) {
      BeanDefinition bd = (BeanDefinition) it.next();
      if (bd instanceof AbstractBeanDefinition) {
        Resource resource = ((AbstractBeanDefinition) bd).getResource();
        // getFilename may be null, so it is checked before endsWith.
        if (resource != null && resource.getFilename() != null && resource.getFilename().endsWith(".xml")) {
          resources.add(resource);
        }
      }
    }

    for (Iterator it = resources.iterator(); it.hasNext();) {
      Resource resource = (Resource) it.next();
      if (beanFactory.getBeanFactoryData().isModified(resource)) {
        log.info("Reloading bean definitions from {}", resource);
        List before = Arrays.asList(beanFactory.getBeanDefinitionNames());
        new XmlBeanDefinitionReader(beanFactory).loadBeanDefinitions(resource);
        // Removing the names present before the read leaves only newly defined beans; replaced
        // definitions are not in the list.
        List added = new ArrayList(Arrays.asList(beanFactory.getBeanDefinitionNames()));
        added.removeAll(before);
        JrBeanReloader.beanDefinitionsAdded(beanFactory, added);
      }
    }
  }
}
