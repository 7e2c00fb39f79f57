package com.calnobex.graph;

import com.calnobex.graph.model.GraphDataModel;
import com.calnobex.graph.properties.GraphProperties;
import com.calnobex.graph.view.GraphPanel;

/**
 * A graph preview workspace: its graph model, layouts, preview properties and the panel that shows it.
 */
public interface GraphPanelWorkspace {

    Object getId();

    GraphPanel getPanel();

    GraphDataModel getModel();

    LayoutManager getLayoutManager();

    void refreshPreviewAndRepaint();

    void refreshPreview();

    GraphProperties getPreviewProperties();

    int getWorkspaceId();
}
