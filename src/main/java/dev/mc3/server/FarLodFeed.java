/*
 * Runs the far LOD feed for one player, driven once per server tick by tick(), which checks the
 * config and client, swaps in a fresh scheduler when the effective radius changes, plans and
 * adopts a column order, drains finished columns, sends queued payloads and starts new columns.
 * Column requests go to the generation pipeline together with the results queue, and each request
 * carries an epoch plus a cancel check that compares it with epochRef. Changing epochRef, by reset
 * or a teleport retarget, therefore makes every older probe see itself as cancelled. The scheduler
 * then rejects its late results, which are counted as stale.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.net.Mc3Networking;
import dev.mc3.net.payload.VoxyIngestPayload;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The far LOD feed for one player: plans the ring around them, submits
 * columns to the generation pipeline, and sends the resulting cubes on the
 * Voxy ingest channel within a byte budget.
 */
final class FarLodFeed {
    /** Vertical cube bounds requested for far LOD columns. */
    private static final int VOXY_MIN_CUBE_Y = -256;
    private static final int VOXY_MAX_CUBE_Y = 255;

    /** Interval between progress log lines. */
    private static final long STATUS_LOG_INTERVAL_TICKS = 20L * 60;

    /** Per-tick cap on drained column results. */
    private static final int MAX_DRAIN_PER_TICK = 1024;

    /** The worldgen v2 view radius, read once from its config file when present. */
    private static @Nullable OptionalInt worldGenV2Radius;

    // Completion callbacks append from pool threads; the tick thread polls.
    private final ConcurrentLinkedQueue<FarLodGeneration.ColumnResult> results = new ConcurrentLinkedQueue<>();
    /**
     * Payloads waiting to go out, in arrival order; drainResults appends them and send removes
     * them from the front, while a teleport or reset clears them.
     */
    private final ArrayDeque<VoxyIngestPayload> pendingSend = new ArrayDeque<>();
    /**
     * Holds the current epoch: reset increments it, and a teleport sets it to the scheduler's
     * epoch, so the cancel check of any request built under another value reports true.
     */
    private final AtomicInteger epochRef = new AtomicInteger();

    /**
     * Null means the feed is idle; tick installs one as soon as the feed is enabled and generation
     * exists.
     */
    private @Nullable FarLodScheduler scheduler;
    private @Nullable CompletableFuture<long[]> planFuture;
    /**
     * The scheduler epoch the pending plan was built for, handed to installPlan so a plan made for
     * an older ring can be told apart.
     */
    private int planFutureEpoch;
    /**
     * Byte budget for the network path; it starts full at the same cap that refill never exceeds.
     */
    private long byteTokens = 1064960L;
    /**
     * Long.MIN_VALUE means no send has run yet, which makes refill return a full budget.
     */
    private long byteTokenTick = Long.MIN_VALUE;

    // Status counters, published on the tick thread only.
    private long sentCubes;
    private long skippedResident;
    private long generatedCubes;
    private long droppedStale;
    private long droppedCancelledColumns;
    private long emptyColumns;
    private long failedColumns;
    private long rateTick = Long.MIN_VALUE;
    private long rateDone;
    private double columnsPerSecond;
    private long rateGenerated;
    private long rateSent;
    private double generatedPerSecond;
    private double sentPerSecond;
    private long lastStatusLogTick = Long.MIN_VALUE;
    private boolean ringCompleteLogged;
    /**
     * Sentinel that tick replaces with the current game time on its next call; installScheduler
     * restores it so the start ramp begins again.
     */
    private long rampStartTick = Long.MIN_VALUE / 2;
    private boolean unavailableLogged;
    private String status = "off";
    private String counters = "";

    /** Drops every in-flight column result and queued payload; resends nothing. */
    void reset() {
        epochRef.incrementAndGet(); // invalidates every running probe
        if (scheduler != null) {
            scheduler.reset();
        }
        scheduler = null;
        planFuture = null;
        results.clear();
        pendingSend.clear();
        byteTokens = 1064960L;
        byteTokenTick = Long.MIN_VALUE;
        ringCompleteLogged = false;
        generatedCubes = 0;
        droppedStale = 0;
        droppedCancelledColumns = 0;
        emptyColumns = 0;
        failedColumns = 0;
        skippedResident = 0;
        sentCubes = 0;
        rateTick = Long.MIN_VALUE;
        columnsPerSecond = 0;
        generatedPerSecond = 0;
        sentPerSecond = 0;
        counters = "";
        status = "off";
    }

    FarLodScheduler installScheduler(int radius) {
        // Resetting first bumps the epoch, so the new scheduler is built with an epoch that no
        // older probe carries.
        reset();
        FarLodScheduler created = new FarLodScheduler(radius, epochRef.get());
        scheduler = created;
        // The next tick replaces this value with the current game time, so the ramp restarts.
        rampStartTick = Long.MIN_VALUE / 2;
        return created;
    }

