/*
 * Handles preview mouse events by hit-testing the pointer against the nodes and then the edges of
 * the workspace's graph. It writes the ids it finds into preview properties whose names come from
 * the strings table built in the static initializer. Clicks on edges go through the workspace's
 * filter in GraphListenersManager, so rejected edges are passed over and the search continues.
 * Presses record the node under the pointer, while drags and releases are consumed only while one
 * particular property is set, and a release clears it.
 */
package com.calnobex.graph.listeners;

import com.calnobex.graph.view.RefreshLoop;

import org.gephi.graph.api.Edge;
import org.gephi.graph.api.GraphController;
import org.gephi.graph.api.GraphModel;
import org.gephi.graph.api.Node;
import org.gephi.preview.api.PreviewMouseEvent;
import org.gephi.preview.api.PreviewProperties;
import org.gephi.preview.api.Vector;
import org.gephi.preview.spi.PreviewMouseListener;
import org.gephi.project.api.Workspace;
import org.openide.util.Lookup;

public class MouseListenerTemplate implements PreviewMouseListener {

    /**
     * Property names indexed by position, filled once by the static initializer and read by every
     * handler.
     */
    private static final String[] strings;

    public static int skipCount;

    @Override
    public void mouseClicked(PreviewMouseEvent event, PreviewProperties properties, Workspace workspace) {
        GraphController graphController = Lookup.getDefault().lookup(GraphController.class);
        GraphModel model = graphController.getGraphModel(workspace);

        int tmpSkip = skipCount;
    
        // When a flag is false, the matching properties are left as they are on a hit.
        final boolean useSelection = properties.getBooleanValue(strings[1]);
        final boolean useMark = properties.getBooleanValue(strings[6]);
        final int idWorkspace = workspace.getId();

        Vector vector = new Vector(event.x, event.y);

        // Nodes are tested before edges, so a click on a node drawn over an edge reports the node.
        for (Node node : model.getGraph().getNodes().toArray()) {
            if (ClickCoordinatesUtil.pointInNode(node, vector)) {
                properties.putValue(strings[9], node.getId());
                if (useSelection) {
                    properties.removeSimpleValue(strings[12]);
                    properties.removeSimpleValue(strings[8]);
                }
                if (useMark) {
                    properties.removeSimpleValue(strings[10]);
                }
                // The event is consumed and the method returns on the first node hit, so later
                // nodes and all edges are skipped.
                event.setConsumed(true);
                return;
            }

            if (tmpSkip != 0) {
                break;
            }
        }
    
        final boolean useEdgeSelection = properties.getBooleanValue(strings[11]);

        for (Edge edge : model.getGraph().getEdges().toArray()) {
            if (ClickCoordinatesUtil.pointInEdge(edge, vector, model.getVisibleView())) {

                Object idSource = edge.getSource().getId();
                Object idTarget = edge.getTarget().getId();
    
                // Geometric hits rejected by the workspace filter do not end the search; the loop
                // moves on to the next edge.
                if (GraphListenersManager.getInstance().allowEdge(idWorkspace, idSource, idTarget)) {
                    // The source id and the target id go into two separate properties.
                    properties.putValue(strings[4], idSource);
                    properties.putValue(strings[0], idTarget);
                    if (useEdgeSelection) {
                        properties.removeSimpleValue(strings[7]);
                    }
                    event.setConsumed(true);
                    return;
                }
            }
            if (tmpSkip != 0) {
                break;
            }
        }
        // Reached only when nothing accepted was hit. The two edge id properties and two others
        // are cleared, and the event is still consumed, so an empty click resets them.
        properties.removeSimpleValue(strings[7]);
        properties.removeSimpleValue(strings[5]);
        properties.removeSimpleValue(strings[4]);
        properties.removeSimpleValue(strings[0]);
        event.setConsumed(true);
    
        if (RefreshLoop.counter != 0) {
            tmpSkip++;
            skipCount = tmpSkip;
        }
    }

    @Override
    public void mousePressed(PreviewMouseEvent event, PreviewProperties properties, Workspace workspace) {
        GraphController graphController = Lookup.getDefault().lookup(GraphController.class);
        GraphModel model = graphController.getGraphModel(workspace);

        Vector vector = new Vector(event.x, event.y);
        int tmpSkip = skipCount;
        
        for (Node node : model.getGraph().getNodes().toArray()) {
            if (ClickCoordinatesUtil.pointInNode(node, vector)) {
                properties.putValue(strings[2], node.getId());
                event.setConsumed(true);
                return;
            }
            if (tmpSkip != 0) {
                break;
            }
        }
    }

    @Override
    public void mouseDragged(PreviewMouseEvent event, PreviewProperties properties, Workspace workspace) {
        // Dragging is claimed only while that property is set; otherwise the event is left
        // unconsumed.
        if (properties.hasProperty(strings[3])) {
            event.setConsumed(true);
        }
    }

    @Override
    public void mouseReleased(PreviewMouseEvent event, PreviewProperties properties, Workspace workspace) {
        // Clearing the property here ends the state that mouseDragged checks.
        if (properties.hasProperty(strings[3])) {
            properties.removeSimpleValue(strings[3]);
            event.setConsumed(true);
        }
    }

    /**
     * Splits a packed string into length-prefixed chunks and decodes each one into the target array.
     *
     * @return the next free index in the target array
     */
    private static int unpack(String packed, int firstLength, String[] target, int count) {
        int length = packed.length();
        int chunkLength = firstLength;
        int pos = -1;
        while (true) {
            pos++;
            target[count++] = decrypt(packed.substring(pos, pos + chunkLength));
            pos += chunkLength;
            if (pos >= length) {
                return count;
            }
            chunkLength = packed.charAt(pos);
        }
    }

    /**
     * XORs each character with a key that repeats every seven positions, then interns the result.
     * The do-while runs once before checking, so the chunk must not be empty.
     */
    private static String decrypt(String chunk) {
        char[] chars = chunk.toCharArray();
        int index = 0;
        do {
            chars[index] = (char) (chars[index] ^ keyAt(index));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    /**
     * Key value for a position, cycling with period seven.
     */
    private static int keyAt(int index) {
        switch (index % 7) {
            case 0:
                return 41;
            case 1:
                return 43;
            case 2:
                return 57;
            case 3:
                return 80;
            case 4:
                return 103;
            case 5:
                return 30;
            default:
                return 114;
        }
    }

    static {
        // Both packed inputs fill one array of 13 slots. The second call starts at the index
        // returned by the first, so their chunks stay in order.
        String[] decoded = new String[13];
        int count = unpack("", 19, decoded, 0);
        unpack("", 40, decoded, count);
        strings = decoded;
    }
}
