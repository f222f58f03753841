/*
 * Runs an XML-defined application on a reloading factory and drives it from standard input as a
 * host would. Each trimmed line becomes one call on the agent: a request event, a reload of a
 * class looked up through the factory's class loader, or destruction of that loader; any other
 * line prints the command list. The singletons that have definitions are printed after start-up
 * and after each line, so each action's effect shows.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;

/**
 * Plays the host for the application whose XML file is the argument. Each line of standard input
 * is one host action: "request", "reload <class name>" or "destroy".
 */
public class HostExample {

  public static void main(String[] args) throws Exception {
    JrDefaultListableBeanFactory bf = new JrDefaultListableBeanFactory();
    GenericApplicationContext context = new GenericApplicationContext(bf);
    new XmlBeanDefinitionReader(context).loadBeanDefinitions(new FileSystemResource(args[0]));
    context.refresh();
    printSingletons(bf);

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      line = line.trim();
      if (line.equals("request")) {
        RequestIntegrationFactory.getInstance().request();
      } else if (line.startsWith("reload ")) {
        try {
          // substring(7) drops the "reload " prefix; initialize false finds the class without
          // running its static initializer.
          ReloaderFactory.getInstance().reloadClass(Class.forName(line.substring(7).trim(), false, bf.getBeanClassLoader()));
        } catch (ClassNotFoundException e) {
          System.out.println("No such class: " + e.getMessage());
        }
      } else if (line.equals("destroy")) {
        IntegrationFactory.getInstance().destroyClassLoader(bf.getBeanClassLoader());
      } else {
        System.out.println("Commands: request, reload <class name>, destroy");
      }
      printSingletons(bf);
    }
  }

  private static void printSingletons(JrDefaultListableBeanFactory bf) {
    String[] names = bf.getSingletonNames();
    for (int i = 0; i < names.length; i++) {
      // Singletons registered without a definition are left out.
      if (bf.containsBeanDefinition(names[i])) {
        System.out.println(names[i] + " = " + bf.getSingleton(names[i]));
      }
    }
  }
}
