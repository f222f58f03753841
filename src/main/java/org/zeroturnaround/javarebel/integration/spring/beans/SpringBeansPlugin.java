package org.zeroturnaround.javarebel.integration.spring.beans;

public class SpringBeansPlugin {

  /**
   * A changed FactoryBean singleton is destroyed and created again.
   */
  public static boolean RELOAD_FACTORYBEANS = true;

  /**
   * A changed singleton with constructor arguments is destroyed and created again.
   */
  public static boolean RELOAD_CONSTRUCTORS = true;
}
