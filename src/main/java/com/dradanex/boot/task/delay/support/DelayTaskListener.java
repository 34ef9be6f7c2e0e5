/*
 * Receives the map from task type to handlers, built at startup, so an implementation can dispatch
 * due tasks.
 */
package com.dradanex.boot.task.delay.support;

import com.dradanex.boot.task.delay.common.DelayTaskHandler;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public interface DelayTaskListener<T extends Serializable> {

    void registerHandler(Map<String, Set<DelayTaskHandler<T>>> handler);
}
