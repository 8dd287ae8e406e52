package dev.mc3.client;

import dev.mc3.Mc3;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;

/**
 * Measures the client's main-thread packet backlog: queue length, packet age, per-kind handling cost
 * and drain time per frame, reported every five seconds as {@code MC3-BACKLOG}. Also decides which
 * position packets may overtake the queue through the control lane.
 */
public final class ClientPacketBacklog {
    private static final long REPORT_NANOS = 5_000_000_000L;
    /** Any control packet waiting at least this long gets logged individually (MC3-BACKLOG-CTRL):
     * the aggregate only shows the window max. */
    private static final long CONTROL_LOG_MS = 100;

    private static final class Kind {
        final String name;
        /** Control kinds: player position, respawn and login packets. */
        final boolean control;
        /** Player position packets, matched by class name. */
        final boolean position;
        /** Packets that replace the level (respawn, login, configuration), matched by name. */
        final boolean levelChange;
        /** Packets that change tracked player state: position and rotation. */
        final boolean playerState;
        final boolean motion;
        long count;
        long nanos;
        long maxNanos;

        Kind(String name, boolean control) {
            this.name = name;
            this.control = control;
            // Kinds are matched by substrings of the class or payload name, so renamed packet
            // classes change their classification.
            this.position = name.contains("PlayerPosition");
            // SetEntityMotion is kept apart: whether it touches the local player is decided per
            // packet in onScheduled.
            this.playerState = position || name.contains("PlayerRotation");
            this.motion = name.contains("SetEntityMotion");
            this.levelChange = name.contains("Respawn") || name.contains("Login")
                || name.contains("Configuration") || name.contains("StartConfiguration");
        }
    }

    public static final ConcurrentLinkedQueue<Object> CONTROL = new ConcurrentLinkedQueue<>();

    /** Per-thread flag for routing to the control lane; false unless set. */
    public static final ThreadLocal<Boolean> ROUTE_CONTROL = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private static final ConcurrentLinkedQueue<Stamp> STAMPS = new ConcurrentLinkedQueue<>();
    /** Stamps of packets that overtook the queue through the control lane. */
    private static final ConcurrentLinkedQueue<Stamp> CONTROL_STAMPS = new ConcurrentLinkedQueue<>();
    private static final record Stamp(long enqueuedNanos, Kind kind, boolean countsAsPlayerState) {}

    /** Packets scheduled but not yet polled. */
    private static final AtomicInteger LENGTH = new AtomicInteger();
    private static final ConcurrentHashMap<Object, Kind> KINDS = new ConcurrentHashMap<>();

    private static Stamp current;
    private static long lastMarkNanos;
    private static long frameStartNanos;
    private static int framePackets;
    /** Queue length at frame start. */
    private static int frameStartLength;

    private static long windowStartNanos;
    private static int windowFrames;
    private static int windowCappedFrames;
    private static long windowPackets;
    private static long windowDrainNanos;
    private static long windowMaxDrainNanos;
    private static int windowMaxLength;
    private static long windowMaxOldestNanos;
    private static long windowMaxControlWaitNanos;
    private static long windowLightNanos;
    private static long windowMaxLightNanos;
    private static int windowLightRuns;
    private static long windowRepairNanos;

    /** Queued level-change packets; while non-zero no position packet overtakes the queue. */
    private static final AtomicInteger PENDING_LEVEL_CHANGES = new AtomicInteger();

    /** Queued packets that change the local player's tracked state; while non-zero no position packet
     * overtakes the queue. */
    private static final AtomicInteger PENDING_PLAYER_STATE = new AtomicInteger();

    /**
     * A position packet may take the control lane only when no level-change or player-state packet is
     * queued ahead of it. Package-visible for tests.
     */
    static boolean mayOvertake(boolean isPositionPacket, int pendingLevelChanges, int pendingPlayerState) {
        return isPositionPacket && pendingLevelChanges == 0 && pendingPlayerState == 0;
    }