    String status() {
        return status;
    }

    String counters() {
        return counters;
    }

    /**
     * One far LOD pass: retarget the plan when needed, drain results, send
     * within the budgets, and start new columns. Returns the cubes sent.
     */
    int tick(ServerLevel level, ServerPlayer player, LevelCubeRepository repository,
             CubeTrackingView view, int remainingBudget, boolean nearBusy, boolean memoryConnection) {
        Mc3Config config = Mc3Config.get();
        if (!config.farLodEnabled || config.voxyViewDistance <= 0) {
            idle("off");
            return 0;
        }
        if (!Mc3Networking.supportsVoxyIngest(player)) {
            idle("no voxy client");
            return 0;
        }

        FarLodGeneration generation = repository.farLodGeneration();
        if (generation == null) {
            if (!unavailableLogged) {
                unavailableLogged = true;
                Mc3.LOGGER.info("Far LOD generation is unavailable for {} (needs the per_cube generation mode)",
                        level.dimension().identifier());
            }
            idle("unavailable");
            return 0;
        }

        // The configured radius is combined with the one read from the worldgen v2 config file, if
        // that file gave one.
        int radius = FarLodPlanner.effectiveRadius(config.farLodRadius, worldGenV2Radius());
        FarLodScheduler active = this.scheduler;
        // A radius change discards everything through installScheduler, because work planned for
        // the old ring cannot be reused.
        if (active == null || active.radius() != radius) {
            active = installScheduler(radius);
            Mc3.LOGGER.info("Far LOD ring: radius {} chunks, {} workers, surface depth {} cubes, decoration {}",
                    radius, generation.workers(), config.farLodSurfaceDepthCubes,
                    config.farLodDecorate ? "on" : "off");
        }

        long now = level.getGameTime();
        if (rampStartTick == Long.MIN_VALUE / 2) {
            rampStartTick = now;
        }
        long tickNanos = level.getServer().getAverageTickTimeNanos();

        Vec3 look = player.getLookAngle();
        // A plan started here is adopted on this same tick only if its future has already
        // finished; otherwise a later tick picks it up.
        planIfNeeded(active, view.center(), look, now);
        adoptPlan(active);

        drainResults(active);

        int allowance = FarLodBudget.sendAllowance(
                config.farLodSendsPerTick, remainingBudget, tickNanos, pendingSend.size());
        // The send step runs before new starts, so the queue size passed to startAllowance already
        // reflects this tick's sends.
        int sent = send(player, repository, view, allowance, now, memoryConnection);

        // While the near view is busy, the scheduler may hold off all far starts; draining and
        // sending still go on.
        boolean heldOffForNear = active.holdsOffForNear(now, nearBusy, FarLodScheduler.DEFAULT_HOLDOFF_TICKS);
        int starts = heldOffForNear ? 0 : FarLodBudget.startAllowance(generation.workers(), active.inFlightCount(),
                pendingSend.size(), nearBusy, tickNanos, HeapPressure.oldGenFraction(),
                FarLodBudget.rampFraction(now - rampStartTick));
        startColumns(active, generation, view, starts);

        updateStatus(active, generation, nearBusy, tickNanos, now);
        return sent;
    }

    private void idle(String reason) {
        if (scheduler != null) {
            // Only resets when a scheduler exists, so an idle feed keeps its counters instead of
            // clearing them on every tick.
            reset();
        }
        this.status = reason;
    }

    private void planIfNeeded(FarLodScheduler active, CubePos centre, Vec3 look, long now) {
        FarLodScheduler.Retarget retarget = active.retarget(centre.x(), centre.z(), look.x, look.z, now);
        if (retarget == FarLodScheduler.Retarget.NONE) {
            return;
        }
        // Other retarget kinds keep in-flight work and only rebuild the column order; a teleport
        // also discards everything queued for the old ring.
        if (retarget == FarLodScheduler.Retarget.TELEPORT) {
            // Invalidate every in-flight probe, restart the ramp, and drop
            // queued results and payloads of the old ring.
            epochRef.set(active.epoch());
            rampStartTick = now;
            results.clear();
            // Payloads dropped here count as stale, but results cleared from the queue above are
            // not counted.
            droppedStale += pendingSend.size();
            pendingSend.clear();
            // Allow one completion log per landing ring
            ringCompleteLogged = false;
        }

        // The values are copied into locals so the async lambda does not read scheduler state or
        // the look vector from another thread.
        int epoch = active.epoch();
        int cx = centre.x();
        int cz = centre.z();
        int radius = active.radius();
        double dirX = look.x;
        double dirZ = look.z;
        planFutureEpoch = epoch;
        // Runs on the common fork-join pool; a plan still running is simply replaced, so only the
        // newest future is adopted.
        planFuture = CompletableFuture.supplyAsync(
                () -> FarLodPlanner.orderedColumns(cx, cz, radius, dirX, dirZ, FarLodPlanner.DEFAULT_FORWARD_BIAS));
    }

