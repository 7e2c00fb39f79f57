/*
 * Runs the library end to end from the command line. It creates a workspace, adds each distinct
 * node id once and one edge per argument, and lays the graph out synchronously with ForceAtlas2.
 * It then prints every node's position in first-seen order, changes one preview property and opens
 * a Swing window holding the workspace panel.
 */
package com.calnobex.graph.example;

import com.calnobex.graph.GraphPanelWorkspace;
import com.calnobex.graph.GraphWorkspaces;
import com.calnobex.graph.model.GraphDataModel;
import com.calnobex.graph.model.GraphNode;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.gephi.layout.plugin.forceAtlas2.ForceAtlas2;
import org.gephi.layout.plugin.forceAtlas2.ForceAtlas2Builder;
import org.gephi.preview.api.PreviewProperty;

/**
 * Builds a graph from edges given as arguments (a-b b-c ...), lays it out, prints the node positions and shows
 * the graph in a window.
 */
public class GraphExample {

    private static final String[] DEFAULT_EDGES = {"a-b", "b-c", "c-a", "c-d"};
    private static final int LAYOUT_ITERATIONS = 200;

    public static void main(String[] args) throws Exception {
        final GraphPanelWorkspace workspace = GraphWorkspaces.create("example");
        final GraphDataModel model = workspace.getModel();
        // LinkedHashSet both drops repeated ids and keeps the order in which they were first seen,
        // for printing.
        final Set<String> ids = new LinkedHashSet<>();
        for (String edge : args.length > 0 ? args : DEFAULT_EDGES) {
            // A limit of -1 keeps trailing empty parts. So a- splits into two parts with an empty
            // second and is skipped, and a-b-c gives three parts and is skipped too.
            final String[] ends = edge.split("-", -1);
            if (ends.length != 2 || ends[0].isEmpty() || ends[1].isEmpty()) {
                System.err.println("Skipping malformed edge '" + edge + "': write it as source-target");
                continue;
            }
            for (String id : ends) {
                // add returns false for an id already seen, so each node is added once, with its
                // id as its label.
                if (ids.add(id)) {
                    model.addNode(id, id);
                }
            }
            // Both ends have been added by this point, so the edge can look them up by id.
            model.addEdge(ends[0], ends[1]);
        }

        workspace.getLayoutManager().runLayout(LAYOUT_ITERATIONS, graphModel -> {
            final ForceAtlas2 layout = new ForceAtlas2Builder().buildLayout();
            layout.setGraphModel(graphModel);
            layout.resetPropertiesValues();
            return layout;
        });
        // The preview is refreshed once the layout has finished moving the nodes.
        workspace.refreshPreview();
        for (String id : ids) {
            final GraphNode node = model.getNode(id);
            System.out.printf("%s at (%.2f, %.2f)%n", node.getId(), node.getX(), node.getY());
        }

        workspace.getPreviewProperties().putValue(PreviewProperty.NODE_BORDER_WIDTH, 2.5f);
        System.out.println(PreviewProperty.NODE_BORDER_WIDTH + " = "
            + workspace.getPreviewProperties().getValue(PreviewProperty.NODE_BORDER_WIDTH));

        // invokeAndWait builds and shows the frame on the Swing thread, and main returns once it
        // is shown. DISPOSE_ON_CLOSE closes only this window.
        SwingUtilities.invokeAndWait(() -> {
            final JFrame frame = new JFrame("Graph preview");
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.add(workspace.getPanel());
            frame.setSize(800, 600);
            frame.setVisible(true);
            workspace.refreshPreviewAndRepaint();
        });
    }
}