    /**
     * Whether the packet affects the local player: motion packets only when they target the local
     * player or no player exists yet; every other packet counts.
     */
    private static boolean touchesLocalPlayer(Packet<?> packet) {
        if (packet instanceof ClientboundSetEntityMotionPacket motion) {
            var player = Minecraft.getInstance().player;
            // No player yet: count it rather than risk missing one.
            return player == null || motion.id() == player.getId();
        }
        return true;
    }

    private ClientPacketBacklog() {
    }

    /**
     * Called when a packet is scheduled on the main thread: classifies and stamps it and returns
     * whether it overtakes the queue through the control lane.
     */
    public static boolean onScheduled(Packet<?> packet) {
        // Custom payloads are keyed by payload type so each channel gets its own kind; other
        // packets are keyed by class.
        Object key = packet instanceof ClientboundCustomPayloadPacket custom ? custom.payload().type() : packet.getClass();
        var kind = KINDS.computeIfAbsent(key, k -> {
            if (packet instanceof ClientboundCustomPayloadPacket custom) {
                return new Kind(custom.payload().type().id().getPath(), false);
            }
            var name = packet.getClass().getSimpleName();
            // The control flag is computed once per kind and cached in KINDS; custom payloads are
            // never control.
            return new Kind(name, name.contains("PlayerPosition") || name.contains("Respawn") || name.contains("Login"));
        });
        // Reads the pending counters before this packet adds to them, so a packet never blocks its
        // own overtaking.
        boolean overtake = mayOvertake(kind.position, PENDING_LEVEL_CHANGES.get(), PENDING_PLAYER_STATE.get());
        // An overtaking packet is not counted as pending player state, so its counter never needs
        // a matching decrement from the normal lane.
        boolean countsAsPlayerState = !overtake && (kind.playerState || kind.motion) && touchesLocalPlayer(packet);
        if (countsAsPlayerState) {
            PENDING_PLAYER_STATE.incrementAndGet();
        }
        if (kind.levelChange) {
            PENDING_LEVEL_CHANGES.incrementAndGet();
        }
        // Stamps must be polled in the same order as their packets, per lane; onPolled relies on
        // that pairing.
        var stamp = new Stamp(System.nanoTime(), kind, countsAsPlayerState);
        if (overtake) {
            CONTROL_STAMPS.add(stamp);
        } else {
            STAMPS.add(stamp);
        }
        // Counts packets on both lanes, so length() includes control-lane packets.
        LENGTH.incrementAndGet();
        return overtake;
    }

    /** Current queue length. */
    public static int length() {
        return LENGTH.get();
    }

    /** Starts a drain frame and samples the queue length and the oldest queued packet's age. */
    public static void frameBegin() {
        long now = System.nanoTime();
        frameStartNanos = now;
        lastMarkNanos = now;
        framePackets = 0;
        // No packet is open at frame start.
        current = null;
        frameStartLength = LENGTH.get();

        // Zero marks a window not yet started; the first frame opens it.
        if (windowStartNanos == 0) {
            windowStartNanos = now;
        }
        // Only the normal lane is sampled for age; overtaking packets are not.
        Stamp oldest = STAMPS.peek();
        if (oldest != null) {
            windowMaxOldestNanos = Math.max(windowMaxOldestNanos, now - oldest.enqueuedNanos);
        }
        windowMaxLength = Math.max(windowMaxLength, frameStartLength);
    }

    /** Charges the time since the previous mark to the kind of the packet polled last. */
    public static void mark() {
        long now = System.nanoTime();
        if (current != null) {
            long cost = now - lastMarkNanos;
            current.kind().count++;
            current.kind().nanos += cost;
            current.kind().maxNanos = Math.max(current.kind().maxNanos, cost);
            current = null;
        }
        lastMarkNanos = now;
    }

