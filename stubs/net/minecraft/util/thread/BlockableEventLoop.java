// Stand-in for Minecraft's net.minecraft.util.thread.BlockableEventLoop (only the members MC³ calls).
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/** A thread's task queue: other threads hand it tasks, and the thread runs them when it drains the queue. */
public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private final Queue<R> pendingRunnables = new ConcurrentLinkedQueue<>();

    protected abstract R wrapRunnable(Runnable runnable);

    /** Queues the task for the loop's thread. */
    @Override
    public void execute(Runnable runnable) {
        // Always queued; vanilla runs it at once on its own thread.
        pendingRunnables.add(wrapRunnable(runnable));
    }

    /** Runs queued tasks until the queue is empty, those queued meanwhile included. */
    public void runAllTasks() {
        while (pollTask()) {
        }
    }

    /** Runs the oldest queued task; false when there was none. */
    public boolean pollTask() {
        R task = pendingRunnables.poll();
        if (task == null) {
            return false;
        }
        doRunTask(task);
        return true;
    }

    protected void doRunTask(R task) {
        task.run();
    }
}
