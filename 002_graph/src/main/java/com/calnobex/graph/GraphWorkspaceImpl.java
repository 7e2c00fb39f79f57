/*
 * Wraps one Gephi workspace for a graph panel: the constructor installs default preview properties
 * and turns off the stock edge and arrow renderers, then the panel, data model and layout manager
 * are each built on first request under double-checked locking. Layouts run either directly on the
 * caller's thread or step by step through a rate limiter, with each step applied and repainted on
 * the Swing thread. Calling release marks the object as released, drops every lazily built part
 * and the workspace, and stops the getters from building new ones.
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
import org.gephi.preview.spi.Renderer;
import org.gephi.project.api.Workspace;
import org.openide.util.Lookup;

class GraphWorkspaceImpl implements GraphPanelWorkspace {

    /**
     * Opaque identity handed back unchanged by getId.
     */
    private final Object key;

    /**
     * Set to null by release, so any later call that reaches the workspace is invalid.
     */
    private Workspace workspace;

    /**
     * The three lazy fields are volatile because getters read them outside the lock before
     * deciding whether to lock.
     */
    private volatile GraphPanel panel;

    private volatile GraphDataModelImpl model;


    private volatile LayoutManager layoutManager;

    /**
     * Written only inside the synchronized release; the getters check it under the same lock so
     * nothing is rebuilt after release.
     */
    private volatile boolean released = false;

    /**
     * Used only as assertion messages when a getter is called after release.
     */
    private static final String[] errorMessages;

    static {
        // Error messages are stored encoded in a packed string of length-prefixed chunks
        String[] messages = new String[2];
        // Each chunk after the first is preceded by one char holding its length, while the first
        // length is given by the initial chunkLength; starting offset at -1 makes the first
        // increment land on index 0. With a first length of 3, chunk one is read from 0 to 3, the
        // next length char sits at 3, and the next chunk starts at 4.
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '#';
        int offset = -1;
        do {
            offset++;
            messages[count++] = decode(packed.substring(offset, offset + chunkLength));
            offset += chunkLength;
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
            }
        } while (offset < packedLength);
        errorMessages = messages;
    }

    /**
     * XORs each char with a key that repeats every 7 positions; applying the same keys again
     * restores the input, and the result is interned.
     */
    private static String decode(String encoded) {
        char[] data = encoded.toCharArray();
        int index = 0;
        do {
            int xorKey;
            switch (index % 7) {
                case 0:
                    xorKey = 88;
                    break;
                case 1:
                    xorKey = 48;
                    break;
                case 2:
                    xorKey = 46;
                    break;
                case 3:
                    xorKey = 118;
                    break;
                case 4:
                    xorKey = 96;
                    break;
                case 5:
                    xorKey = 57;
                    break;
                default:
                    xorKey = 25;
                    break;
            }
            data[index] = (char) (data[index] ^ xorKey);
            index++;
        } while (index < data.length);
        return new String(data).intern();
    }

    /**
     * The workspace must be set before these calls because getPreviewModel looks up the preview
     * model for it; defaults are installed before the renderers are switched off.
     */
    public GraphWorkspaceImpl(Object key, Workspace workspace) {
        this.key = key;
        this.workspace = workspace;
        PreviewProperties properties = getPreviewModel().getProperties();
        GraphPreviewConstants.installDefault(properties);
        SelectionConstants.installDefault(properties);
        disableEdgeRenderers(getPreviewModel());
    }

    private void disableEdgeRenderers(PreviewModel model) {
        for (ManagedRenderer renderer : model.getManagedRenderers()) {
            // Exact class comparison, so subclasses of these renderers stay enabled.
            Class<? extends Renderer> clazz = renderer.getRenderer().getClass();
            if(clazz == EdgeRenderer.class || clazz == ArrowRenderer.class) {
                renderer.setEnabled(false);
            }
        }
    }

    @Override
    public Object getId() {
        return key;
    }

    /**
     * Get the lazily created GraphPanel
     */
    @Override
    public GraphPanel getPanel() {
        // After release this returns whatever the field holds, which is null, and fails instead if
        // assertions are enabled.
        if(panel == null) {
            synchronized (this) {
                if(released) {
                    assert false : errorMessages[0];
                    return panel;
                }

                if(panel == null) {
                    panel = new GraphPanel(workspace, getPreviewController());
                }
            }
        }
        return panel;
    }

    /**
     * Get the lazily created model
     */
    @Override
    public GraphDataModel getModel() {
        if(model == null) {
            synchronized (this) {
                if (released) {
                    assert false : errorMessages[1];
                    return model;
                }

                if (model == null) {
                    // The graph model is fetched from the global Lookup for this workspace and
                    // wrapped once.
                    model = new GraphDataModelImpl(Lookup.getDefault().lookup(GraphController.class).getGraphModel(workspace));
                }
            }
        }
        return model;
    }

    @Override
    public LayoutManager getLayoutManager() {
        if (layoutManager == null) {
            synchronized (this) {
                if (released) {
                    assert false : errorMessages[1];
                    return layoutManager;
                }

                // The manager receives this workspace object itself.
                if (layoutManager == null)
                    layoutManager = new LayoutManager(this);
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
        // Calls getPanel, so the panel is created here if it did not exist yet.
        getPanel().refresh();
    }

    @Override
    public void refreshPreview() {
        getPreviewController().refreshPreview(workspace);
    }

    @Override
    public GraphProperties getPreviewProperties() {
        // Builds a new wrapper on each call over the preview model's live properties.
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
     * Runs at most steps iterations and stops early once canAlgo is false; each iteration waits
     * for a permit from a limiter issuing frequency permits per second, so steps 100 at frequency
     * 10 takes about ten seconds. Guava rejects a non-positive frequency, and invokeAndWait fails
     * when called from the Swing thread, so callers must use a worker thread.
     */
    void runLayoutWithRateLimit(int steps, int frequency,
                                final Function<GraphModel, Layout> layoutFactory,
                                final ProgressTaskListener listener) {
        GraphModel graphModel = Lookup.getDefault().lookup(GraphController.class).getGraphModel(workspace);
        Layout layout = layoutFactory.apply(graphModel);
        layout.initAlgo();
        RateLimiter limiter = RateLimiter.create(frequency);
        try {
            for(int i = 0; i < steps; i++) {
                if(layout.canAlgo()) {
                    limiter.acquire();

                    final int iteration = i;
                    // Blocking here keeps layout steps and repaints in lockstep: the next permit
                    // is not requested until this step has been drawn.
                    SwingUtilities.invokeAndWait(() -> {
                        layout.goAlgo();
                        listener.progress(iteration, steps);
                        refreshPreview();
                        getPanel().resetZoom();
                    });
                } else {
                    break;
                }
            }
        } catch (InterruptedException e) {
            // layout stops early, keeping the interrupt for the caller; the final refresh below still runs
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            // Unwraps the exception thrown inside the Swing task; the finally block still ends the
            // algorithm first.
            throw new IllegalStateException(e.getCause());
        } finally {
            // In finally so the algorithm is ended after an interrupt or a failed step too.
            layout.endAlgo();
        }
        SwingUtilities.invokeLater(() -> {
            // The queued task may run after release, when getPanel would no longer build a panel.
            if(!released) {
                refreshPreview();
                getPanel().resetZoom();
            }
        });
    }

    /**
     * Same stepping as the rate-limited variant but on the caller's thread, with no delay,
     * progress reports or repaint.
     */
    void runLayout(int steps,
                   final Function<GraphModel, Layout> layoutFactory) {
        GraphModel graphModel = Lookup.getDefault().lookup(GraphController.class).getGraphModel(workspace);
        Layout layout = layoutFactory.apply(graphModel);
        layout.initAlgo();
        for(int i = 0; i < steps; i++) {
            if(layout.canAlgo()) {
                layout.goAlgo();
            } else {
                break;
            }
        }
        layout.endAlgo();
    }

    /**
     * Synchronized with the getters' locks, so no part is built concurrently with being dropped;
     * the panel is told it is released before its reference is cleared.
     */
    synchronized void release() {
        released = true;
        if(panel != null) {
            panel.released();
            panel = null;
        }
        model = null;
        layoutManager = null;
        workspace = null;
    }
}
