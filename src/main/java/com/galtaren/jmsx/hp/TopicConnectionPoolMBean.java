/*
 * Management interface for TopicConnectionPool; it adds nothing to KeyedObjectPoolMBean.
 */
package com.galtaren.jmsx.hp;

public interface TopicConnectionPoolMBean extends KeyedObjectPoolMBean {
}
