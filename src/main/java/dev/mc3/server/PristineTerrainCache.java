package dev.mc3.server;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Source chunk-section cache for catch-up jobs.
 *
 * <p>The cache stores futures rather than raw chunks so concurrent callers
 * share one source scan per section while it is in flight. Completed entries
 * remain {@link LevelChunkSection} snapshots, bounded by an LRU limit.</p>
 *
 * <p>Concurrency: the cache is striped by packed section key. Threads contend
 * only when they touch the same stripe, while LRU eviction remains exact
 * within each stripe.</p>
 */
final class PristineTerrainCache {

    /** Default cache capacity: 256k sections. */
    static final int DEFAULT_MAX_ENTRIES = 1 << 18;

    private static final int MAX_STRIPES = 16;

    private final int maxEntries;
    /** Background executor for pure row prefetch futures, or null for sync-only. */
    private final Executor prefetchExecutor;
    private final int maxEntriesPerStripe;
    private final int stripeMask;
    private final Stripe[] stripes;

    /**
     * Number of sections whose future was inserted on a miss. Never reset.
     */
    private final AtomicInteger computedCount = new AtomicInteger();

    /**
     * Cumulative, process-wide counters, updated only by prefetch-capable
     * caches. batches = rows that had to scan the source; hits = requests
     * served from an existing entry; evictedRows = LRU evictions.
     */
    private static final java.util.concurrent.atomic.LongAdder STAT_BATCHES = new java.util.concurrent.atomic.LongAdder();
    private static final java.util.concurrent.atomic.LongAdder STAT_HITS = new java.util.concurrent.atomic.LongAdder();
    private static final java.util.concurrent.atomic.LongAdder STAT_EVICTED = new java.util.concurrent.atomic.LongAdder();

    /** Row scan-batches currently being computed. */
    private static final java.util.concurrent.atomic.AtomicInteger BATCHES_IN_FLIGHT
            = new java.util.concurrent.atomic.AtomicInteger();

    static int batchesInFlight() { return BATCHES_IN_FLIGHT.get(); }

    static String statsSummary() {
        return "batches=" + STAT_BATCHES.sum() + " hits=" + STAT_HITS.sum()
                + " evictedRows=" + STAT_EVICTED.sum();
    }

    /**
     * Size bound for the heightmap memo. Keys are caller-owned identities;
     * once the memo grows past this it is cleared (entries are rebuildable).
     */
    private static final int MAX_HEIGHTMAP_ENTRIES = 1 << 14;

    private final java.util.concurrent.ConcurrentHashMap<Object, int[]> heightmaps
            = new java.util.concurrent.ConcurrentHashMap<Object, int[]>() {
        @Override public int[] computeIfAbsent(Object key, java.util.function.Function<? super Object, ? extends int[]> mapping) {
            // The memo is cleared wholesale past the bound rather than evicted per entry, since
            // every value can be rebuilt.
            if (size() > MAX_HEIGHTMAP_ENTRIES) {
                clear();
            }
            // The mapping runs outside the map's locks; the first stored value wins.
            int[] hit = get(key);
            if (hit != null) {
                return hit;
            }
            int[] made = mapping.apply(key);
            // A null result is neither stored nor cached, so the mapping runs again on the next
            // call.
            if (made == null) {
                return null;
            }
            // Two threads may both compute a miss; putIfAbsent keeps the first stored array and
            // both callers return that one.
            int[] previous = putIfAbsent(key, made);
            return previous != null ? previous : made;
        }
    };
    /**
     * Set only by farVariant right after construction and never changed afterwards.
     */
    private boolean far;

    java.util.Map<Object, int[]> heightmapMemo() {
        return heightmaps;
    }

    PristineTerrainCache(int maxEntries) {
        this(maxEntries, null);
    }

    /**
     * Creates a sync-only cache flagged as the far variant.
     */
    static PristineTerrainCache farVariant(int maxEntries) {
        PristineTerrainCache cache = new PristineTerrainCache(maxEntries);
        cache.far = true;
        return cache;
    }

    boolean isFarVariant() {
        return far;
    }