    /** Called when a packet is polled; {@code control} selects the control lane's stamps. The wait is
     * measured up to the last mark. */
    public static void onPolled(boolean control) {
        Stamp stamp = control ? CONTROL_STAMPS.poll() : STAMPS.poll();
        if (stamp == null) {
            // An unmatched poll leaves all counters untouched, so a missing stamp never drives
            // them negative.
            return; // no matching stamp
        }
        // Wait ends at the last mark rather than now, so the time spent handling earlier packets
        // in this frame is excluded from the wait.
        long waitEnd = lastMarkNanos;
        LENGTH.decrementAndGet();
        if (stamp.kind().levelChange) {
            PENDING_LEVEL_CHANGES.decrementAndGet();
        }
        if (stamp.countsAsPlayerState()) {
            PENDING_PLAYER_STATE.decrementAndGet();
        }
        current = stamp;
        framePackets++;
        long wait = waitEnd - stamp.enqueuedNanos();
        if (stamp.kind().control) {
            windowMaxControlWaitNanos = Math.max(windowMaxControlWaitNanos, wait);
            // 100 ms equals 100,000,000 ns.
            if (wait >= CONTROL_LOG_MS * 1_000_000) {
                Mc3.LOGGER.info("MC3-BACKLOG-CTRL packet={} waitMs={} queueLength={} overtook={}", stamp.kind().name, wait / 1_000_000,
                    LENGTH.get(), control);
            }
        }
    }

    public static void noteLightDrain(long nanos) {
        windowLightNanos += nanos;
        windowMaxLightNanos = Math.max(windowMaxLightNanos, nanos);
        windowLightRuns++;
    }

    public static void noteRepair(long nanos) {
        windowRepairNanos += nanos;
    }

    /** Ends a drain frame and reports once the window reaches {@link #REPORT_NANOS}. */
    public static void frameEnd() {
        long now = System.nanoTime();
        long drain = now - frameStartNanos;
        windowFrames++;
        windowPackets += framePackets;
        windowDrainNanos += drain;
        windowMaxDrainNanos = Math.max(windowMaxDrainNanos, drain);
        // Capped: packets were drained this frame but some are still queued.
        if (LENGTH.get() > 0 && framePackets > 0) {
            windowCappedFrames++;
        }

        // Reporting happens only at frame end, so a window can run longer than five seconds.
        if (now - windowStartNanos >= REPORT_NANOS) {
            report(now);
        }
    }

    private static void report(long now) {
        long windowNanos = now - windowStartNanos;
        // Per-kind breakdown since the last report; counters reset once reported.
        var types = new StringBuilder();
        // Per-kind counters are plain fields; this assumes one thread runs frames and reports.
        for (var kind : KINDS.values()) {
            if (kind.count == 0) {
                continue;
            }
            types.append(' ').append(kind.name).append("=n").append(kind.count)
                .append("/avgUs").append(kind.nanos / kind.count / 1000)
                .append("/maxMs").append(kind.maxNanos / 1_000_000);
            kind.count = 0;
            kind.nanos = 0;
            kind.maxNanos = 0;
        }

        Mc3.LOGGER.info(
            "MC3-BACKLOG windowMs={} frames={} packets={} queueNow={} queueMax={} oldestMaxMs={}"
            + " cappedFrames={} drainMsPerFrameAvg={} drainMsMax={}"
            + " controlWaitMaxMs={}"
            + " lightMsPerFrameAvg={} lightMsMax={} lightRuns={}"
            + " repairMsPerFrameAvg={} |{}",
            windowNanos / 1_000_000, windowFrames, windowPackets, LENGTH.get(), windowMaxLength, windowMaxOldestNanos / 1_000_000,
            windowCappedFrames, windowFrames == 0 ? 0.0 : windowDrainNanos / windowFrames / 1000 / 1000.0, windowMaxDrainNanos / 1_000_000, windowMaxControlWaitNanos / 1_000_000,
            windowFrames == 0 ? 0.0 : windowLightNanos / windowFrames / 1000 / 1000.0, windowMaxLightNanos / 1_000_000, windowLightRuns,
            windowFrames == 0 ? 0.0 : windowRepairNanos / windowFrames / 1000 / 1000.0, types);

        windowStartNanos = now;
        windowFrames = 0;
        windowCappedFrames = 0;
        windowPackets = 0;
        windowDrainNanos = 0;
        windowMaxDrainNanos = 0;
        windowMaxLength = 0;
        windowMaxOldestNanos = 0;
        windowMaxControlWaitNanos = 0;
        windowLightNanos = 0;
        windowMaxLightNanos = 0;
        windowLightRuns = 0;
        windowRepairNanos = 0;
    }
}
