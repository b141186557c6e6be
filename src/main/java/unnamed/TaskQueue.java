/*
 * Holds up to 128 tasks in a ring buffer addressed by ever-growing producer and consumer counters
 * masked to a slot. poll claims the next consumer index by compare-and-set and takes that slot's
 * task, while removeAt takes one slot only if the task's blocking kind matches. Both decrement
 * blockingTasksInBuffer when they take a task whose taskMode is 1.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class TaskQueue {
    public static final AtomicIntegerFieldUpdater CONSUMER_INDEX_UPDATER = AtomicIntegerFieldUpdater.newUpdater(TaskQueue.class, "consumerIndex");
    public static final AtomicIntegerFieldUpdater PRODUCER_INDEX_UPDATER = AtomicIntegerFieldUpdater.newUpdater(TaskQueue.class, "producerIndex");
    public static final AtomicIntegerFieldUpdater BLOCKING_TASKS_UPDATER = AtomicIntegerFieldUpdater.newUpdater(TaskQueue.class, "blockingTasksInBuffer");
    public static final AtomicReferenceFieldUpdater LAST_SCHEDULED_TASK_UPDATER = AtomicReferenceFieldUpdater.newUpdater(TaskQueue.class, Object.class, "lastScheduledTask");
    private volatile int blockingTasksInBuffer;
    private volatile Object lastScheduledTask;
    private volatile int producerIndex;
    private volatile int consumerIndex;
    public final AtomicReferenceArray buffer = new AtomicReferenceArray(128);

    public final QueuedTask poll() {
        while (true) {
            int consumer = CONSUMER_INDEX_UPDATER.get(this);
            // The counters only grow, so their difference is zero exactly when the queue is empty,
            // even after int overflow.
            if (consumer - PRODUCER_INDEX_UPDATER.get(this) == 0) {
                return null;
            }
            // Masking with 127 maps counter 130 to slot 2.
            int slot = consumer & 127;
            if (CONSUMER_INDEX_UPDATER.compareAndSet(this, consumer, consumer + 1)) {
                QueuedTask task = (QueuedTask) this.buffer.getAndSet(slot, null);
                if (task == null) {
                    // A null slot was already cleared by removeAt; the claimed index is skipped
                    // and the loop tries the next one.
                    continue;
                } else {
                    if (task.taskContext.taskMode == 1) {
                        BLOCKING_TASKS_UPDATER.decrementAndGet(this);
                    }
                    return task;
                }
            }
        }
    }

    public final QueuedTask removeAt(int index, boolean blocking) {
        int slot = index & 127;
        AtomicReferenceArray tasks = this.buffer;
        QueuedTask task = (QueuedTask) tasks.get(slot);
        // The slot is taken only when the task's taskMode being 1 matches the requested blocking
        // flag.
        if (task != null && (task.taskContext.taskMode == 1) == blocking) {
            do {
                if (tasks.compareAndSet(slot, task, null)) {
                    if (blocking) {
                        BLOCKING_TASKS_UPDATER.decrementAndGet(this);
                    }
                    return task;
                }
            } while (tasks.get(slot) == task);
        }
        return null;
    }
}