    PristineTerrainCache(int maxEntries, Executor prefetchExecutor) {
        this.prefetchExecutor = prefetchExecutor;
        if (maxEntries < 1) {
            throw new IllegalArgumentException("maxEntries must be positive");
        }
        this.maxEntries = maxEntries;
        // One stripe per 4096 entries, rounded down to a power of two so stripeMask works, capped
        // at MAX_STRIPES. Example: 1 << 18 entries gives 64, capped to 16; 5000 entries gives 1
        // stripe.
        int stripeCount = Integer.highestOneBit(Math.max(1, maxEntries / 4096));
        stripeCount = Math.min(MAX_STRIPES, Math.max(1, stripeCount));
        // The per-stripe limit is the total divided evenly, so the overall bound holds only while
        // keys spread evenly over the stripes; one hot stripe evicts early.
        this.maxEntriesPerStripe = Math.max(1, maxEntries / stripeCount);
        this.stripeMask = stripeCount - 1;
        this.stripes = new Stripe[stripeCount];
        for (int i = 0; i < stripeCount; i++) {
            this.stripes[i] = new Stripe();
        }
    }

    /**
     * Returns the cached source section, starting it with {@code starter} on a
     * miss, and waits for it.
     */
    LevelChunkSection section(long packedKey, Supplier<CompletableFuture<LevelChunkSection>> starter) {
        Objects.requireNonNull(starter, "starter");
        Stripe stripe = stripe(packedKey);
        CompletableFuture<LevelChunkSection> started = null;
        CompletableFuture<LevelChunkSection> sectionFuture;
        stripe.lock.lock();
        try {
            sectionFuture = stripe.sections.getAndMoveToLast(packedKey);
            if (sectionFuture == null) {
                // Atomic, since misses in other stripes raise the count under their own locks.
                computedCount.incrementAndGet();
                started = new CompletableFuture<>();
                sectionFuture = started;
                // The empty future is published before the starter runs, so a concurrent caller
                // for the same key finds it and waits instead of starting a second scan.
                stripe.sections.putAndMoveToLast(packedKey, sectionFuture);
                // Eviction may drop other in-flight futures; their waiters still hold the future
                // and complete normally, only the sharing is lost.
                evictWithinStripe(stripe);
            }
        } finally {
            stripe.lock.unlock();
        }
        if (started != null) {
            // The starter runs outside the lock so a slow or reentrant starter cannot block the
            // stripe.
            completeFrom(started, starter);
        }
        return await(stripe, packedKey, sectionFuture, null, null);
    }

    /**
     * Returns one requested section and speculatively inserts an entire
     * batch in the same pass. The starter is only called when the target
     * section misses, so hot sections never warm their neighbours.
     */
    LevelChunkSection sectionBatch(long packedKey, long[] batchKeys,
            Supplier<CompletableFuture<List<LevelChunkSection>>> batchStarter) {
        BatchTicket ticket = acquireBatch(packedKey, batchKeys, batchStarter);
        // Tell the trace whether this call started the batch or found it warm.
        if (dev.mc3.profile.TeleportCatchupTrace.enabled()) {
            STARTED_HERE.set(ticket.inserted() != null);
        }
        return await(ticket.stripe(), packedKey, ticket.future(), ticket.inserted(), batchKeys);
    }

    /**
     * Thread-local seam for the teleport catch-up trace: set by
     * {@link #sectionBatch} on the calling thread with whether it started a row
     * batch. Only written when the trace is enabled.
     */
    static final ThreadLocal<Boolean> STARTED_HERE
            = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** The prefetch executor (null for sync-only caches); immutable after ctor. */
    Executor prefetchExecutor() {
        return prefetchExecutor;
    }

    /**
     * Whether the section is already cached. Uses raw
     * {@code sections.containsKey} rather than the getAndMoveToLast LRU touch,
     * so probing does not reorder LRU eviction.
     */
    boolean containsSection(long packedKey) {
        Stripe stripe = stripe(packedKey);
        stripe.lock.lock();
        try {
            // Reads under the lock but without moving the key, so probes do not keep entries
            // alive.
            return stripe.sections.containsKey(packedKey);
        } finally {
            stripe.lock.unlock();
        }
    }

    /**
     * Background row prefetch: inserts every un-cached section of the row as
     * its own future before the batch starter is called, the same way the
     * sectionBatch path does.
     *
     * @return true iff the row was inserted and its scan dispatched.
     */
    boolean prefetchBatch(long packedKey, long[] batchKeys,
            Supplier<CompletableFuture<List<LevelChunkSection>>> batchStarter) {
        return prefetchBatch(packedKey, batchKeys, batchStarter, null);
    }

