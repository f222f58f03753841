/*
 * Tests how the reloader fits the lifecycle: configuration classes parsed again, queued beans
 * rewired, listeners told, events ignored during Spring's initialization and after the class
 * loader is destroyed, and processQueue honoring a filter.
 */
package org.springframework.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.zeroturnaround.javarebel.IntegrationFactory;

public class LifecycleTest extends ReloaderTestSupport {

  @Configuration
  public static class LaterConfig {
    @Bean
    @Profile("later")
    public Other later() {
      return new Other();
    }
  }

  /**
   * Reports Item as reloaded while Spring creates the singletons.
   */
  public static class Trigger implements InitializingBean {
    public void afterPropertiesSet() {
      // Runs during preInstantiateSingletons, so the event arrives while the factory is flagged as
      // initializing.
      reload(Item.class);
    }
  }

  @Test
  public void reloadedConfigurationClassIsParsedAgain() throws Exception {
    start("<context:annotation-config/>" + bean("config", LaterConfig.class, ""));
    assertFalse(bf.containsBeanDefinition("later"));

    context.getEnvironment().setActiveProfiles("later");
    reload(LaterConfig.class);
    assertTrue(bf.containsBeanDefinition("later"));
    // "$$" in the class name marks an enhanced subclass, and the attribute gives the class it
    // extends.
    assertTrue(bf.getBeanDefinition("config").getBeanClassName().contains("$$"));
    assertEquals(LaterConfig.class, bf.getBeanDefinition("config").getAttribute("com.zeroturnaround.jrebel.spring.configuration.class"));

    // The new definition gets its singleton only on the next request.
    request();
    assertTrue(bf.containsSingleton("later"));
  }

  @Test
  public void queuedBeansAreRewiredOnNextReload() throws Exception {
    start("<context:annotation-config/>" + bean("item", Item.class, "") + bean("other", Other.class, "")
        + "<bean id='lazy' lazy-init='true' class='" + Item.class.getName() + "'/>");
    Item item = (Item) bf.getBean("item");
    item.other = null;
    // "item" is a singleton already and "lazy" has none yet; rewiring item runs afterPropertiesSet
    // again, so inits passes one.
    JrBeanReloader.addNeedsAutowire(bf, Arrays.asList(new String[] { "item", "lazy" }));
    request();
    assertNotNull(item.other);
    int inits = item.inits;
    assertTrue(inits > 1);

    // Creating lazy now lets its still-queued name be rewired on the next request, while item is
    // not touched again.
    Item lazy = (Item) bf.getBean("lazy");
    request();
    assertTrue(lazy.inits > 1);
    assertEquals(inits, item.inits);

    // The singleton outlives its removed definition, and the rewire still reaches it, giving
    // exactly inits + 1.
    bf.jrRemoveBeanDefinition("item");
    item.other = null;
    JrBeanReloader.addNeedsAutowire(bf, Collections.singletonList("item"));
    request();
    assertNotNull(item.other);
    assertEquals(inits + 1, item.inits);
  }

  @Test
  public void listenersAreToldOnceAfterAClassEventThatReconfiguredBeans() throws Exception {
    start(bean("item", Item.class, "") + bean("second", Item.class, ""));
    final int[] told = new int[1];
    JrBeanEventListener listener = new JrBeanEventListener() {
      public void beansMayHaveChanged() {
        told[0]++;
      }
    };
    JrBeanReloader.addSpringBeanEventListener(listener);
    // A class no bean uses tells nobody; the Item reload tells once though two beans use Item.
    reload(String.class);
    assertEquals(0, told[0]);
    reload(Item.class);
    assertEquals(1, told[0]);
    // An empty list tells no listener.
    JrBeanReloader.beansMayHaveChanged(Collections.EMPTY_LIST);
    assertEquals(1, told[0]);
    assertNotNull(listener);
  }

  @Test
  public void nothingReloadsWhileSpringInitializesNorAfterTheHostDestroysTheClassLoader() throws Exception {
    File xml = file("beans.xml", beans(bean("item", Item.class, "<property name='name' value='one'/>")
        + "<bean id='trigger' depends-on='item' class='" + Trigger.class.getName() + "'/>"));
    start(xml, getClass().getClassLoader());
    Item item = (Item) bf.getBean("item");
    // One init shows that Trigger's event, sent while singletons were created, changed nothing.
    assertEquals(1, item.inits);

    // After the host destroys the loader, neither the class event nor the edited XML with a
    // request reconfigures item.
    IntegrationFactory.getInstance().destroyClassLoader(getClass().getClassLoader());
    reload(Item.class);
    edit(xml, beans(bean("item", Item.class, "<property name='name' value='two'/>")));
    request();
    assertEquals(1, item.inits);
    assertEquals("one", item.name);
  }

  @Test
  public void processQueueHandlesTheClassesTheFilterAccepts() throws Exception {
    start(bean("item", Item.class, "") + bean("other", Other.class, ""));
    final Item item = (Item) bf.getBean("item");
    Other other = (Other) bf.getBean("other");
    JrBeanReloader reloader = new JrBeanReloader(bf);
    // Events during initialization wait, so processQueue finds both classes queued.
    JrBeanReloader.setSpringInitializing(true);
    try {
      reload(Item.class);
      reload(Other.class);
    } finally {
      JrBeanReloader.setSpringInitializing(false);
    }

    final List told = new ArrayList();
    // Only Item passes; beforeBeanReprocessed runs before item is configured again, so it records
    // inits 1.
    reloader.processQueue(new JrBeanClassFilter() {
      public boolean filter(Class klass) {
        return klass == Item.class;
      }

      public void beforeBeanReprocessed(String beanName) {
        told.add(beanName + " " + item.inits);
      }
    });
    assertEquals(Collections.singletonList("item 1"), told);
    assertEquals(2, item.inits);
    assertEquals(1, other.inits);

    // A null filter handles what is left, here Other.
    reloader.processQueue(null);
    assertEquals(2, other.inits);
  }
}
