package com.calnobex.graph.model;

/**
 * The graph shown by a workspace.
 */
public interface GraphDataModel {

    /**
     * Adds a node at a random position near the centre; an existing id is left as it is.
     */
    GraphNode addNode(Object id, String label);

    /**
     * Adds an edge between two nodes that the graph holds.
     */
    void addEdge(Object sourceId, Object targetId);

    /**
     * @return the node with this id, or null
     */
    GraphNode getNode(Object id);
}
