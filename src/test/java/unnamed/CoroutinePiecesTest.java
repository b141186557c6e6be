/*
 * Exercises concurrency building blocks directly: a task ring buffer filled by hand and drained
 * with poll and removeAt while a blocking-task count is kept, a doubly linked chain of slot
 * segments that unlink themselves once cleaned, a one-shot Consensus raced by several threads, and
 * a continuation that forwards values and failures to its delegate. The queue and segment tests
 * depend on the exact order of their calls, since each assertion reads state left by the previous
 * step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kotlin.Result;

import org.junit.Test;

public class CoroutinePiecesTest {
    /**
     * A task whose context carries the given mode; mode 1 is what offer counts as a blocking task.
     */
    static QueuedTask task(int mode) {
        return new QueuedTask(new QueuedTask.TaskContext(mode)) {
            public void run() {
            }
        };
    }

    /**
     * Does the producer's part by hand: store the task in slot index & 127 (a 128-slot ring),
     * count it if blocking, then advance the producer index last so a consumer never sees the
     * index before the slot is filled.
     */
    static void offer(TaskQueue queue, QueuedTask task) {
        int index = TaskQueue.PRODUCER_INDEX_UPDATER.get(queue);
        queue.buffer.set(index & 127, task);
        if (task.taskContext.taskMode == 1) {
            TaskQueue.BLOCKING_TASKS_UPDATER.incrementAndGet(queue);
        }
        TaskQueue.PRODUCER_INDEX_UPDATER.incrementAndGet(queue);
    }

    @Test
    public void taskQueuePollsInOrderSkippingRemovedSlots() {
        TaskQueue queue = new TaskQueue();
        QueuedTask first = task(0);
        QueuedTask blocking = task(1);
        QueuedTask last = task(1);
        offer(queue, first);
        offer(queue, blocking);
        offer(queue, last);
        assertEquals(2, TaskQueue.BLOCKING_TASKS_UPDATER.get(queue));
        // With false the call leaves the task in slot 1 and returns null; with true it takes it
        // and lowers the blocking count from 2 to 1.
        assertNull(queue.removeAt(1, false));
        assertSame(blocking, queue.removeAt(1, true));
        assertEquals(1, TaskQueue.BLOCKING_TASKS_UPDATER.get(queue));
        // poll skips the emptied slot 1, returns the tasks in insertion order, and lowers the
        // blocking count when the mode-1 task leaves.
        assertSame(first, queue.poll());
        assertSame(last, queue.poll());
        assertEquals(0, TaskQueue.BLOCKING_TASKS_UPDATER.get(queue));
        assertNull(queue.poll());
    }

    /**
     * Gives SlotSegment a fixed slot count and a cleanup that does nothing, so only the removal
     * bookkeeping is tested.
     */
    static class Segment extends SlotSegment {
        Segment(long id, LinkedNode prev, int pointers) {
            super(id, prev, pointers);
        }

        public int getMaxSlots() {
            return SegmentConstants.SLOT_COUNT;
        }

        public void cleanupSlot(int i, ExecContext context) {
        }
    }

    @Test
    public void segmentIsRemovedOnlyWithoutPointersWhenCleanedAndFollowed() {
        // Building a segment with a prev links prev's next to it; first has no pointers, middle
        // holds one.
        Segment first = new Segment(0, null, 0);
        Segment middle = new Segment(1, first, 1);
        // All slots cleaned, but middle is the tail and still held by a pointer, so it stays in
        // the chain.
        for (int i = 0; i < SegmentConstants.SLOT_COUNT; i++) {
            middle.onSlotCleaned();
        }
        assertFalse(middle.isRemoved());
        assertSame(middle, first.getNextSegment());
        // Once middle has a successor, dropping its last pointer removes it, and a removed segment
        // refuses new pointers.
        Segment last = new Segment(2, middle, 0);
        assertTrue(middle.removePointer());
        assertTrue(middle.isRemoved());
        assertFalse(middle.tryAddPointer());
        // first is cleaned, pointer-free and followed, so it is removed and middle's prev is
        // cleared; last is the tail, so it survives and still accepts a pointer.
        for (int i = 0; i < SegmentConstants.SLOT_COUNT; i++) {
            first.onSlotCleaned();
            last.onSlotCleaned();
        }
        assertNull(middle.prev);
        assertSame(last, middle.next);
        assertTrue(last.tryAddPointer());
    }

    @Test
    public void consensusDecidesOnceForAllCallers() throws Exception {
        // Eight calls run on four threads and are released together by the latch to race on
        // decide; every call must return the same winning proposal, and the set of results seen by
        // onDecided holds only that winner.
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        Consensus consensus = new Consensus() {
            public Marker propose(Object value) {
                return new Marker("proposal of " + value);
            }

            public void onDecided(Object value, Object result) {
                seen.add(result);
            }
        };
        ExecutorService pool = Executors.newFixedThreadPool(4);
        CountDownLatch start = new CountDownLatch(1);
        List<Future<Object>> results = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            int tag = i;
            results.add(pool.submit(() -> {
                start.await();
                return consensus.decide(tag);
            }));
        }
        start.countDown();
        Object winner = results.get(0).get();
        for (Future<Object> result : results) {
            assertSame(winner, result.get());
        }
        pool.shutdown();
        assertEquals(Set.of(winner), seen);
        assertTrue(winner.toString().startsWith("proposal of "));
    }

    @Test
    public void delegatingContinuationResumesWithValueOrFailure() {
        List<Object> resumed = new ArrayList<>();
        // Each resumed value or failure is appended in arrival order.
        BaseContinuation continuation = resumed::add;
        DelegatingContinuation coroutine = new DelegatingContinuation(new ScopeContext() { }, continuation);
        IllegalStateException failure = new IllegalStateException("boom");
        // resumeWith and complete both forward to the delegate; a Result.Failure arrives unchanged
        // and its exception is recovered with exceptionOrNull_impl.
        coroutine.resumeWith("value");
        coroutine.resumeWith(new Result.Failure(failure));
        coroutine.complete("done");
        coroutine.complete(new Result.Failure(failure));
        assertEquals("value", resumed.get(0));
        assertSame(failure, Result.exceptionOrNull_impl(resumed.get(1)));
        assertEquals("done", resumed.get(2));
        assertSame(failure, Result.exceptionOrNull_impl(resumed.get(3)));
        assertNull(coroutine.getCallerFrame());
    }

    @Test
    public void debugProbeInitializes() {
        assertEquals(0, CoroutineDebugProbe.DEBUG_LEVEL);
    }
}
