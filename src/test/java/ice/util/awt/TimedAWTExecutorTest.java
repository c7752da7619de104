/*
 * Checks that TimedAWTExecutor runs delayed requests on the AWT thread in order of delay. It also
 * checks that invokeAndWait returns only after its code ran on the event thread, and that shutdown
 * drops requests still waiting.
 */
package ice.util.awt;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TimedAWTExecutorTest {

    @Test
    public void delayedRequestsRunOnTheAwtThreadInDueOrder() throws Exception {
        TimedAWTExecutor executor = new TimedAWTExecutor();
        List<String> order = Collections.synchronizedList(new ArrayList<String>());
        CountDownLatch done = new CountDownLatch(3);
        // Requests are queued with delays 300, 100 and 200, so the expected order 100, 200, 300
        // shows they run by due time, not by the order they were queued.
        for (int delay : new int[] { 300, 100, 200 }) {
            String name = delay + ":";
            executor.invokeLater(() -> {
                order.add(name + EventQueue.isDispatchThread());
                done.countDown();
            }, delay);
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("100:true", "200:true", "300:true"), order);
        executor.shutdown();
    }

    @Test
    public void invokeAndWaitReturnsAfterTheCodeRanOnTheEventThread() throws Exception {
        TimedAWTExecutor executor = new TimedAWTExecutor();
        boolean[] onEventThread = new boolean[1];
        executor.invokeAndWait(() -> onEventThread[0] = executor.isEventThread(), 0);
        assertTrue(onEventThread[0]);
        assertFalse(executor.isEventThread());
        executor.shutdown();
    }

    @Test
    public void shutdownDropsQueuedRequests() throws Exception {
        TimedAWTExecutor executor = new TimedAWTExecutor();
        boolean[] ran = new boolean[1];
        executor.invokeLater(() -> ran[0] = true, 100);
        executor.shutdown();
        // The sleep outlasts the 100 ms delay, and the empty invokeAndWait lets any event already
        // queued run before the flag is read.
        Thread.sleep(400);
        EventQueue.invokeAndWait(() -> { });
        assertFalse(ran[0]);
    }
}
