/*
 * A callback that reports the current iteration against the total number of iterations in a layout
 * run.
 */
package com.calnobex.graph.util;

@FunctionalInterface
public interface ProgressTaskListener {
    void progress(int iteration, int iterations);
}