    private void adoptPlan(FarLodScheduler active) {
        CompletableFuture<long[]> future = planFuture;
        if (future == null || !future.isDone()) {
            return;
        }
        planFuture = null;
        // A failed plan leaves the scheduler without a new order until the next retarget starts
        // another build.
        if (future.isCompletedExceptionally()) {
            Mc3.LOGGER.warn("Far LOD plan build failed; the ring will retry on the next move");
            return;
        }
        active.installPlan(future.join(), planFutureEpoch);
    }

    void drainResults(FarLodScheduler active) {
        FarLodGeneration.ColumnResult result;
        int drained = 0;
        // At most 1024 results are handled per tick; the rest stay queued for later ticks.
        while (drained < MAX_DRAIN_PER_TICK && (result = results.poll()) != null) {
            drained++;
            // The scheduler decides acceptance first, so a stale result is counted by its cube
            // count even when it also failed or was cancelled.
            boolean accepted = active.complete(result.column(), result.epoch(), result.failed());
            if (!accepted) {
                droppedStale += result.cubes().size();
                continue;
            }
            if (result.failed()) {
                failedColumns++;
                continue;
            }
            if (result.cancelled()) {
                droppedCancelledColumns++;
                continue;
            }
            if (result.cubes().isEmpty()) {
                emptyColumns++;
                continue;
            }
            // Only accepted, non-failed, non-cancelled, non-empty columns add payloads to the send
            // queue.
            generatedCubes += result.cubes().size();
            pendingSend.addAll(result.cubes());
        }
    }

    /** Queued payloads awaiting the send rate budget. */
    int pendingSendCount() {
        return pendingSend.size();
    }

    /** Cubes generated since the last reset. */
    long generatedCubeCount() {
        return generatedCubes;
    }

    void startColumns(FarLodScheduler active, FarLodGeneration generation, CubeTrackingView view, int starts) {
        if (starts <= 0) {
            return;
        }
        LongArrayList work = active.takeWork(starts);
        CubePos center = view.center();
        for (int i = 0; i < work.size(); i++) {
            long column = work.getLong(i);
            // The epoch is captured per column, and the cancel lambda compares it with epochRef,
            // so a later reset or teleport cancels this probe.
            int epoch = active.epoch();
            boolean submitted = generation.submit(new FarLodGeneration.ColumnRequest(
                            column, epoch, center.x(), center.y(), center.z(),
                            view.horizontalRadius(), view.verticalRadius(),
                            () -> epochRef.get() != epoch,
                            VOXY_MIN_CUBE_Y, VOXY_MAX_CUBE_Y),
                    results);
            if (!submitted) {
                // Not accepted; finish the column as failed so the ring can
                // still be declared complete.
                active.complete(column, epoch, true);
            }
        }
    }

    private int send(ServerPlayer player, LevelCubeRepository repository,
                     CubeTrackingView view, int allowance, long now, boolean memoryConnection) {
        // The token refill happens only when something can be sent, so byteTokenTick marks the
        // last real send attempt rather than every tick.
        if (allowance <= 0 || pendingSend.isEmpty()) {
            return 0;
        }
        if (!memoryConnection) {
            byteTokens = refill(now);
            byteTokenTick = now;
        }
        int sent = 0;
        int examined = 0;
        CubePos center = view.center();
        // Examining stops after four times the allowance; with an allowance of 8, at most 32
        // payloads are looked at, which bounds the work when many are skipped as resident.
        while (sent < allowance && examined < allowance * 4 && !pendingSend.isEmpty()) {
            VoxyIngestPayload payload = pendingSend.peekFirst();
            CubePos pos = payload.cubePos();
            examined++;
            // Cubes inside the near view or already loaded are skipped.
            boolean near = FarLodPlanner.insideNearView(pos.x(), pos.y(), pos.z(),
                    center.x(), center.y(), center.z(), view.horizontalRadius(), view.verticalRadius());
            boolean resident = near || repository.getIfLoaded(pos).isPresent();
            if (resident) {
                pendingSend.pollFirst();
                skippedResident++;
                continue;
            }
            long bytes = CubeSender.voxyPayloadBytes(
                    payload.sectionData(), payload.skyLight(), payload.blockLight());
            // A payload larger than the remaining tokens stops the loop and stays at the head, so
            // smaller payloads behind it never overtake it; a memory connection ignores the byte
            // budget.
            if (!memoryConnection && bytes > byteTokens) {
                break;
            }
            pendingSend.pollFirst();
            Mc3Networking.sendVoxyIngest(player, payload);
            if (!memoryConnection) {
                byteTokens -= bytes;
            }
            sent++;
            sentCubes++;
        }
        return sent;
    }

