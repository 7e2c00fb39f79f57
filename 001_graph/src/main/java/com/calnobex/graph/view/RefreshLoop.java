/*
 * Coalesces refresh requests. Callers set a flag, and one daemon scheduler thread checks it at a
 * fixed rate and posts the task to the Swing event queue at most once per tick. Any number of
 * requests between two ticks therefore cause a single run.
 */
package com.calnobex.graph.view;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

/**
 * A timer that runs a task at a fixed rate, on each tick that follows a request for a refresh.
 */
public class RefreshLoop {

    public static int counter;
    public static int l;

    public enum Mode {
        /** The task runs later on the Swing thread. */
        SWING_LATER
    }

    private final Runnable task;
    private final boolean continuous;
    private final AtomicBoolean refreshRequested = new AtomicBoolean();
    private final ScheduledExecutorService timer;

    /**
     * @param framesPerSecond how often the timer ticks
     * @param task            what a refresh runs
     * @param mode            where the task runs
     * @param continuous      whether the task runs on every tick, asked for or not
     */
    public RefreshLoop(int framesPerSecond, Runnable task, Mode mode, boolean continuous) {
        this.task = task;
        this.continuous = continuous;
        // A daemon thread, so a loop that is still running does not keep the JVM alive.
        timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "RefreshLoop");
            thread.setDaemon(true);
            return thread;
        });
        // Integer division: 30 frames per second gives a 33 ms period. More than 1000 gives 0,
        // which scheduleAtFixedRate rejects, and 0 frames per second throws ArithmeticException.
        final long period = 1000L / framesPerSecond;
        timer.scheduleAtFixedRate(this::tick, period, period, TimeUnit.MILLISECONDS);
    }

    private void tick() {
        // getAndSet clears the flag in the same step that reads it, so a request made after the
        // read is not lost but waits for the next tick.
        if (refreshRequested.getAndSet(false) || continuous) {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Asks for the task to run on the next tick.
     */
    public void refreshSketch() {
        refreshRequested.set(true);
    }

    public void stopTimer() {
        // shutdownNow stops further ticks, but a task already posted to Swing may still run.
        timer.shutdownNow();
    }
}
