package dev.mc3.client;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.util.thread.BlockableEventLoop;

/**
 * What the client packet mixins do with {@link ClientPacketBacklog}: a packet handed to the client's
 * main thread is stamped and goes either to the main thread's queue or, when it may overtake, to the
 * control lane; the main thread's drain runs the control lane first and again after every task, and
 * brackets each drain as one frame of the backlog's measurement.
 */
public final class ClientPacketLane {
    private ClientPacketLane() {}

    /**
     * Schedules the task that handles {@code packet} on {@code executor}, in place of the host's own
     * call: on the client's loop it is stamped and takes the lane {@link ClientPacketBacklog#onScheduled}
     * chooses; other loops get it as they would.
     */
    public static void schedule(BlockableEventLoop<?> executor, Runnable task, Packet<?> packet) {
        // Only the client's own loop is diverted; every other loop runs the task as usual.
        if (executor != Minecraft.getInstance()) {
            executor.execute(task);
            return;
        }
        // The stamp and the lane are decided when the packet is scheduled, not when its task runs.
        boolean control = ClientPacketBacklog.onScheduled(packet);
        // Each packet task polls its own stamp when it runs, so stamps and tasks pair up per lane.
        Runnable stamped = () -> {
            ClientPacketBacklog.onPolled(control);
            task.run();
        };
        // The control lane is a queue of its own, so the task is never also in the loop's queue.
        if (control) {
            // Runs at the drain's start, after every task and at its end, so it never waits behind
            // the main queue.
            ClientPacketBacklog.CONTROL.add(stamped);
        } else {
            executor.execute(stamped);
        }
    }

    /** At the start of the loop's drain: a new frame, and the control lane first. */
    public static void drainBegin(BlockableEventLoop<?> loop) {
        if (loop == Minecraft.getInstance()) {
            ClientPacketBacklog.frameBegin();
            runControlLane();
        }
    }

    /** After each task the loop ran: its time is charged, then the control lane runs. */
    public static void afterTask(BlockableEventLoop<?> loop) {
        if (loop == Minecraft.getInstance()) {
            // Charges the finished task's time before any control task runs.
            ClientPacketBacklog.mark();
            runControlLane();
        }
    }

    /** At the end of the loop's drain: the control lane, then the frame's close. */
    public static void drainEnd(BlockableEventLoop<?> loop) {
        if (loop == Minecraft.getInstance()) {
            runControlLane();
            // The control lane runs before the frame closes, so its tasks count in this frame.
            ClientPacketBacklog.frameEnd();
        }
    }

    private static void runControlLane() {
        // Drains until the lane is empty, including tasks added meanwhile, and charges each task
        // on its own.
        for (Object task; (task = ClientPacketBacklog.CONTROL.poll()) != null; ) {
            ((Runnable) task).run();
            ClientPacketBacklog.mark();
        }
    }
}
