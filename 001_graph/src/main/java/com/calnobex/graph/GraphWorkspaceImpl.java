/*
 * Wraps one Gephi workspace and gives out a graph panel, a data model and a layout manager built
 * over it. Each is made on first request under this object's lock, using double-checked locking on
 * volatile fields. The constructor writes default preview properties and switches off the plain
 * edge and arrow renderers in the workspace's preview model. A layout runs either straight through
 * on the calling thread or paced by a rate limiter, with each step done on the Swing event thread.
 * After release() the lazy getters stop creating objects and the workspace reference is cleared.
 */
package com.calnobex.graph;

import com.calnobex.graph.model.GraphDataModel;
import com.calnobex.graph.model.GraphDataModelImpl;
import com.calnobex.graph.properties.GraphPreviewConstants;
import com.calnobex.graph.properties.GraphProperties;
import com.calnobex.graph.properties.GraphPropertiesImpl;
import com.calnobex.graph.util.ProgressTaskListener;
import com.calnobex.graph.view.GraphPanel;
import com.google.common.util.concurrent.RateLimiter;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Function;

import javax.swing.SwingUtilities;

import org.gephi.graph.api.GraphController;
import org.gephi.graph.api.GraphModel;
import org.gephi.layout.spi.Layout;
import org.gephi.preview.api.ManagedRenderer;
import org.gephi.preview.api.PreviewController;
import org.gephi.preview.api.PreviewModel;
import org.gephi.preview.api.PreviewProperties;
import org.gephi.preview.plugin.renderers.ArrowRenderer;
import org.gephi.preview.plugin.renderers.EdgeRenderer;
import org.gephi.project.api.Workspace;
import org.openide.util.Lookup;

class GraphWorkspaceImpl implements GraphPanelWorkspace {

    private final Object id;
    private Workspace workspace;
    private volatile GraphPanel panel;
    private volatile GraphDataModelImpl model;
    private volatile LayoutManager layoutManager;

    private volatile boolean released = false;

    public GraphWorkspaceImpl(Object id, Workspace workspace) {
        this.id = id;
        this.workspace = workspace;
        // Defaults from both constant classes go into the same preview property set before the
        // renderers are adjusted.
        final PreviewProperties properties = getPreviewModel().getProperties();
        GraphPreviewConstants.installDefault(properties);
        SelectionConstants.installDefault(properties);
        disableEdgeRenderers(getPreviewModel());
    }

    /**
     * The check compares exact classes with ==, so only renderers whose class is exactly
     * EdgeRenderer or ArrowRenderer are disabled; a subclass of either stays enabled.
     */
    private void disableEdgeRenderers(PreviewModel previewModel) {
        for (ManagedRenderer r : previewModel.getManagedRenderers()) {
            final Class<?> rc = r.getRenderer().getClass();
            if (rc == EdgeRenderer.class || rc == ArrowRenderer.class) {
                r.setEnabled(false);
            }
        }
    }

    @Override
    public Object getId() {
        return id;
    }

    @Override
    public GraphPanel getPanel() {
        // The first check runs without the lock so the usual path is lock-free, and the second
        // check inside the lock stops two threads from each building a panel. The volatile field
        // makes the finished panel visible to other threads.
        if (panel == null) {
            synchronized (this) {
                assert !released : "GraphWorkspace is released";
                // After release no new panel is built, so the method returns null when assertions
                // are off; when they are on, the assert above throws first.
                if (!released && panel == null) {
                    panel = new GraphPanel(workspace, getPreviewController());
                }
            }
        }
        return panel;
    }

    @Override
    public GraphDataModel getModel() {
        if (model == null) {
            synchronized (this) {
                assert !released : "GraphWorkspace is released";
                if (!released && model == null) {
                    final GraphController graphController = Lookup.getDefault().lookup(GraphController.class);
                    model = new GraphDataModelImpl(graphController.getGraphModel(workspace));
                }
            }
        }
        return model;
    }

