/*
 * Tests the shared scheduler, the thread pool and the process queues. fThreadScheduler is a
 * singleton, so tasks from every test run on the same instance, and timing checks poll through
 * await instead of sleeping a fixed time. Counting tasks take their reschedule delays from an
 * array, and Recorder logs what a queue hands to its handler and can be made to fail.
 */
package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.io.fBaseEvent;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

class fThreadsTest {

    /**
     * Polls the condition every 5 ms and fails the test if it hasn't held within 5 seconds.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(5);
        }
    }

    /** A task counting its runs; reSchedule() gives the delays in turn, then -1 */
    private static class Counting extends fScheduledTask {
        final AtomicInteger runs = new AtomicInteger();
        final long[] delays;

        Counting(long... delays) {
            this.delays = delays;
        }

        public void execute() {
            runs.incrementAndGet();
        }

        /**
         * After run n it returns delays[n-1], and -1 once the runs pass the array; Counting(30,
         * 30) returns 30, 30, then -1, so it runs three times.
         */
        public long reSchedule() {
            return runs.get() <= delays.length ? delays[runs.get() - 1] : -1;
        }
    }

    @Test
    void schedulerRerunsAtReScheduleIntervalsUntilNegative() throws Exception {
        fThreadScheduler scheduler = fThreadScheduler.getInstance();
        Counting task = new Counting(30, 30);
        long start = System.currentTimeMillis();
        // The first run comes after 50 ms and the next two 30 ms apart, so the third run can't
        // come before 110 ms; the check allows 100.
        scheduler.addTask(task, 50);
        assertTrue(scheduler.contains(task));
        await(() -> task.runs.get() == 3);
        assertTrue(System.currentTimeMillis() - start >= 100, "ran before its delays were over");
        // A further wait shows no fourth run, and the task has left the scheduler after its -1.
        Thread.sleep(150);
        assertEquals(3, task.runs.get());
        assertFalse(scheduler.contains(task));
    }

    @Test
    void schedulerRunsEarliestFirstAndAddTaskMovesAScheduledTask() throws Exception {
        fThreadScheduler scheduler = fThreadScheduler.getInstance();
        List<String> order = new CopyOnWriteArrayList<>();
        Counting slow = new Counting() {
            public void execute() { order.add("slow"); super.execute(); }
        };
        Counting fast = new Counting() {
            public void execute() { order.add("fast"); super.execute(); }
        };
        scheduler.addTask(slow, 60000);
        scheduler.addTask(fast, 100);
        // Adding slow again replaces its 60-second schedule with 150 ms, so fast at 100 ms runs
        // first and slow runs second.
        scheduler.addTask(slow, 150);
        await(() -> order.size() == 2);
        assertEquals(List.of("fast", "slow"), order);
        Thread.sleep(100);
        // slow ran once, so its replaced 60-second entry didn't stay scheduled as well.
        assertEquals(1, slow.runs.get(), "the replaced schedule must not run as well");
    }

    @Test
    void delTaskCancelsPendingAndRunningTasksAndFailingTasksAreRescheduled() throws Exception {
        fThreadScheduler scheduler = fThreadScheduler.getInstance();
        Counting pending = new Counting();
        scheduler.addTask(pending, 100);
        // A task deleted before its time never runs.
        scheduler.delTask(pending);
        assertFalse(scheduler.contains(pending));

        // The task deletes itself inside execute, which cancels the 10 ms reschedule its delays
        // would give, so it runs once.
        Counting selfDeleting = new Counting(10, 10, 10) {
            public void execute() { super.execute(); scheduler.delTask(this); }
        };
        scheduler.addTask(selfDeleting, 0);

        // Throwing doesn't stop rescheduling: run 1 gives a 10 ms delay and run 2 gives -1, so it
        // runs exactly twice.
        Counting failing = new Counting(10) {
            public void execute() { super.execute(); throw new IllegalStateException("test failure"); }
        };
        scheduler.addTask(failing, 0);

        await(() -> failing.runs.get() == 2);
        // The extra wait lets any unwanted extra run show up before the counts are checked.
        Thread.sleep(200);
        assertEquals(0, pending.runs.get());
        assertEquals(1, selfDeleting.runs.get());
        assertEquals(2, failing.runs.get());
    }

