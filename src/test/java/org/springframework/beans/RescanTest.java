/*
 * Checks that a class compiled into the component-scanned package after the context has started
 * becomes a bean. Before each test, the context starts with a component scan of
 * org.springframework.beans.scan and a class loader that also reads an empty temporary classes
 * folder. The first test compiles LatePlugin into that folder and serves a request; the bean
 * already fetched must then see the new plugin. The second test destroys the test's class loader
 * through the host before compiling, and a rescan must then register nothing.
 */
package org.springframework.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.scan.ScanBeans;
import org.springframework.stereotype.Component;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.spring.beans.BeansRescanner;

public class RescanTest extends ReloaderTestSupport {

  private File classes;

  @Before
  public void startScanning() throws Exception {
    classes = tmp.newFolder("classes");
    // The URLClassLoader asks the test's loader first, so the ScanBeans classes come from the test
    // classpath, while LatePlugin exists only in the classes folder.
    start(file("beans.xml", beans("<context:component-scan base-package='org.springframework.beans.scan'/>")),
        new URLClassLoader(new URL[] { classes.toURI().toURL() }, getClass().getClassLoader()));
  }

  /**
   * Compiles a new Plugin into the application's classes directory.
   */
  private void addLatePlugin() throws Exception {
    File source = file("LatePlugin.java", "package org.springframework.beans.scan;"
        + " @org.springframework.stereotype.Component public class LatePlugin implements ScanBeans.Plugin {}");
    // The late source refers to ScanBeans and to Component, so javac needs the locations of both:
    // the test classes and the jar holding Component.
    String classpath = new File(ScanBeans.class.getProtectionDomain().getCodeSource().getLocation().toURI())
        + File.pathSeparator + new File(Component.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    // A result of 0 means javac succeeded; the null streams make it use standard input, output and
    // error.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-cp", classpath, "-d", classes.getPath(), source.getPath()));
  }

  @Test
  public void newComponentBecomesBeanOnNextRequest() throws Exception {
    // Spring names the nested class ScanBeans.Registry "scanBeans.Registry": the short name,
    // including the outer class, with its first letter in lower case.
    ScanBeans.Registry registry = (ScanBeans.Registry) bf.getBean("scanBeans.Registry");
    assertEquals(1, registry.plugins.size());

    addLatePlugin();
    request();
    assertTrue(bf.containsSingleton("latePlugin"));
    // Two plugins, FirstPlugin and LatePlugin, in the list of the Registry object fetched before
    // the rescan.
    assertEquals(2, registry.plugins.size());
  }

  @Test
  public void nothingIsRescannedOnceTheHostDestroysTheClassLoader() throws Exception {
    IntegrationFactory.getInstance().destroyClassLoader(getClass().getClassLoader());
    addLatePlugin();
    BeansRescanner.checkRescan(bf);
    // This checks for a bean definition rather than a singleton, so the test also fails if the
    // definition is registered but never instantiated.
    assertFalse(bf.containsBeanDefinition("latePlugin"));
  }
}