    private long refill(long now) {
        // On the first call, or when game time has gone backwards, the budget is simply refilled
        // to the cap.
        if (byteTokenTick == Long.MIN_VALUE || now < byteTokenTick) {
            return 1064960L;
        }
        long bytesPerTick = 32768L;
        // Each elapsed tick earns 32768 bytes, counting at most 64 ticks; 10 ticks after a send
        // that left 100000 tokens gives 100000 + 327680 = 427680, still under the cap of 1064960.
        long earned = Math.min(now - byteTokenTick, 4L * 16) * bytesPerTick;
        return Math.min(1064960L,
                Math.max(0, byteTokens) + earned);
    }

    private void updateStatus(FarLodScheduler active, FarLodGeneration generation, boolean nearBusy,
                              long tickNanos, long now) {
        String state;
        // The state labels are checked in priority order: a complete ring with an empty queue wins
        // over pause, near yield and planning.
        if (active.ringComplete() && pendingSend.isEmpty()) {
            state = "complete";
            if (!ringCompleteLogged) {
                ringCompleteLogged = true;
                Mc3.LOGGER.info("Far LOD ring complete: {} columns, {} cubes sent",
                        active.completedColumns(), sentCubes);
            }
        } else if (tickNanos > FarLodBudget.PAUSE_TICK_NANOS) {
            state = "paused (tick " + tickNanos / 1_000_000 + " ms)";
        } else if (nearBusy) {
            state = "yielding to near";
        } else if (!active.planReady()) {
            state = "planning";
        } else {
            state = "generating";
        }

        // The first call only records a baseline; the rates are recomputed after windows of at
        // least 40 ticks, so 100 columns over 50 ticks (2.5 s) gives 40 per second.
        if (rateTick == Long.MIN_VALUE) {
            rateTick = now;
            rateDone = active.completedColumns();
            rateGenerated = generatedCubes;
            rateSent = sentCubes;
        } else if (now - rateTick >= 40L) { // 2 seconds
            double seconds = (now - rateTick) / 20.0;
            columnsPerSecond = (active.completedColumns() - rateDone) / seconds;
            generatedPerSecond = (generatedCubes - rateGenerated) / seconds;
            sentPerSecond = (sentCubes - rateSent) / seconds;
            rateTick = now;
            rateDone = active.completedColumns();
            rateGenerated = generatedCubes;
            rateSent = sentCubes;
        }

        status = String.format(Locale.ROOT,
                "far LOD r%d: %d/%d cols (%.0f/s, %.1f ms each), %d in flight, %s",
                active.radius(), active.doneCount(), active.planSize(), columnsPerSecond,
                generation.meanColumnMillis(), active.inFlightCount(), state);
        counters = String.format(Locale.ROOT,
                "far LOD cubes: generated %d (%.0f/s), queued %d, sent %d (%.0f/s) | dropped: near/resident %d, stale-epoch %d, cancelled cols %d | empty cols %d, failed cols %d",
                generatedCubes, generatedPerSecond, pendingSend.size(), sentCubes, sentPerSecond,
                skippedResident, droppedStale, droppedCancelledColumns, emptyColumns, failedColumns);
        // The first call only seeds the log timer; after that, progress is logged every 1200 ticks
        // while the ring is incomplete.
        if (lastStatusLogTick == Long.MIN_VALUE) {
            lastStatusLogTick = now;
        } else if (now - lastStatusLogTick >= STATUS_LOG_INTERVAL_TICKS && !active.ringComplete()) {
            lastStatusLogTick = now;
            Mc3.LOGGER.info("Far LOD progress: {}", status);
        }
    }

    /**
     * The file is read once per process under the class lock; null means not read yet, while an
     * empty result, also stored after a read error, means no radius and is never retried.
     */
    private static synchronized OptionalInt worldGenV2Radius() {
        if (worldGenV2Radius == null) {
            OptionalInt radius = OptionalInt.empty();
            try {
                Path file = FabricLoader.getInstance().getConfigDir().resolve("voxyworldgenv2.json");
                if (Files.isRegularFile(file)) {
                    radius = FarLodPlanner.parseWorldGenV2Radius(Files.readString(file));
                }
            } catch (Exception e) {
                Mc3.LOGGER.debug("Could not read voxyworldgenv2.json for the far LOD radius", e);
            }
            worldGenV2Radius = radius;
        }
        return worldGenV2Radius;
    }
}
