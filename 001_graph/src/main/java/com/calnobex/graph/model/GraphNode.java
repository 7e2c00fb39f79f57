/*
 * Gives a read-only view of a Gephi Node: its id, its label and its position. The getters read the
 * node each time, so the values follow moves made by a layout, as the layout test relies on.
 */
package com.calnobex.graph.model;

import org.gephi.graph.api.Node;

/**
 * One node of the graph.
 */
public class GraphNode {

    private final Node node;

    public GraphNode(Node node) {
        this.node = node;
    }

    public Object getId() {
        return node.getId();
    }

    public String getLabel() {
        return node.getLabel();
    }

    public float getX() {
        return node.x();
    }

    public float getY() {
        return node.y();
    }
}
