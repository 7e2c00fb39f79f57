/*
 * Turns mouse motion over the graph panel into delayed popups. Each move cancels any pending or
 * shown popup, maps the pointer to model coordinates, and hit-tests the nodes first and then the
 * edges. On a hit it schedules a PreviewTask on a daemon timer after POPUP_DELAY_MS. The task and
 * this class share popup and pendingTask under popupLock, and createPopupComponent uses the
 * filters and factories to decide the content.
 */
package com.calnobex.graph.listeners;

import com.calnobex.graph.model.GraphNode;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Timer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.Popup;

import org.gephi.graph.api.Edge;
import org.gephi.graph.api.Graph;
import org.gephi.graph.api.Node;
import org.gephi.preview.api.Vector;

/**
 * Shows a popup for the node or edge under the mouse pointer, after a short delay.
 */
public class PopupPreviewListener implements MouseMotionListener {

    /**
     * The pointer has to stay still for half a second before a popup appears, because every move
     * restarts the wait.
     */
    static final long POPUP_DELAY_MS = 500;

    final JComponent owner;
    /**
     * Guards both popup and pendingTask, which the scheduled task also reaches through the
     * listener it is given.
     */
    final Object popupLock = new Object();
    Popup popup;

    private final Supplier<Graph> graphSupplier;
    private final Function<Vector, Vector> screenToModel;
    /**
     * A daemon thread, so a pending popup never keeps the JVM alive.
     */
    private final Timer timer = new Timer("PopupPreview", true);
    private PreviewTask pendingTask;

    /**
     * By default every node and edge passes the filters, but a popup still needs a factory to be
     * set.
     */
    private Predicate<Object> nodeFilter = id -> true;
    private BiPredicate<GraphNode, GraphNode> edgeFilter = (source, target) -> true;
    private Function<Object, JComponent> nodePopupFactory;
    private BiFunction<Object, Object, JComponent> edgePopupFactory;

    public PopupPreviewListener(JComponent owner, Supplier<Graph> graphSupplier, Function<Vector, Vector> screenToModel) {
        this.owner = owner;
        this.graphSupplier = graphSupplier;
        this.screenToModel = screenToModel;
    }

    public void setNodeFilter(Predicate<Object> nodeFilter) {
        this.nodeFilter = nodeFilter;
    }

    public void setEdgeFilter(BiPredicate<GraphNode, GraphNode> edgeFilter) {
        this.edgeFilter = edgeFilter;
    }

    public void setNodePopupFactory(Function<Object, JComponent> nodePopupFactory) {
        this.nodePopupFactory = nodePopupFactory;
    }

    public void setEdgePopupFactory(BiFunction<Object, Object, JComponent> edgePopupFactory) {
        this.edgePopupFactory = edgePopupFactory;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // A drag hides any popup and schedules none.
        stopAndHide();
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // Clearing first means only the latest hover position can lead to a popup.
        stopAndHide();
        final Vector position = screenToModel.apply(new Vector(e.getX(), e.getY()));
        final Graph graph = graphSupplier.get();
        Node hoveredNode = null;
        // The first node in the graph's order that contains the point wins. Edges are tested only
        // when no node is hit, so a node lying over an edge takes precedence.
        for (Node node : graph.getNodes().toArray()) {
            if (ClickCoordinatesUtil.pointInNode(node, position)) {
                hoveredNode = node;
                break;
            }
        }
        Edge hoveredEdge = null;
        if (hoveredNode == null) {
            for (Edge edge : graph.getEdges().toArray()) {
                if (ClickCoordinatesUtil.pointInEdge(edge, position, graph.getView())) {
                    hoveredEdge = edge;
                    break;
                }
            }
        }
        // Nothing is scheduled over empty space, so the popup simply stays hidden.
        if (hoveredNode != null || hoveredEdge != null) {
            synchronized (popupLock) {
                // The task is kept so that the next move or stopAndHide can cancel it before it
                // fires.
                pendingTask = new PreviewTask(this, e, hoveredNode, hoveredEdge);
                timer.schedule(pendingTask, POPUP_DELAY_MS);
            }
        }
    }

    /**
     * Cancels a popup that is waiting to be shown and hides the one that is shown.
     */
    public void stopAndHide() {
        synchronized (popupLock) {
            if (pendingTask != null) {
                pendingTask.cancel();
                pendingTask = null;
            }
        }
        // Hiding runs after the pending task has been cancelled, in its own locked block.
        hidePopup();
    }

    void hidePopup() {
        synchronized (popupLock) {
            if (popup != null) {
                popup.hide();
                popup = null;
            }
        }
    }

    /**
     * @return the popup's content for the node, or else the edge, that the filters let through; null when none
     */
    JComponent createPopupComponent(Node node, Edge edge) {
        // A node always takes precedence. When a node is given but refused, or no node factory
        // exists, the edge is not tried and the result is null. In the tests, a filter that
        // rejects id a gives null for node a, while node b gets the node content.
        if (node != null) {
            if (nodePopupFactory != null && nodeFilter.test(node.getId())) {
                return nodePopupFactory.apply(node.getId());
            }
        } else if (edge != null && edgePopupFactory != null
            && edgeFilter.test(new GraphNode(edge.getSource()), new GraphNode(edge.getTarget()))) {
            // Ends are passed as the source id, then the target id; for the edge from a to b the
            // test receives a-b.
            return edgePopupFactory.apply(edge.getSource().getId(), edge.getTarget().getId());
        }
        return null;
    }
}
