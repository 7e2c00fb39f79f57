/*
 * Defines string keys for extra preview properties, and installDefault writes a default for each
 * key into a Gephi PreviewProperties. Widths, radii and the scale are stored as Float. Colours are
 * either fixed Colors or DependantColor values, which either hold a fixed colour or, in DARKER
 * mode, follow the colour of the item they are drawn on.
 */
package com.calnobex.graph.properties;

import java.awt.Color;

import org.gephi.preview.api.PreviewProperties;
import org.gephi.preview.types.DependantColor;

/**
 * Keys and defaults of the library's own preview properties: the outlines of selected and hovered nodes,
 * the dot of a selection node and the look of a selected edge.
 */
public class GraphPreviewConstants {

    public static final String SELECTION_OUTLINE_WIDTH = "graph.selection.outline.width";
    public static final String SELECTION_OUTLINE_COLOR = "graph.selection.outline.color";
    public static final String MOUSE_HOVER_OUTLINE_WIDTH = "graph.mousehover.outline.width";
    public static final String MOUSE_HOVER_OUTLINE_COLOR = "graph.mousehover.outline.color";
    public static final String SELECTION_NODE_RADIUS = "graph.selectionnode.radius";
    public static final String SELECTION_NODE_MOUSE_HOVER_RADIUS = "graph.selectionnode.mousehover.radius";
    public static final String SELECTION_NODE_COLOR = "graph.selectionnode.color";
    public static final String SELECTED_EDGE_COLOR = "graph.selectededge.color";
    public static final String SELECTED_EDGE_WIDTH = "graph.selectededge.width";
    public static final String SELECTED_EDGE_SCALE = "graph.selectededge.scale";

    private GraphPreviewConstants() {
    }

    /**
     * Writes all ten keys. The workspace test expects thirteen values after SelectionConstants
     * adds its own to the same object, so adding or removing a key here changes that expected
     * count.
     */
    public static void installDefault(PreviewProperties properties) {
        // The f suffix makes the value a Float, which the workspace test reads back as 3 through
        // getFloatValue.
        properties.putValue(SELECTION_OUTLINE_WIDTH, 3f);
        properties.putValue(SELECTION_OUTLINE_COLOR, new DependantColor(Color.ORANGE));
        properties.putValue(MOUSE_HOVER_OUTLINE_WIDTH, 2f);
        properties.putValue(MOUSE_HOVER_OUTLINE_COLOR, new DependantColor(DependantColor.Mode.DARKER));
        properties.putValue(SELECTION_NODE_RADIUS, 3f);
        // The dot of a hovered selection node is one unit larger than the plain dot: 4 against 3.
        properties.putValue(SELECTION_NODE_MOUSE_HOVER_RADIUS, 4f);
        properties.putValue(SELECTION_NODE_COLOR, Color.WHITE);
        properties.putValue(SELECTED_EDGE_COLOR, new DependantColor(Color.ORANGE));
        properties.putValue(SELECTED_EDGE_WIDTH, 2f);
        properties.putValue(SELECTED_EDGE_SCALE, 1.5f);
    }
}
