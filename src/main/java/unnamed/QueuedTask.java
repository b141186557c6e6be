/*
 * A task as the scheduler queues it, with its context; taskMode 1 marks a blocking task.
 */
package unnamed;

public abstract class QueuedTask implements Runnable {
    public final TaskContext taskContext;

    public QueuedTask(TaskContext taskContext) {
        this.taskContext = taskContext;
    }

    public static final class TaskContext {
        public final int taskMode;

        public TaskContext(int taskMode) {
            this.taskMode = taskMode;
        }
    }
}
