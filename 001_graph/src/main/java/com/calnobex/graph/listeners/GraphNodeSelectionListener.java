/*
 * Callback receiving the id of a node that was selected.
 */
package com.calnobex.graph.listeners;

import java.util.EventListener;

@FunctionalInterface
public interface GraphNodeSelectionListener extends EventListener {
    void nodeSelected(Object id);
}
