/*
 * Pairs each caller-supplied id with a fresh Gephi workspace, using the ProjectController found
 * through the default Lookup, and later tears that pair down again. Both methods are synchronized
 * on the class, so a create and a release never interleave.
 */
package com.calnobex.graph;

import com.calnobex.graph.listeners.GraphListenersManager;

import org.gephi.project.api.ProjectController;
import org.gephi.project.api.Workspace;
import org.openide.util.Lookup;

/**
 * Creates graph workspaces over new Gephi workspaces and releases them.
 */
public class GraphWorkspaces {

    private GraphWorkspaces() {
    }

    /**
     * Creates a workspace over a new Gephi workspace, which becomes the current one; a project is made first
     * when there is none.
     */
    public static synchronized GraphPanelWorkspace create(Object id) {
        final ProjectController projectController = Lookup.getDefault().lookup(ProjectController.class);
        // newWorkspace is given the current project, so a project has to exist before it is
        // called.
        if (projectController.getCurrentProject() == null) {
            projectController.newProject();
        }
        final Workspace workspace = projectController.newWorkspace(projectController.getCurrentProject());
        projectController.openWorkspace(workspace);
        return new GraphWorkspaceImpl(id, workspace);
    }

    /**
     * Releases the workspace: its panel stops, its edge filter is dropped and its Gephi workspace deleted.
     */
    public static synchronized void release(GraphPanelWorkspace graphWorkspace) {
        // The cast means only workspaces returned by create may be passed here; any other
        // implementation throws ClassCastException.
        final GraphWorkspaceImpl impl = (GraphWorkspaceImpl) graphWorkspace;
        final Workspace workspace = impl.getWorkspace();
        // The filter is keyed by the Gephi workspace's id and is removed before that workspace is
        // deleted. The release test checks that allowEdge is true again for that id afterwards.
        GraphListenersManager.getInstance().removeFilter(workspace.getId());
        impl.release();
        Lookup.getDefault().lookup(ProjectController.class).deleteWorkspace(workspace);
    }
}
