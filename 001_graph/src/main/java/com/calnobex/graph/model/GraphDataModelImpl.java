/*
 * Backs the graph model with a Gephi GraphModel and reads the model's current graph on every call,
 * so nodes and edges go into whatever graph it returns. Nodes are handed out wrapped in GraphNode
 * views.
 */
package com.calnobex.graph.model;

import java.util.Random;

import org.gephi.graph.api.Edge;
import org.gephi.graph.api.Graph;
import org.gephi.graph.api.GraphModel;
import org.gephi.graph.api.Node;

public class GraphDataModelImpl implements GraphDataModel {

    private static final float NODE_SIZE = 10f;
    /**
     * Each new node gets x and y drawn uniformly from -100 to 100, because nextFloat minus 0.5
     * spans -0.5 to 0.5 before scaling; for example, 0.75 gives 50.
     */
    private static final float SPREAD = 200f;

    private final GraphModel graphModel;
    private final Random random = new Random();

    public GraphDataModelImpl(GraphModel graphModel) {
        this.graphModel = graphModel;
    }

    @Override
    public GraphNode addNode(Object id, String label) {
        final Graph graph = graphModel.getGraph();
        Node node = graph.getNode(id);
        // A repeated id keeps its first label, size and position, and is returned as it is.
        if (node == null) {
            node = graphModel.factory().newNode(id);
            node.setLabel(label);
            node.setSize(NODE_SIZE);
            node.setPosition((random.nextFloat() - 0.5f) * SPREAD, (random.nextFloat() - 0.5f) * SPREAD);
            graph.addNode(node);
        }
        return new GraphNode(node);
    }

    @Override
    public void addEdge(Object sourceId, Object targetId) {
        final Graph graph = graphModel.getGraph();
        // Both ends are looked up by id, so they must have been added first.
        final Edge edge = graphModel.factory().newEdge(graph.getNode(sourceId), graph.getNode(targetId));
        graph.addEdge(edge);
    }

    @Override
    public GraphNode getNode(Object id) {
        final Node node = graphModel.getGraph().getNode(id);
        return node == null ? null : new GraphNode(node);
    }
}