    /**
     * Row prefetch with a completion hook. {@code onSettled} runs after the
     * requested section's future settles, on success or failure. On failure the
     * row's inserted entries are removed again.
     */
    boolean prefetchBatch(long packedKey, long[] batchKeys,
            Supplier<CompletableFuture<List<LevelChunkSection>>> batchStarter,
            Runnable onSettled) {
        BatchTicket ticket = acquireBatch(packedKey, batchKeys, batchStarter);
        if (ticket.inserted() == null) {
            return false;
        }
        // Only the requested section's future is watched; the other positions settle from the same
        // batch future, so a failure here means the whole row failed.
        ticket.future().whenComplete((ignored, failure) -> {
            if (onSettled != null) {
                onSettled.run();
            }
            if (failure != null) {
                for (int i = 0; i < batchKeys.length; i++) {
                    Stripe row = stripe(batchKeys[i]);
                    row.lock.lock();
                    try {
                        // Removing with the inserted future as the expected value leaves alone any
                        // entry that replaced it meanwhile.
                        row.sections.remove(batchKeys[i], ticket.inserted().get(i));
                    } finally {
                        row.lock.unlock();
                    }
                }
            }
        });
        return true;
    }

    private record BatchTicket(Stripe stripe, CompletableFuture<LevelChunkSection> future,
                               List<CompletableFuture<LevelChunkSection>> inserted) {}

    /**
     * Shared acquire for both consumer waits (sectionBatch) and background
     * prefetch. The batch future is split into per-position futures; if the
     * requested key is already cached, nothing is inserted. Positions that are
     * already cached keep their existing entry.
     */
    private BatchTicket acquireBatch(long packedKey, long[] batchKeys,
            Supplier<CompletableFuture<List<LevelChunkSection>>> batchStarter) {
        Objects.requireNonNull(batchKeys, "batchKeys");
        Objects.requireNonNull(batchStarter, "batchStarter");
        Stripe stripe = stripe(packedKey);
        List<CompletableFuture<LevelChunkSection>> started = null;
        CompletableFuture<List<LevelChunkSection>> batchFuture = null;
        CompletableFuture<LevelChunkSection> sectionFuture;
        stripe.lock.lock();
        try {
            sectionFuture = stripe.sections.getAndMoveToLast(packedKey);
            // Statistics are counted only by caches that have a prefetch executor.
            if (sectionFuture != null && prefetchExecutor != null) STAT_HITS.increment();
            if (sectionFuture == null) {
                if (prefetchExecutor != null) {
                    STAT_BATCHES.increment();
                    // Attribute the cold batch to its origin in the trace.
                    if (dev.mc3.profile.TeleportCatchupTrace.enabled()) {
                        dev.mc3.profile.TeleportCatchupTrace.noteWork(
                                "batch:" + dev.mc3.profile.TeleportCatchupTrace.origin(),
                                SectionPos.x(packedKey), SectionPos.z(packedKey));
                    }
                }
                batchFuture = new CompletableFuture<>();
                started = new ArrayList<>(batchKeys.length);
                for (int i = 0; i < batchKeys.length; i++) {
                    final int position = i;
                    // Each position gets its own derived future, so a row can be split across
                    // stripes and looked up one section at a time. A result list shorter than
                    // batchKeys fails the derived futures for the missing positions.
                    started.add(batchFuture.thenApply(sections -> sections.get(position)));
                    // If packedKey appears more than once, the last matching position is used.
                    if (batchKeys[i] == packedKey) {
                        sectionFuture = started.get(i);
                    }
                }
                // Thrown while the lock is held, before anything is inserted, so a bad batchKeys
                // leaves the cache unchanged.
                Objects.requireNonNull(sectionFuture, "batchKeys must contain packedKey");
            }
        } finally {
            stripe.lock.unlock();
        }
        // Row entries are inserted after the target stripe's lock is released and one stripe lock
        // at a time, so no thread ever holds two stripe locks.
        if (started != null) {
            for (int i = 0; i < batchKeys.length; i++) {
                Stripe row = stripe(batchKeys[i]);
                row.lock.lock();
                try {
                    // A position that is already cached keeps its existing future; its derived
                    // future from this batch is dropped and never seen by readers.
                    if (row.sections.getAndMoveToLast(batchKeys[i]) == null) {
                        // The target key was checked under the first lock but is re-checked here;
                        // if another thread inserted it in between, this batch's future for it is
                        // not stored and the caller still waits on its own derived future.
                        row.sections.putAndMoveToLast(batchKeys[i], started.get(i));
                        computedCount.incrementAndGet();
                        evictWithinStripe(row);
                    }
                } finally {
                    row.lock.unlock();
                }
            }
            // Counted before the starter runs so the decrement, which may fire synchronously on
            // completion, never drives the counter below zero.
            BATCHES_IN_FLIGHT.incrementAndGet();
            batchFuture.whenComplete((ignored, failure) -> BATCHES_IN_FLIGHT.decrementAndGet());
            // Started only after every row position is inserted, so a scan that completes
            // immediately still finds its entries in place.
            completeFrom(batchFuture, batchStarter);
        }
        return new BatchTicket(stripe, sectionFuture, started);
    }

