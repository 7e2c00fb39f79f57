/*
 * Gives callers a small front for layout runs and forwards each call to the owning workspace,
 * which holds the graph. The plain form blocks the caller until the run ends, while the
 * rate-limited form is handed to CompletableFuture.runAsync.
 */
package com.calnobex.graph;

import com.calnobex.graph.util.ProgressTaskListener;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.gephi.graph.api.GraphModel;
import org.gephi.layout.spi.Layout;

/**
 * Runs Gephi layouts on the graph of one workspace.
 */
public class LayoutManager {

    private final GraphWorkspaceImpl workspace;

    /**
     * Package-private, so only code in this package builds one around a workspace.
     */
    LayoutManager(GraphWorkspaceImpl workspace) {
        this.workspace = workspace;
    }

    /**
     * Runs the layout for at most the given number of iterations, in the calling thread.
     */
    public void runLayout(int iterations, Function<GraphModel, Layout> layoutFunction) {
        workspace.runLayout(iterations, layoutFunction);
    }

    /**
     * Runs the layout off the Swing thread, at most iterationsPerSecond steps a second, refreshing the panel
     * after each step. The future fails when a step fails.
     */
    public CompletableFuture<Void> runLayoutWithRateLimit(int iterations, int iterationsPerSecond,
                                                          Function<GraphModel, Layout> layoutFunction,
                                                          ProgressTaskListener taskListener) {
        // runAsync without an executor runs the work on the common ForkJoinPool. An exception
        // thrown there completes the returned future exceptionally instead of reaching the caller.
        return CompletableFuture.runAsync(
            () -> workspace.runLayoutWithRateLimit(iterations, iterationsPerSecond, layoutFunction, taskListener));
    }
}
