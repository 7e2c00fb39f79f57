/*
 * Callback receiving the ids of a selected edge's two ends.
 */
package com.calnobex.graph.listeners;

import java.util.EventListener;

public interface GraphEdgeSelectionListener extends EventListener {
    void edgeSelected(Object fromId, Object toId);
}