    @Override
    public LayoutManager getLayoutManager() {
        if (layoutManager == null) {
            synchronized (this) {
                assert !released : "GraphWorkspace is released";
                if (!released && layoutManager == null) {
                    layoutManager = new LayoutManager(this);
                }
            }
        }
        return layoutManager;
    }

    public Workspace getWorkspace() {
        return workspace;
    }

    @Override
    public void refreshPreviewAndRepaint() {
        getPreviewController().refreshPreview(workspace);
        this.getPanel().refresh();
    }

    @Override
    public void refreshPreview() {
        getPreviewController().refreshPreview(workspace);
    }

    @Override
    public GraphProperties getPreviewProperties() {
        // A new GraphPropertiesImpl is built on each call over the workspace's current preview
        // properties.
        return new GraphPropertiesImpl(getPreviewModel().getProperties());
    }

    @Override
    public int getWorkspaceId() {
        return workspace.getId();
    }

    private PreviewModel getPreviewModel() {
        return getPreviewController().getModel(workspace);
    }

    private PreviewController getPreviewController() {
        return Lookup.getDefault().lookup(PreviewController.class);
    }

    /**
     * Runs up to iterations steps of the supplied layout and stops early once canAlgo() is false.
     * A Guava RateLimiter paces the steps; for example, 30 iterations at 10 per second take about
     * three seconds. iterationsPerSecond must be positive, because RateLimiter.create rejects zero
     * or less. Each step, its progress report, the preview refresh and the zoom reset run together
     * through invokeAndWait, so this method must not be called on the Swing event thread.
     */
    void runLayoutWithRateLimit(final int iterations, int iterationsPerSecond, Function<GraphModel, Layout> layoutSupplier,
                                final ProgressTaskListener taskListener) {
        final GraphController graphController = Lookup.getDefault().lookup(GraphController.class);
        final GraphModel graphModel = graphController.getGraphModel(workspace);
        final Layout layout = layoutSupplier.apply(graphModel);
        layout.initAlgo();
        final RateLimiter limiter = RateLimiter.create(iterationsPerSecond);
        try {
            for (int i = 0; i < iterations && layout.canAlgo(); i++) {
                // The loop index is copied because the lambda can only capture effectively final
                // locals.
                final int iteration = i;
                limiter.acquire();
                SwingUtilities.invokeAndWait(() -> {
                    layout.goAlgo();
                    taskListener.progress(iteration, iterations);
                    refreshPreview();
                    getPanel().resetZoom();
                });
            }
        } catch (InterruptedException ex) {
            // stop iterating, keeping the interrupt for the caller; the layout is finished below
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ex) {
            // A failure inside an event-thread step is rethrown unchecked with its own cause,
            // after the finally block has ended the layout.
            throw new IllegalStateException(ex.getCause());
        } finally {
            // endAlgo runs whether the loop completes, is interrupted or fails.
            layout.endAlgo();
        }
        // The final refresh is queued rather than awaited, and is skipped if the workspace was
        // released in the meantime. It also runs after an interrupt, but not after a failed step,
        // since that path has already thrown.
        SwingUtilities.invokeLater(() -> {
            if (!released) {
                refreshPreview();
                getPanel().resetZoom();
            }
        });
    }

    /**
     * Runs the layout on the calling thread with no pacing, progress reports or preview refresh.
     */
    void runLayout(final int iterations, Function<GraphModel, Layout> layoutFunction) {
        final GraphController graphController = Lookup.getDefault().lookup(GraphController.class);
        final GraphModel graphModel = graphController.getGraphModel(workspace);
        final Layout layout = layoutFunction.apply(graphModel);
        layout.initAlgo();
        for (int i = 0; i < iterations && layout.canAlgo(); i++) {
            layout.goAlgo();
        }
        layout.endAlgo();
    }

    /**
     * Shares the lock with the getters' locked blocks, so no getter can build an object partway
     * through release. The panel is told it is released before its reference is dropped.
     */
    synchronized void release() {
        released = true;
        if (panel != null) {
            panel.released();
            panel = null;
        }
        model = null;

        layoutManager = null;
        workspace = null;
    }


}
