/*
 * Exercises the workspace lifecycle end to end against real Gephi services found through Lookup.
 * Each test gets a fresh workspace from create and releases it afterwards, unless the test has
 * already done so. The tests reach the underlying Gephi workspace by casting to
 * GraphWorkspaceImpl, then compare what the library wrote with what the project, graph and preview
 * controllers report. CountingLayout is a scripted layout that records how many steps the runner
 * takes and whether it ended the run.
 */
package com.calnobex.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnobex.graph.listeners.GraphListenersManager;
import com.calnobex.graph.model.GraphDataModel;
import com.calnobex.graph.model.GraphNode;
import com.calnobex.graph.properties.GraphPreviewConstants;
import com.calnobex.graph.renderers.ExtendedNodeBuilder;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.gephi.graph.api.GraphController;
import org.gephi.graph.api.GraphModel;
import org.gephi.layout.plugin.forceAtlas2.ForceAtlas2Builder;
import org.gephi.layout.spi.Layout;
import org.gephi.layout.spi.LayoutBuilder;
import org.gephi.layout.spi.LayoutProperty;
import org.gephi.preview.api.Item;
import org.gephi.preview.api.ManagedRenderer;
import org.gephi.preview.api.PreviewController;
import org.gephi.preview.api.PreviewModel;
import org.gephi.preview.api.PreviewProperties;
import org.gephi.preview.api.PreviewProperty;
import org.gephi.preview.plugin.renderers.ArrowRenderer;
import org.gephi.preview.plugin.renderers.EdgeRenderer;
import org.gephi.project.api.ProjectController;
import org.gephi.preview.spi.ItemBuilder;
import org.gephi.preview.spi.PreviewMouseListener;
import org.gephi.preview.spi.Renderer;
import org.gephi.project.api.Workspace;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openide.util.Lookup;

class GraphWorkspacesTest {

    private GraphPanelWorkspace workspace;

    @BeforeEach
    void create() {
        workspace = GraphWorkspaces.create("test");
    }

    @AfterEach
    void release() {
        // The release test releases the workspace itself and then clears the field, so this guard
        // avoids releasing a deleted workspace a second time.
        if (workspace != null) {
            GraphWorkspaces.release(workspace);
        }
    }

    private PreviewModel previewModel() {
        // Reads the preview model from Gephi's own controller rather than through the library, so
        // the assertions see what was actually installed.
        return Lookup.getDefault().lookup(PreviewController.class).getModel(gephiWorkspace());
    }

    private Workspace gephiWorkspace() {
        // This cast works only because create returns a GraphWorkspaceImpl.
        return ((GraphWorkspaceImpl) workspace).getWorkspace();
    }

    @Test
    void createMakesCurrentWorkspaceWithDefaultsAndNoEdgeRenderers() {
        // create must also make the new workspace the current one.
        assertEquals(gephiWorkspace(), Lookup.getDefault().lookup(ProjectController.class).getCurrentWorkspace());
        // Builds a reference set of defaults in a separate object, to learn which keys must exist
        // without depending on their values.
        final PreviewProperties defaults = new PreviewProperties();
        GraphPreviewConstants.installDefault(defaults);
        SelectionConstants.installDefault(defaults);
        final PreviewProperties installed = previewModel().getProperties();
        // Ten keys come from GraphPreviewConstants, so the other three come from
        // SelectionConstants; adding or removing any default changes this count.
        assertEquals(13, defaults.getSimpleValues().size());
        for (Map.Entry<String, Object> entry : defaults.getSimpleValues()) {
            assertTrue(installed.hasProperty(entry.getKey()), entry.getKey());
        }
        assertEquals(3f, installed.getFloatValue(GraphPreviewConstants.SELECTION_OUTLINE_WIDTH));
        for (ManagedRenderer renderer : previewModel().getManagedRenderers()) {
            final Class<?> type = renderer.getRenderer().getClass();
            // Each managed renderer must be enabled exactly when it is neither the stock edge
            // renderer nor the arrow renderer. The class name labels the failure.
            assertEquals(type != EdgeRenderer.class && type != ArrowRenderer.class, renderer.isEnabled(), type.getName());
        }
    }

    @Test
    void releaseDeletesGephiWorkspaceAndDropsEdgeFilter() {
        final Workspace gephiWorkspace = gephiWorkspace();
        final int id = workspace.getWorkspaceId();
        // A filter that refuses every edge makes the later allowEdge check meaningful, because
        // that check passes only if release dropped the filter.
        GraphListenersManager.getInstance().setEdgeFilter(id, (source, target) -> false);
        GraphWorkspaces.release(workspace);
        // Cleared so that the AfterEach hook does not release the workspace twice.
        workspace = null;
        final ProjectController projectController = Lookup.getDefault().lookup(ProjectController.class);
        // The deleted workspace must no longer be in the current project's list of workspaces.
        assertFalse(projectController.getCurrentProject().getWorkspaces().contains(gephiWorkspace));
        assertTrue(GraphListenersManager.getInstance().allowEdge(id, "a", "b"));
    }

