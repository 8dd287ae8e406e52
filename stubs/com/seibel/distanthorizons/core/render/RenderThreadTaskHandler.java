// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.render.RenderThreadTaskHandler (only the members MC³ calls).
package com.seibel.distanthorizons.core.render;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Tasks queued to run on the render thread. */
public class RenderThreadTaskHandler {
    /** Null until a render thread exists. */
    public static volatile RenderThreadTaskHandler INSTANCE;

    private final Thread renderThread;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public RenderThreadTaskHandler(Thread renderThread) {
        this.renderThread = renderThread;
    }

    public boolean isCurrentThread() {
        return Thread.currentThread() == this.renderThread;
    }

    public void queueRunningOnRenderThread(Runnable task) {
        this.tasks.add(task);
    }

    public void runRenderThreadTasks() {
        Runnable task;
        while ((task = this.tasks.poll()) != null) {
            task.run();
        }
    }
}
