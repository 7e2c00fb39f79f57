/*
 * Delegates both item creation and the item type to Gephi's stock NodeBuilder, so its items match
 * the built-in node items. The workspace test finds an instance of it in the default Lookup.
 */
package com.calnobex.graph.renderers;

import org.gephi.graph.api.Graph;
import org.gephi.preview.api.Item;
import org.gephi.preview.plugin.builders.NodeBuilder;
import org.gephi.preview.spi.ItemBuilder;

/**
 * Builds the node items that ExtendedNodeRenderer draws, as Gephi's NodeBuilder makes them.
 */
public class ExtendedNodeBuilder implements ItemBuilder {

    static boolean b;

    private final NodeBuilder nodeBuilder = new NodeBuilder();

    @Override
    public Item[] getItems(Graph graph) {
        return nodeBuilder.getItems(graph);
    }

    @Override
    public String getType() {
        return nodeBuilder.getType();
    }
}