    @Test
    void poolRunsTasksAndRequeuesThemWhileReQueueSaysSo() throws Exception {
        fThreadPool pool = new fThreadPool("fThreadsTest", 1, 2);
        try {
            AtomicInteger runs = new AtomicInteger();
            // A task that throws doesn't stop the pool, which goes on to run the next task.
            pool.addTask(new fTask() {
                public void execute() { throw new IllegalStateException("test failure"); }
                public boolean reQueue() { return false; }
            });
            pool.addTask(new fTask() {
                public void execute() { runs.incrementAndGet(); }
                // reQueue is true while fewer than five runs are done, so the task runs five times
                // and the later sleep confirms no sixth run.
                public boolean reQueue() { return runs.get() < 5; }
            });
            await(() -> runs.get() == 5);
            Thread.sleep(100);
            assertEquals(5, runs.get());
        } finally {
            pool.close();
        }
    }

    /**
     * A dynamic proxy whose toString returns the name, so events can be told apart in the recorded
     * calls.
     */
    private static fBaseEvent event(String name) {
        return (fBaseEvent) Proxy.newProxyInstance(fBaseEvent.class.getClassLoader(), new Class<?>[] { fBaseEvent.class },
                (proxy, method, args) -> method.getName().equals("toString") ? name : null);
    }

    /** Records what a queue hands over: the event, outQueue and closeOnError */
    private static class Recorder implements fQueueHandler {
        final List<Object[]> calls = new CopyOnWriteArrayList<>();
        volatile boolean fail;

        public void processObject(fBaseEvent obj, long outQueue, boolean closeOnError) throws IOException {
            calls.add(new Object[] { obj, outQueue, closeOnError });
            if (fail) {
                throw new IOException("test failure");
            }
        }
    }

    @Test
    void processQueueHoldsDelayedEventsAndSuspendsBetweenWaterMarks() throws Exception {
        Recorder handler = new Recorder();
        fProcessQueue queue = new fProcessQueue(handler, 0, 2);
        fBaseEvent a = event("a"), b = event("b"), c = event("c");
        // A push with false holds the event in the queue without handing it to the handler.
        queue.push(a, false);
        assertFalse(queue.isSuspended());
        // Per the assertion message, two held events reach the high water mark, so the queue
        // suspends.
        queue.push(b, false);
        assertTrue(queue.isSuspended(), "2 queued reaches the high water mark");
        assertEquals(0, handler.calls.size());
        assertEquals(2, queue.size());

        // A push without the flag delivers all three in order; outQueue counts the queue including
        // the event being delivered, giving 3, 2 and 1.
        queue.push(c);
        assertEquals(3, handler.calls.size());
        for (int i = 0; i < 3; i++) {
            assertSame(new fBaseEvent[] { a, b, c }[i], handler.calls.get(i)[0]);
            assertEquals(3L - i, handler.calls.get(i)[1], "outQueue counts the event itself");
            assertEquals(false, handler.calls.get(i)[2]);
        }
        // Draining the queue ends the suspension.
        assertFalse(queue.isSuspended());
        assertEquals(0, queue.size());

        handler.fail = true;
        // The handler's IOException comes straight out of push.
        assertThrows(IOException.class, () -> queue.push(event("d")));
        queue.close();
        // After close, pushes are ignored, so the count stays at the three deliveries plus d.
        queue.push(event("e"));
        assertEquals(4, handler.calls.size(), "a closed queue ignores pushes");
    }

    @Test
    void pooledQueueHandsEventsOverInOrderOnThePool() throws Exception {
        Recorder handler = new Recorder();
        fProcessPooledQueue queue = new fProcessPooledQueue(handler, 0, 100);
        // Every handler call fails, yet all fifty events are still handed over in order, and each
        // call gets closeOnError true whatever the second push argument was.
        handler.fail = true;
        for (int i = 0; i < 50; i++) {
            queue.push(event("e" + i), i % 10 == 9);
        }
        await(() -> handler.calls.size() == 50);
        for (int i = 0; i < 50; i++) {
            assertEquals("e" + i, handler.calls.get(i)[0].toString());
            assertEquals(true, handler.calls.get(i)[2], "failures are the handler's to deal with");
        }
        await(() -> queue.size() == 0);
    }
}
