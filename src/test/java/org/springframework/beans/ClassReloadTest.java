/*
 * Checks what a class reload does to existing singletons: a plain bean keeps its instance but is
 * configured again, a proxied bean is configured again through its target, and constructor-built
 * beans and factory beans are replaced.
 */
package org.springframework.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.framework.autoproxy.BeanNameAutoProxyCreator;

public class ClassReloadTest extends ReloaderTestSupport {

  @Test
  public void classEventReconfiguresSingletonsAndRecreatesConstructedAndFactoryBeans() throws Exception {
    start(bean("item", Item.class, "<property name='name' value='one'/>")
        + bean("holder", Holder.class, "<constructor-arg ref='item'/>")
        + bean("made", Made.class, "")
        + bean("proxied", Item.class, "<property name='name' value='two'/>")
        + bean("proxies", BeanNameAutoProxyCreator.class, "<property name='beanNames' value='proxied'/>"));
    Item item = (Item) bf.getBean("item");
    Object holder = bf.getBean("holder");
    // The & prefix fetches the FactoryBean itself, not the string it makes.
    Object made = bf.getBean("&made");
    Item proxied = (Item) bf.getBean("proxied");
    Item target = (Item) ((Advised) proxied).getTargetSource().getTarget();
    item.name = "changed";
    target.name = "changed";

    reload(Item.class);
    assertSame(item, bf.getBean("item"));
    assertEquals("one", item.name);
    // Two inits: one at start-up and one when the reload configured it again, which also put back
    // "one".
    assertEquals(2, item.inits);
    assertEquals("two", target.name);

    reload(Holder.class);
    assertNotSame(holder, bf.getBean("holder"));

    reload(Made.class);
    assertNotSame(made, bf.getBean("&made"));
    assertEquals("made", bf.getBean("made"));
  }
}
