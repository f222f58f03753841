/*
 * Tests what the next request reloads: changed bean XML, a changed properties file behind a
 * PropertiesFactoryBean, and a placeholder configurer whose class was reloaded; and which new
 * definitions checkSkipBeanDefinition lets through for eager creation.
 */
package org.springframework.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Test;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

public class RequestReloadTest extends ReloaderTestSupport {

  /**
   * Inline properties let ${key} resolve to "resolved" without any file.
   */
  private static final String PLACEHOLDERS = bean("placeholders", PropertySourcesPlaceholderConfigurer.class,
      "<property name='properties'><props><prop key='key'>resolved</prop></props></property>");

  @Test
  public void changedXmlIsReadOnNextRequest() throws Exception {
    File xml = file("beans.xml", beans(PLACEHOLDERS
        + bean("item", Item.class, "<property name='name' value='one'/>")
        + bean("swapped", Item.class, "")
        + bean("plain", Other.class, "")));
    start(xml, getClass().getClassLoader());
    Item item = (Item) bf.getBean("item");
    Other plain = (Other) bf.getBean("plain");

    // The edit gives item a placeholder value, swaps swapped's class, leaves plain as it was and
    // adds added.
    edit(xml, beans(PLACEHOLDERS
        + bean("item", Item.class, "<property name='name' value='${key}'/>")
        + bean("swapped", ArrayList.class, "")
        + bean("plain", Other.class, "")
        + bean("added", Other.class, "")));
    request();
    // item keeps its instance but gets the resolved value, so the configurer ran over the reloaded
    // definition.
    assertSame(item, bf.getBean("item"));
    assertEquals("resolved", item.name);
    assertTrue(bf.getBean("swapped") instanceof ArrayList);
    assertTrue(bf.containsSingleton("added"));
    // The unchanged bean is neither replaced nor initialized again.
    assertSame(plain, bf.getBean("plain"));
    assertEquals(1, plain.inits);

    edit(xml, beans(PLACEHOLDERS + bean("item", Item.class, "<property name='name' value='two'/>")));
    // Calling the check directly picks up the edit without a request.
    JrBeanReloader.checkAndReloadBeanDefinitions(bf);
    assertEquals("two", item.name);
  }

  @Test
  public void changedPropertiesFileIsReadIntoHandedOutPropertiesOnNextRequest() throws Exception {
    File props = file("app.properties", "key=one");
    start(bean("props", PropertiesFactoryBean.class, "<property name='location' value='" + props.toURI() + "'/>")
        + bean("holder", Holder.class, "<constructor-arg ref='props'/>"));
    // Holder keeps the very Properties object handed out at start, so the assertion sees the new
    // value only if that object is filled in place.
    Properties held = (Properties) ((Holder) bf.getBean("holder")).value;

    edit(props, "key=two");
    request();
    assertEquals("two", held.getProperty("key"));
  }

  @Test
  public void reloadedPlaceholderConfigurerIsCreatedAgainWithItsChangedFile() throws Exception {
    File props = file("app.properties", "key=one");
    String configurer = bean("placeholders", PropertySourcesPlaceholderConfigurer.class,
        "<property name='location' value='" + props.toURI() + "'/>");
    File xml = file("beans.xml", beans(configurer + bean("item", Item.class, "<property name='name' value='${key}'/>")));
    start(xml, getClass().getClassLoader());
    Item item = (Item) bf.getBean("item");

    // The file changes and the configurer class is reloaded before the XML edit, so the request
    // builds the configurer again, it reads key=two, and item gets "two!".
    edit(props, "key=two");
    reload(PropertySourcesPlaceholderConfigurer.class);
    edit(xml, beans(configurer + bean("item", Item.class, "<property name='name' value='${key}!'/>")));
    request();
    assertEquals("two!", item.name);
  }

  @Test
  public void onlyNewEagerSingletonsAreInstantiated() throws Exception {
    start(bean("existing", Other.class, ""));
    GenericBeanDefinition bd = new GenericBeanDefinition();
    // A new eager singleton definition is not skipped; an existing name, or a lazy, abstract or
    // prototype definition, is.
    assertFalse(JrBeanReloader.checkSkipBeanDefinition(bf, "new", bd));
    assertTrue(JrBeanReloader.checkSkipBeanDefinition(bf, "existing", bd));
    bd.setLazyInit(true);
    assertTrue(JrBeanReloader.checkSkipBeanDefinition(bf, "new", bd));
    bd.setLazyInit(false);
    bd.setAbstract(true);
    assertTrue(JrBeanReloader.checkSkipBeanDefinition(bf, "new", bd));
    bd.setAbstract(false);
    bd.setScope("prototype");
    assertTrue(JrBeanReloader.checkSkipBeanDefinition(bf, "new", bd));
  }
}
