/*
 * Management interface of TopicSessionPool that declares no members of its own beyond
 * KeyedObjectPoolMBean.
 */
package com.galtaren.jmsx.hp;

public interface TopicSessionPoolMBean extends KeyedObjectPoolMBean
{

}
