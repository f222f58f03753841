/*
 * Base for the reloader tests. Each test writes its bean XML to a temporary folder, starts a
 * GenericApplicationContext over a fresh JrDefaultListableBeanFactory from it, and then acts as
 * the host, sending request and class-reload events to the agent and editing files with forced
 * later times. Item and Other count afterPropertiesSet calls in inits, Holder takes a constructor
 * argument and Made is a FactoryBean.
 */
package org.springframework.beans;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;

/**
 * Starts an application from an XML file of the test's own and plays the host for it.
 */
public abstract class ReloaderTestSupport {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  protected JrDefaultListableBeanFactory bf;
  protected GenericApplicationContext context;
  /**
   * Last time given to an edited file; starting at construction time keeps edits later than the
   * times files got when first written.
   */
  private long clock = System.currentTimeMillis();

  protected File file(String name, String text) throws IOException {
    File f = new File(tmp.getRoot(), name);
    Files.writeString(f.toPath(), text);
    return f;
  }

  /**
   * An edit after start-up: the file's time is later than any time before.
   */
  protected void edit(File f, String text) throws IOException {
    Files.writeString(f.toPath(), text);
    // One second past the later of the clock and now keeps each edit newer than the last even on
    // coarse file times; two quick edits get now+1000 and now+2000.
    clock = Math.max(clock, System.currentTimeMillis()) + 1000;
    f.setLastModified(clock);
  }

  protected static String beans(String body) {
    return "<beans xmlns='http://www.springframework.org/schema/beans'"
        + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:context='http://www.springframework.org/schema/context'"
        + " xsi:schemaLocation='http://www.springframework.org/schema/beans https://www.springframework.org/schema/beans/spring-beans.xsd"
        + " http://www.springframework.org/schema/context https://www.springframework.org/schema/context/spring-context.xsd'>"
        + body + "</beans>";
  }

  protected static String bean(String id, Class klass, String body) {
    return "<bean id='" + id + "' class='" + klass.getName() + "'>" + body + "</bean>";
  }

  protected void start(String xml) throws IOException {
    start(file("beans.xml", beans(xml)), getClass().getClassLoader());
  }

  protected void start(File xml, ClassLoader loader) {
    bf = new JrDefaultListableBeanFactory();
    context = new GenericApplicationContext(bf);
    // During refresh the context gives this loader to the factory as its bean class loader.
    context.setClassLoader(loader);
    new XmlBeanDefinitionReader(context).loadBeanDefinitions(new FileSystemResource(xml));
    context.refresh();
  }

  /**
   * The host ends the application, so its reloader hears no later test's events.
   */
  @After
  public void stop() {
    if (context != null) {
      context.close();
    }
    IntegrationFactory.getInstance().destroyClassLoader(getClass().getClassLoader());
  }

  protected static void request() {
    RequestIntegrationFactory.getInstance().request();
  }

  protected static void reload(Class klass) {
    ReloaderFactory.getInstance().reloadClass(klass);
  }

  public static class Item implements InitializingBean {
    String name;
    int inits;
    /**
     * Optional, so beans start without an Other, and tests can null it to see autowiring fill it
     * again.
     */
    @Autowired(required = false)
    Other other;

    public void setName(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public void afterPropertiesSet() {
      inits++;
    }
  }

  public static class Other implements InitializingBean {
    int inits;

    public void afterPropertiesSet() {
      inits++;
    }
  }

  public static class Holder {
    final Object value;

    public Holder(Object value) {
      this.value = value;
    }
  }

  public static class Made implements FactoryBean {
    public Object getObject() {
      return "made";
    }

    public Class getObjectType() {
      return String.class;
    }
  }
}
