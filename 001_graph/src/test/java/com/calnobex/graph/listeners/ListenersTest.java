/*
 * Tests the per-workspace edge filters in GraphListenersManager, the node hit test in
 * ClickCoordinatesUtil, and PopupPreviewListener's hover path and choice of content. Each test
 * starts from a new workspace holding nodes a and b joined by one edge, and reads Gephi's graph
 * for the current workspace directly. The listener maps screen to model coordinates with the
 * identity, so mouse coordinates equal model coordinates.
 */
package com.calnobex.graph.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnobex.graph.GraphPanelWorkspace;
import com.calnobex.graph.GraphWorkspaces;

import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.gephi.graph.api.Edge;
import org.gephi.graph.api.Graph;
import org.gephi.graph.api.GraphController;
import org.gephi.graph.api.Node;
import org.gephi.preview.api.Vector;
import org.gephi.project.api.ProjectController;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openide.util.Lookup;

class ListenersTest {

    private GraphPanelWorkspace workspace;
    private Graph graph;
    private PopupPreviewListener listener;

    @BeforeEach
    void create() {
        workspace = GraphWorkspaces.create("listeners");
        workspace.getModel().addNode("a", "A");
        workspace.getModel().addNode("b", "B");
        workspace.getModel().addEdge("a", "b");
        graph = Lookup.getDefault().lookup(GraphController.class)
            .getGraphModel(Lookup.getDefault().lookup(ProjectController.class).getCurrentWorkspace()).getGraph();
        listener = new PopupPreviewListener(new JPanel(), () -> graph, position -> position);
    }

    @AfterEach
    void release() {
        // Cancels any pending popup and hides any shown one before the workspace is released.
        listener.stopAndHide();
        GraphWorkspaces.release(workspace);
    }

    @Test
    void edgeFiltersArePerWorkspaceAndRemovable() {
        final GraphListenersManager manager = GraphListenersManager.getInstance();
        final int id = workspace.getWorkspaceId();
        assertTrue(manager.allowEdge(id, "a", "b"));
        // This filter refuses only edges whose target id is b.
        manager.setEdgeFilter(id, (source, target) -> !"b".equals(target));
        assertFalse(manager.allowEdge(id, "a", "b"));
        assertTrue(manager.allowEdge(id, "b", "a"));
        // A different workspace id has no filter, so it allows everything.
        assertTrue(manager.allowEdge(id + 1, "a", "b"));
        manager.removeFilter(id);
        assertTrue(manager.allowEdge(id, "a", "b"));
    }

    @Test
    void pointInNodeIsInsideTheRadiusOnly() {
        final Node node = graph.getNode("a");
        node.setPosition(10f, 20f);
        node.setSize(5f);
        // With the node at (10, 20) and size 5, the cases show that the hit test flips y. The
        // point (12, -22) is about 2.8 away and inside. The point (13, -24) is exactly 5 away and
        // outside, so the boundary does not count. The point (16, -20) is 6 away and outside, and
        // (12, 22), without the flipped sign, misses.
        assertTrue(ClickCoordinatesUtil.pointInNode(node, new Vector(12f, -22f)));
        assertFalse(ClickCoordinatesUtil.pointInNode(node, new Vector(13f, -24f)));
        assertFalse(ClickCoordinatesUtil.pointInNode(node, new Vector(16f, -20f)));
        assertFalse(ClickCoordinatesUtil.pointInNode(node, new Vector(12f, 22f)));
    }

    @Test
    void hoveringANodeShowsItsPopup() throws Exception {
        final Node node = graph.getNode("a");
        // Placed so that the event point (500, -500) hits the node under the hit test's flipped y.
        node.setPosition(500f, 500f);
        final JLabel content = new JLabel("a");
        final AtomicReference<Object> asked = new AtomicReference<>();
        listener.setNodePopupFactory(id -> {
            asked.set(id);
            return content;
        });
        listener.mouseMoved(new MouseEvent(listener.owner, MouseEvent.MOUSE_MOVED, 0, 0,
            500, -500, 0, false));
        // Polls up to 50 times at 50 ms each, about 2.5 seconds in all, flushing the Swing queue
        // each time, until the delayed task has set popup.
        for (int i = 0; i < 50 && listener.popup == null; i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> { });
        }
        // assertSame shows that the factory received the node's own stored id object.
        assertSame("a", asked.get());
        // The content must be showing while the popup is up, and must stop showing after
        // stopAndHide.
        assertTrue(content.isShowing());
        listener.stopAndHide();
        assertNull(listener.popup);
        assertFalse(content.isShowing());
    }

    @Test
    void filtersAndFactoriesDecideThePopup() {
        final Node node = graph.getNode("a");
        final Edge edge = graph.getEdge(graph.getNode("a"), graph.getNode("b"));
        // With no factories set, nothing is produced for the node or the edge, even though the
        // default filters allow both.
        assertNull(listener.createPopupComponent(node, null));
        assertNull(listener.createPopupComponent(null, edge));

        final JLabel nodeContent = new JLabel();
        final JLabel edgeContent = new JLabel();
        final AtomicReference<String> edgeEnds = new AtomicReference<>();
        listener.setNodePopupFactory(id -> nodeContent);
        listener.setEdgePopupFactory((source, target) -> {
            edgeEnds.set(source + "-" + target);
            return edgeContent;
        });
        assertSame(nodeContent, listener.createPopupComponent(node, null));
        assertSame(edgeContent, listener.createPopupComponent(null, edge));
        // The edge factory receives the source id, then the target id.
        assertEquals("a-b", edgeEnds.get());

        listener.setNodeFilter(id -> !"a".equals(id));
        // The edge filter sees GraphNode wrappers. Edge a to b fails because its source id is a,
        // even though its target's label is B.
        listener.setEdgeFilter((source, target) -> "B".equals(target.getLabel()) && !"a".equals(source.getId()));
        assertNull(listener.createPopupComponent(node, null));
        // Node b passes the node filter and gets the same node content.
        assertSame(nodeContent, listener.createPopupComponent(graph.getNode("b"), null));
        assertNull(listener.createPopupComponent(null, edge));
    }
}
