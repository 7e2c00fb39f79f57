/*
 * Typed get and untyped put of one workspace's preview settings, by key.
 */
package com.calnobex.graph.properties;

/**
 * The preview properties of one workspace.
 */
public interface GraphProperties {

    <T> T getValue(String key);

    void putValue(String key, Object value);
}
