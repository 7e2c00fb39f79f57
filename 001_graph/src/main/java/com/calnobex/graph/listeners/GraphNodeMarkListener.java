/*
 * Callback receiving the id of a node that was marked.
 */
package com.calnobex.graph.listeners;

import java.util.EventListener;

@FunctionalInterface
public interface GraphNodeMarkListener extends EventListener {
    void nodeMarked(Object id);
}
