package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Observability for the movement gate.
 *
 * <p>{@code MC3-READINESS-WEDGE} fires from {@link #observeBlock} at blocked ticks 20, 120,
 * 220, … naming the first non-ready cube of the envelope, that cube's server stage, this
 * player's payload wait reason, the player's Y and vertical velocity, and whether the player is
 * flying.
 *
 * <p>{@code MC3-GATE-RELEASE} fires when a streak of at least {@link #RELEASE_LOG_MIN_TICKS}
 * ticks ends, with its first and last offender.
 *
 * <p>{@code MC3-GATE-PACKET} (at most once per second) reports a rejected movement packet's
 * server and target positions and the first missing cube.
 *
 * <p>{@code MC3-GATE-MINUTE} rolls every 60 s while anything was counted: held ticks, streak
 * count, longest streak, packet rejects, ignored-while-awaiting packets.
 *
 * <p>{@code MC3-GATE-TELEPORT} fires when a position ack lands after ≥ 10 ticks outstanding.
 *
 * <p>Threading: per-player map and minute fields on the server thread; counters atomic for
 * any-thread reads.
 */
public final class MovementGateWedgeLog {

    /** Minimum streak length, in ticks, that logs a release line. */
    static final long RELEASE_LOG_MIN_TICKS = 20L;

    /**
     * Elapsed times use nanoTime differences, so changes to the wall clock do not affect the
     * windows.
     */
    private static final long MINUTE_NANOS = 60_000_000_000L;
    private static final long PACKET_LOG_INTERVAL_NANOS = 1_000_000_000L;
    /** A position ack landing after this many ticks is worth naming. */
    private static final long SLOW_TELEPORT_TICKS = 10L;

    /** One live streak: first/last offender snapshots + start time. */
    private static final class Streak {
        long ticks;
        /**
         * Set when the streak is created on its first blocked tick, so release ms covers the whole
         * stall.
         */
        final long startNanos = System.nanoTime();
        @Nullable CubePos firstCube;
        String firstDetail = "";
        @Nullable CubePos lastCube;
        String lastDetail = "";
    }

    // Server-thread-private map.
    private static final Map<UUID, Streak> STREAKS = new HashMap<>();

    // Lifetime counters, readable from any thread.
    private static final AtomicLong HELD_TICKS = new AtomicLong();
    private static final AtomicLong STREAK_COUNT = new AtomicLong();
    private static final AtomicLong LONGEST_STREAK = new AtomicLong();
    private static final AtomicLong PACKET_REJECTS = new AtomicLong();
    private static final AtomicLong AWAITING_IGNORED = new AtomicLong();
    // Minute accumulators, rolled by flushMinute.
    private static long minuteHeld;
    private static long minuteStreaks;
    private static long minuteLongest;
    private static long minutePackets;
    private static long minuteIgnored;
    private static long minuteStartNanos = System.nanoTime();
    /**
     * Starting at 0 makes the first reject logged unless nanoTime is below one second.
     */
    private static long lastPacketLogNanos;

    /** First {@code MC3-READINESS-WEDGE} line at this many blocked ticks, then every five seconds. */
    private static final long WEDGE_LOG_START_TICKS = 20L;
    private static final long WEDGE_LOG_INTERVAL_TICKS = 100L;

    private MovementGateWedgeLog() {
    }

    /** Lifetime counters. */
    public static long heldTicks() {
        return HELD_TICKS.get();
    }

    public static long streaks() {
        return STREAK_COUNT.get();
    }

    public static long longestStreak() {
        return LONGEST_STREAK.get();
    }

    public static long packetRejects() {
        return PACKET_REJECTS.get();
    }

    public static long awaitingIgnored() {
        return AWAITING_IGNORED.get();
    }

    /** The {@code MC3-READINESS-WEDGE} pulse — call when the envelope gate blocked this tick. */
    public static void observeBlock(ServerPlayer player, AABB inflatedEnvelope) {
        // A player has at most one open streak, created on its first blocked tick and removed by
        // observeRelease or forget.
        Streak streak = STREAKS.computeIfAbsent(player.getUUID(), uuid -> new Streak());
        long ticks = ++streak.ticks;
        HELD_TICKS.incrementAndGet();
        minuteHeld++;
        if (ticks == 1L) {
            STREAK_COUNT.incrementAndGet();
            minuteStreaks++;
        }
        // The read and set are separate steps, so this stays exact only while the server thread is
        // the single writer.
        if (ticks > LONGEST_STREAK.get()) {
            LONGEST_STREAK.set(ticks);
        }
        if (ticks > minuteLongest) {
            minuteLongest = ticks;
        }
        // Logs at tick 20 and then every 100 ticks, so a long streak does not flood the log.
        if (wedgeLogDue(ticks) && Mc3.LOGGER.isInfoEnabled()) {
            CubePos cube = firstUnreadyCube(player, inflatedEnvelope);
            String detail = describe(player, cube, inflatedEnvelope);
            // The first detail is set once per streak; an empty detail from a null cube lets a
            // later tick fill it.
            if (streak.firstDetail.isEmpty()) {
                streak.firstCube = cube;
                streak.firstDetail = detail;
            }
            streak.lastCube = cube;
            streak.lastDetail = detail;
            Vec3 movement = player.getDeltaMovement();
            Mc3.LOGGER.info(
                    "MC3-READINESS-WEDGE player={} streak={} missingCube={} playerY={} dy={} flying={} {}",
                    player.getGameProfile().name(), ticks, cube,
                    String.format(Locale.ROOT, "%.2f", player.getY()),
                    String.format(Locale.ROOT, "%.3f", movement.y),
                    player.getAbilities().flying, detail);
        }
        // The minute line rides on the observe calls, so it only rolls while gate events keep
        // happening.
        flushMinute(false);
    }

    /** Ends the streak — logs the stall when it reached the release floor. */
    public static void observeRelease(ServerPlayer player) {
        Streak streak = STREAKS.remove(player.getUUID());
        if (streak != null
                && streak.ticks >= RELEASE_LOG_MIN_TICKS
                && Mc3.LOGGER.isInfoEnabled()) {
            Mc3.LOGGER.info(
                    "MC3-GATE-RELEASE player={} blockedTicks={} ms={} x={} y={} z={} flying={}"
                            + " first={} [{}] last={} [{}]",
                    player.getGameProfile().name(), streak.ticks,
                    (System.nanoTime() - streak.startNanos) / 1_000_000L,
                    String.format(Locale.ROOT, "%.1f", player.getX()),
                    String.format(Locale.ROOT, "%.1f", player.getY()),
                    String.format(Locale.ROOT, "%.1f", player.getZ()),
                    player.getAbilities().flying,
                    streak.firstCube, streak.firstDetail, streak.lastCube, streak.lastDetail);
        }
        flushMinute(false);
    }

    /**
     * Counts a rejected movement packet; logs at most one line per second across all players.
     */
    public static void observePacketReject(ServerPlayer player, AABB inflatedEnvelope, Vec3 target) {
        PACKET_REJECTS.incrementAndGet();
        minutePackets++;
        long now = System.nanoTime();
        // The throttle is shared by all players; rejects skipped here still count toward the
        // totals.
        if (now - lastPacketLogNanos >= PACKET_LOG_INTERVAL_NANOS && Mc3.LOGGER.isInfoEnabled()) {
            lastPacketLogNanos = now;
            CubePos cube = firstUnreadyCube(player, inflatedEnvelope);
            Mc3.LOGGER.info(
                    "MC3-GATE-PACKET player={} server=({},{},{}) target=({},{},{}) flying={}"
                            + " missingCube={} [{}]",
                    player.getGameProfile().name(),
                    String.format(Locale.ROOT, "%.1f", player.getX()),
                    String.format(Locale.ROOT, "%.1f", player.getY()),
                    String.format(Locale.ROOT, "%.1f", player.getZ()),
                    String.format(Locale.ROOT, "%.1f", target.x),
                    String.format(Locale.ROOT, "%.1f", target.y),
                    String.format(Locale.ROOT, "%.1f", target.z),
                    player.getAbilities().flying, cube, describe(player, cube, inflatedEnvelope));
        }
        flushMinute(false);
    }

    /** Counts a packet ignored while a teleport is pending. */
    public static void observeAwaitingIgnored() {
        AWAITING_IGNORED.incrementAndGet();
        // This does not call flushMinute, so these counts wait for the next call that does.
        minuteIgnored++;
    }

    /** {@code MC3-GATE-TELEPORT} pulse — a position ack that landed after many ticks. */
    public static void observeTeleportAck(ServerPlayer player, long latencyTicks) {
        if (latencyTicks >= SLOW_TELEPORT_TICKS) {
            Mc3.LOGGER.info("MC3-GATE-TELEPORT player={} ackLatencyTicks={} ignoredPacketsTotal={}",
                    player.getGameProfile().name(), latencyTicks, AWAITING_IGNORED.get());
        }
    }

    /** Disconnect hook: drops any open streak and flushes the minute line. */
    public static void forget(ServerPlayer player) {
        STREAKS.remove(player.getUUID());
        // Forcing the flush writes a partial window now, even if under a minute has passed.
        flushMinute(true);
    }

    /** Rolls the minute line when due (or forced) — no line when nothing was counted. */
    static void flushMinute(boolean force) {
        long now = System.nanoTime();
        if (!force && now - minuteStartNanos < MINUTE_NANOS) {
            return;
        }
        // minuteStreaks and minuteLongest are left out of the check, since a streak always adds a
        // held tick.
        if (minuteHeld > 0L || minutePackets > 0L || minuteIgnored > 0L) {
            Mc3.LOGGER.info(
                    "MC3-GATE-MINUTE heldTicks={} streaks={} longestStreak={} packetRejects={}"
                            + " ignoredWhileAwaiting={} windowMs={}",
                    minuteHeld, minuteStreaks, minuteLongest, minutePackets, minuteIgnored,
                    (now - minuteStartNanos) / 1_000_000L);
        }
        minuteHeld = 0L;
        minuteStreaks = 0L;
        minuteLongest = 0L;
        minutePackets = 0L;
        minuteIgnored = 0L;
        minuteStartNanos = now;
    }

    /** Both sides for one cube: the repository's gate stage, then the sender's wait reason. */
    private static String describe(ServerPlayer player, @Nullable CubePos cube, AABB envelope) {
        if (cube == null) {
            return "";
        }
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(player.level());
        if (repository == null) {
            return "no-repository";
        }
        CubePos playerCube = CubePos.ofBlock(
                player.getBlockX(),
                player.getBlockY(),
                player.getBlockZ());
        return repository.debugGateStage(cube) + " " + CubeTracker.sender(player)
                .debugGateWait(cube, playerCube, envelope);
    }

    /** True when the monitor should emit a line at this blocked-tick streak length. */
    static boolean wedgeLogDue(long ticks) {
        // Due at ticks 20, 120, 220 and so on; the && binds tighter than ||, so tick 20 matches
        // only the first check.
        return ticks == WEDGE_LOG_START_TICKS
                || ticks > WEDGE_LOG_START_TICKS
                        && (ticks - WEDGE_LOG_START_TICKS) % WEDGE_LOG_INTERVAL_TICKS == 0L;
    }

    /**
     * The first envelope cube (x → y → z) that is not a referenced resident or has no payload
     * for this player; {@code null} when all are ready, the envelope is invalid or there is no
     * repository.
     */
    static @Nullable CubePos firstUnreadyCube(ServerPlayer player, AABB inflatedEnvelope) {
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(player.level());
        CubeSender sender = CubeTracker.sender(player);
        // The sender is looked up before this null check.
        if (repository == null) {
            return null;
        }
        int minX = Mth.floor(inflatedEnvelope.minX);
        int minY = Mth.floor(inflatedEnvelope.minY);
        int minZ = Mth.floor(inflatedEnvelope.minZ);
        int maxX = Mth.floor(inflatedEnvelope.maxX);
        int maxY = Mth.floor(inflatedEnvelope.maxY);
        int maxZ = Mth.floor(inflatedEnvelope.maxZ);
        // Floored coordinates outside the cube block range, or any NaN, give null rather than an
        // unbounded scan.
        if (inflatedEnvelope.hasNaN()
                || !CubePos.isBlockCoordinate(minX)
                || !CubePos.isBlockCoordinate(minY)
                || !CubePos.isBlockCoordinate(minZ)
                || !CubePos.isBlockCoordinate(maxX)
                || !CubePos.isBlockCoordinate(maxY)
                || !CubePos.isBlockCoordinate(maxZ)) {
            return null;
        }
        CubePos minimum = CubePos.ofBlock(minX, minY, minZ);
        CubePos maximum = CubePos.ofBlock(maxX, maxY, maxZ);
        for (int x = minimum.x(); x <= maximum.x(); x++) {
            for (int y = minimum.y(); y <= maximum.y(); y++) {
                for (int z = minimum.z(); z <= maximum.z(); z++) {
                    CubePos cube = CubePos.of(x, y, z);
                    // A cube counts as ready only when it is both a referenced resident and has a
                    // payload for this player.
                    if (!repository.isReferencedResident(cube) || !sender.hasPayload(cube)) {
                        return cube;
                    }
                }
            }
        }
        return null;
    }
}
