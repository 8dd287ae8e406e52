package dev.mc3;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Best-effort CPU pinning of worldgen workers: on Linux each pinned worker is bound to one core,
 * round robin, with {@code taskset}; where that fails the worker runs unpinned.
 */
public final class WorldgenWorkerAffinity {
    /**
     * Shared by all workers. With 8 processors, the first eight workers get cores 0 to 7 and the
     * ninth gets core 0 again.
     */
    private static final AtomicInteger NEXT_CORE = new AtomicInteger();
    private static volatile boolean failureLogged;

    private WorldgenWorkerAffinity() {
    }

    /** Wraps a worker body so that the thread that runs it is pinned first; the body always runs. */
    public static Runnable pinned(Runnable body) {
        return () -> {
            try {
                pinCurrentThread(NEXT_CORE.getAndIncrement() % Runtime.getRuntime().availableProcessors());
            } catch (IOException | RuntimeException e) {
                // Only the first failure is logged, since every later worker would most likely
                // fail the same way.
                if (!failureLogged) {
                    failureLogged = true;
                    Mc3.LOGGER.debug("Worldgen workers run unpinned: {}", e.toString());
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the body still runs below.
                Thread.currentThread().interrupt();
            }
            body.run();
        };
    }

    private static void pinCurrentThread(int core) throws IOException, InterruptedException {
        // /proc/thread-self names the calling thread's own task id.
        String threadId = Files.readSymbolicLink(Path.of("/proc/thread-self")).getFileName().toString();
        Process process = new ProcessBuilder("taskset", "-p", "-c", Integer.toString(core), threadId)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        // Waits at most 5 seconds. A timeout or a nonzero exit counts as a failure, and a process
        // still running is destroyed.
        if (!process.waitFor(5, TimeUnit.SECONDS) || process.exitValue() != 0) {
            process.destroy();
            throw new IOException("taskset could not pin thread " + threadId);
        }
    }
}
