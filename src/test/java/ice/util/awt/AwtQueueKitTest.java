/*
 * Checks three things about the AWT queue kits: newInstance gives the jdk12 kit on this VM, and
 * the jdk11 kit runs both waiting and later code on the AWT thread and fails in set ways. It also
 * checks that tracing prints the queuing stack before the code runs. The trace check changes the
 * static flag and System.err, so a finally block restores both.
 */
package ice.util.awt;

import static org.junit.Assert.*;

import ice.util.awt.jdk11.AwtQueueKit_jdk11;
import ice.util.awt.jdk12.AwtQueueKit_jdk12;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AwtQueueKitTest {

    @Test
    public void newInstanceGivesTheJdk12Kit() {
        assertTrue(AwtQueueKit.newInstance() instanceof AwtQueueKit_jdk12);
    }

    @Test
    public void jdk11KitRunsCodeOnTheAwtThread() throws Exception {
        AwtQueueKit kit = new AwtQueueKit_jdk11();
        // Slot 0 is written by the waiting call and slot 1 by the later one; arrays let the
        // lambdas hand results out.
        boolean[] onAwtThread = new boolean[2];
        kit.invokeAndWait(() -> onAwtThread[0] = kit.isDispatchThread());
        CountDownLatch done = new CountDownLatch(1);
        kit.invokeLater(() -> {
            onAwtThread[1] = EventQueue.isDispatchThread();
            done.countDown();
        });
        // invokeLater returns at once, so the latch holds the flags back until the code has run,
        // for at most five seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(onAwtThread[0]);
        assertTrue(onAwtThread[1]);
        assertFalse(kit.isDispatchThread());
    }

    @Test
    public void jdk11InvokeAndWaitFailsOnTheAwtThreadAndHandsBackExceptions() throws Exception {
        AwtQueueKit kit = new AwtQueueKit_jdk11();
        Throwable[] thrown = new Throwable[1];
        // From the AWT thread itself, the kit's invokeAndWait must throw exactly Error, not a
        // subclass; the throwable is caught there and passed out through the array.
        EventQueue.invokeAndWait(() -> {
            try {
                kit.invokeAndWait(() -> { });
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        assertEquals(Error.class, thrown[0].getClass());

        IllegalStateException failure = new IllegalStateException();
        try {
            // An exception thrown by the code must reach the caller wrapped in
            // InvocationTargetException, with the same object as its cause.
            kit.invokeAndWait(() -> { throw failure; });
            fail();
        } catch (InvocationTargetException e) {
            assertSame(failure, e.getCause());
        }
    }

    @Test
    public void traceShowsTheQueuingStackWhenTheCodeRuns() throws Exception {
        AwtQueueKit[] kits = { AwtQueueKit.newInstance(), new AwtQueueKit_jdk11() };
        PrintStream err = System.err;
        try {
            AwtQueueKit.trace_awt_queue = true;
            for (AwtQueueKit kit : kits) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                System.setErr(new PrintStream(out, true));
                kit.invokeAndWait(() -> System.err.println("code runs"));
                String printed = out.toString();
                // The recorded stack names this method, and it must be printed before the code's
                // own output.
                int stack = printed.indexOf("traceShowsTheQueuingStackWhenTheCodeRuns");
                assertTrue(printed, stack >= 0 && stack < printed.indexOf("code runs"));
            }
        } finally {
            AwtQueueKit.trace_awt_queue = false;
            System.setErr(err);
        }
    }
}