    private LevelChunkSection await(Stripe stripe, long packedKey, CompletableFuture<LevelChunkSection> sectionFuture,
                                    List<CompletableFuture<LevelChunkSection>> started, long[] batchKeys) {
        try {
            return sectionFuture.join();
        } catch (CompletionException | CancellationException failure) {
            // On a failed batch every inserted position is removed so the next request retries the
            // scan instead of rethrowing a stored failure.
            if (started != null) {
                for (int i = 0; i < batchKeys.length; i++) {
                    Stripe row = stripe(batchKeys[i]);
                    row.lock.lock();
                    try {
                        row.sections.remove(batchKeys[i], started.get(i));
                    } finally {
                        row.lock.unlock();
                    }
                }
            } else {
                stripe.lock.lock();
                try {
                    // A failed single entry is removed only if it is still this future, so the
                    // next caller starts a fresh scan.
                    stripe.sections.remove(packedKey, sectionFuture);
                } finally {
                    stripe.lock.unlock();
                }
            }
            // The original CompletionException or CancellationException is rethrown unchanged.
            throw failure;
        }
    }

    private <T> void completeFrom(CompletableFuture<T> target,
                                  Supplier<CompletableFuture<T>> starter) {
        try {
            // A throwing starter or a null return fails the target rather than escaping, so
            // waiters on the inserted future are always released.
            CompletableFuture<T> source = Objects.requireNonNull(starter.get(), "starter returned null");
            source.whenComplete((value, failure) -> {
                if (failure != null) {
                    target.completeExceptionally(failure);
                } else {
                    target.complete(value);
                }
            });
        } catch (Throwable failure) {
            target.completeExceptionally(failure);
        }
    }

    private void evictWithinStripe(Stripe stripe) {
        while (stripe.sections.size() > this.maxEntriesPerStripe) {
            // removeFirst drops the least recently touched entry, since hits move keys to the end.
            stripe.sections.removeFirst();
            if (prefetchExecutor != null) STAT_EVICTED.increment();
        }
    }

    private Stripe stripe(long packedKey) {
        return this.stripes[(int) (mix(packedKey) & this.stripeMask)];
    }

    private static long mix(long key) {
        // Multiplying by the golden-ratio constant and folding the high half down spreads adjacent
        // section keys across stripes; only the low bits are used by the mask.
        long value = key * 0x9E3779B97F4A7C15L;
        value ^= value >>> 32;
        return value;
    }

    void clear() {
        for (Stripe stripe : stripes) {
            stripe.lock.lock();
            try {
                stripe.sections.clear();
            } finally {
                stripe.lock.unlock();
            }
        }
        // Heightmaps are cleared last and without the stripe locks, so a concurrent reader may see
        // sections gone while heightmaps remain.
        heightmaps.clear();
    }

    int computedCount() {
        return computedCount.get();
    }

    int maxEntries() {
        return this.maxEntries;
    }

    int size() {
        int total = 0;
        for (Stripe stripe : stripes) {
            stripe.lock.lock();
            try {
                total += stripe.sections.size();
            } finally {
                stripe.lock.unlock();
            }
        }
        return total;
    }

    private static final class Stripe {
        final ReentrantLock lock = new ReentrantLock();
        final Long2ObjectLinkedOpenHashMap<CompletableFuture<LevelChunkSection>> sections =
                new Long2ObjectLinkedOpenHashMap<>(256);
    }
}
