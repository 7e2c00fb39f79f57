/*
 * Checks that RefreshLoop runs nothing when nothing is asked, turns two quick requests into a
 * single run on the Swing thread, and runs nothing after stopTimer.
 */
package com.calnobex.graph.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class RefreshLoopTest {

    @Test
    void askedRefreshRunsOnceOnTheSwingThreadAndNotAfterStop() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        final AtomicBoolean offSwingThread = new AtomicBoolean();
        final CountDownLatch ran = new CountDownLatch(1);
        // At 30 frames per second the timer ticks about every 33 ms; with continuous false, only
        // requests cause runs.
        final RefreshLoop loop = new RefreshLoop(30, () -> {
            offSwingThread.compareAndSet(false, !SwingUtilities.isEventDispatchThread());
            runs.incrementAndGet();
            ran.countDown();
        }, RefreshLoop.Mode.SWING_LATER, false);
        // About four ticks pass with no request, so no run is expected.
        Thread.sleep(150);
        assertEquals(0, runs.get());

        loop.refreshSketch();
        loop.refreshSketch();
        assertTrue(ran.await(2, TimeUnit.SECONDS));
        Thread.sleep(150);
        // Flushes the Swing queue so that any second posted run would already have executed before
        // the count is checked.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(1, runs.get());
        assertFalse(offSwingThread.get());

        // A request made after the stop must not lead to another run.
        loop.stopTimer();
        loop.refreshSketch();
        Thread.sleep(150);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(1, runs.get());
    }
}