    @Test
    void modelBuildsGraphAndReadsNodeBack() {
        final GraphDataModel model = workspace.getModel();
        model.addNode("a", "A");
        model.addNode("b", "B");
        model.addEdge("a", "b");
        final GraphNode node = model.getNode("b");
        assertEquals("b", node.getId());
        assertEquals("B", node.getLabel());
        // An unknown id, c, gives null rather than a GraphNode.
        assertNull(model.getNode("c"));
        final GraphModel graphModel = Lookup.getDefault().lookup(GraphController.class).getGraphModel(gephiWorkspace());
        // The single edge from a to b must be in Gephi's graph for this workspace.
        assertEquals(1, graphModel.getGraph().getEdgeCount());
    }

    @Test
    void layoutMovesNodesAndRefreshBuildsPreviewItems() {
        final GraphDataModel model = workspace.getModel();
        model.addNode("a", "A");
        model.addNode("b", "B");
        model.addNode("c", "C");
        model.addEdge("a", "b");
        // Position of node a before the layout. Nodes start at random spots, so the test checks
        // only that a moved, not where it ended up.
        final float x = model.getNode("a").getX();
        final float y = model.getNode("a").getY();
        workspace.getLayoutManager().runLayout(20, graphModel -> {
            final Layout layout = new ForceAtlas2Builder().buildLayout();
            layout.setGraphModel(graphModel);
            // The same build sequence as in the example: build the layout, bind the graph model,
            // then reset the properties.
            layout.resetPropertiesValues();
            return layout;
        });
        // Twenty ForceAtlas2 steps are expected to move a, which is linked to b; a change in
        // either coordinate passes.
        assertTrue(x != model.getNode("a").getX() || y != model.getNode("a").getY());
        workspace.refreshPreview();
        // The refresh builds one node item per graph node: three here, including c, which has no
        // edges.
        assertEquals(3, previewModel().getItems(Item.NODE).length);
    }

    @Test
    void layoutRunsAtMostTheIterationsAndStopsWhenItCannotGoOn() {
        workspace.getModel().addNode("a", "A");
        final CountingLayout unbounded = new CountingLayout(Integer.MAX_VALUE);
        // A limit of MAX_VALUE keeps canAlgo true, so the run stops only at the cap of 7
        // iterations and must then call endAlgo.
        workspace.getLayoutManager().runLayout(7, graphModel -> unbounded);
        assertEquals(7, unbounded.steps);
        assertTrue(unbounded.ended);
        final CountingLayout bounded = new CountingLayout(3);
        workspace.getLayoutManager().runLayout(7, graphModel -> bounded);
        // With a limit of 3, canAlgo turns false after the third step, so the run stops early at 3
        // steps of the 7 allowed.
        assertEquals(3, bounded.steps);
    }

    @Test
    void previewPropertyIsReadAndChanged() {
        // Makes sure the default is not already 42, which would let the later checks pass without
        // any write.
        assertNotEquals(42f, (Float) workspace.getPreviewProperties().getValue(PreviewProperty.NODE_OPACITY));
        workspace.getPreviewProperties().putValue(PreviewProperty.NODE_OPACITY, 42f);
        // The write must be visible through Gephi's own preview model as well as through the
        // wrapper.
        assertEquals(42f, previewModel().getProperties().getFloatValue(PreviewProperty.NODE_OPACITY));
        assertEquals(42f, (Float) workspace.getPreviewProperties().getValue(PreviewProperty.NODE_OPACITY));
    }

    @Test
    void pluginsAreRegisteredWithGephisLookup() {
        // The test expects each Lookup item's id to be the implementation's class name.
        assertTrue(registered(Renderer.class).contains("com.calnobex.graph.renderers.ExtendedNodeRenderer"));
        assertTrue(registered(ItemBuilder.class).contains("com.calnobex.graph.renderers.ExtendedNodeBuilder"));
        assertTrue(registered(PreviewMouseListener.class).contains("com.calnobex.graph.listeners.MouseListenerTemplate"));
        // Also checks that an actual ExtendedNodeBuilder instance can be obtained, not merely that
        // one is listed.
        assertTrue(Lookup.getDefault().lookupAll(ItemBuilder.class).stream()
            .anyMatch(builder -> builder instanceof ExtendedNodeBuilder));
    }

    private static Set<String> registered(Class<?> service) {
        return Lookup.getDefault().lookupResult(service).allItems().stream().map(Lookup.Item::getId).collect(Collectors.toSet());
    }

    /**
     * A layout stub with a fixed step budget: canAlgo stays true until steps reaches the limit,
     * and endAlgo only sets a flag.
     */
    private static class CountingLayout implements Layout {
        private final int limit;
        int steps;
        boolean ended;

        CountingLayout(int limit) {
            this.limit = limit;
        }

        @Override
        public void initAlgo() {
        }

        @Override
        public void setGraphModel(GraphModel graphModel) {
        }

        @Override
        public void goAlgo() {
            steps++;
        }

        @Override
        public boolean canAlgo() {
            return steps < limit;
        }

        @Override
        public void endAlgo() {
            ended = true;
        }

        @Override
        public LayoutProperty[] getProperties() {
            return new LayoutProperty[0];
        }

        @Override
        public void resetPropertiesValues() {
        }

        @Override
        public LayoutBuilder getBuilder() {
            return null;
        }
    }
}
