package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.WorldgenExecutors;
import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.cube.SkyCoverProfiles;
import dev.mc3.profile.TeleportCatchupTrace;
import dev.mc3.server.storage.StoredCube;
import dev.mc3.worldgen.CubeStructureManager;
import dev.mc3.worldgen.DecorationStrategy;
import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.structure.CubicStructureStartProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * The cube store of one cubic level: resident cubes, their persisted copies and the far LOD pipeline.
 *
 * <p>A wanted cube is read from the level's cube store ({@code mc3/cubes/<x>.<z>/<y>.cube} under the
 * level's save folder) or, when the store has none, generated through {@link PerCubeFullAssembly}:
 * the urgent single-cube path, or the whole decoration group under {@link DecorationStrategy#BATCH_GROUP}
 * ({@code -Dmc3.decorationStrategy=batch_group}). Dirty residents are written back on
 * {@link #saveAll()} and on {@link #close()}; a save also drops residents that nobody wants any more.
 */
public final class LevelCubeRepository implements AutoCloseable {
    /**
     * At most one repository per level object.
     */
    private static final Map<ServerLevel, LevelCubeRepository> REPOSITORIES = new ConcurrentHashMap<>();
    /**
     * Read once at class load. Any value other than batch_group, or none, means HALO.
     */
    private static final DecorationStrategy STRATEGY =
            "batch_group".equalsIgnoreCase(System.getProperty("mc3.decorationStrategy"))
                    ? DecorationStrategy.BATCH_GROUP : DecorationStrategy.HALO;
    private static final int TERRAIN_CACHE_ENTRIES = 49_152;

    /** Where a wanted cube is on its way to being resident. */
    private enum Stage { LOADING, GENERATING, RESIDENT }

    /** One wanted or resident cube; {@code references} changes only inside the map's compute calls. */
    private static final class Slot {
        /**
         * Completes once: with the resident cube, or with the failure or cancellation.
         */
        final CompletableFuture<ResidentCube> future = new CompletableFuture<>();
        /** When the cube was first wanted, and when its generation was queued (for the catch-up trace). */
        final long wantedNanos = System.nanoTime();
        long generationQueuedNanos;
        volatile Stage stage = Stage.LOADING;
        volatile @Nullable ResidentCube resident;
        /**
         * Volatile so readers outside compute, such as isReferencedResident and debugGateStage,
         * see the latest count.
         */
        volatile int references;
    }

    private final ServerLevel level;
    private final Path folder;
    private final Executor work;
    private final List<ExecutorService> pools = new ArrayList<>();
    /**
     * One thread, so cube writes run one at a time in submission order.
     */
    private final ExecutorService io = WorldgenExecutors.fixedExecutor("mc3-cube-io-", Thread.NORM_PRIORITY, 1);
    private final PerCubeFullAssembly.Inputs inputs;
    private final Map<Identifier, Holder<Biome>> biomes = new HashMap<>();
    private final @Nullable FarLodGeneration farLod;
    private final ConcurrentHashMap<CubePos, Slot> slots = new ConcurrentHashMap<>();
    private volatile boolean closed;

    /**
     * A repository for a cubic level whose loading and generation run on {@code work}, or on its
     * own urgent pool when {@code work} is {@code null}.
     */
    LevelCubeRepository(ServerLevel level, @Nullable Executor work) {
        this.level = level;
        this.folder = DimensionType.getStorageFolder(level.dimension(),
                level.getServer().getWorldPath(LevelResource.ROOT)).resolve("mc3").resolve("cubes");
        // Only a pool made here joins pools and is shut down on close; a passed-in executor is
        // left running.
        if (work == null) {
            ExecutorService urgent = WorldgenExecutors.fixedExecutor("mc3-urgent-",
                    WorldgenExecutors.URGENT_PRIORITY, WorldgenExecutors.urgentPoolSize());
            pools.add(urgent);
            work = urgent;
        }
        this.work = work;
        // io is in pools but close leaves it running until the saves are done.
        pools.add(io);
        // The terrain prefetch pool is left out when its size is 0: prefetch is then off.
        int prefetchThreads = WorldgenExecutors.terrainPrefetchPoolSize(Runtime.getRuntime().availableProcessors());
        ExecutorService prefetch = prefetchThreads == 0 ? null : WorldgenExecutors.priorityFixedExecutor(
                "mc3-prefetch-", WorldgenExecutors.nearFieldPriority(), prefetchThreads);
        if (prefetch != null) {
            pools.add(prefetch);
        }
        // A cubic level's generator must be a LayeredChunkGenerator; any other generator makes
        // construction throw ClassCastException.
        LayeredChunkGenerator generator = (LayeredChunkGenerator) level.getChunkSource().getGenerator();
        for (Holder<Biome> biome : generator.getBiomeSource().possibleBiomes()) {
            // Only reference holders have a key, so stored biomes decode only to registered
            // biomes.
            if (biome instanceof Holder.Reference<Biome> reference) {
                biomes.put(reference.key().identifier(), biome);
            }
        }
        CubicStructureStartProvider structures = new CubicStructureStartProvider(generator, level.registryAccess(),
                level.getChunkSource().getGeneratorState(), level.getServer().getStructureManager(), level.dimension());
        WorldOptions worldOptions = level.getServer().getWorldGenSettings().options();
        this.inputs = new PerCubeFullAssembly.Inputs(level, generator, level.getChunkSource().randomState(),
                level.structureManager(), BiomeManager.obfuscateSeed(level.getSeed()), level.getSeed(),
                level.palettedContainerFactory(), level.registryAccess(),
                (column, minCubeY, maxCubeY) -> new CubeStructureManager(level, worldOptions, null, structures,
                        column, minCubeY, maxCubeY),
                this::getIfLoaded, level.dimensionType().hasSkyLight(), level::getGameTime,
                new PristineTerrainCache(TERRAIN_CACHE_ENTRIES, prefetch),
                new PerCubeFullAssembly.DecorationGroupStash(), STRATEGY, new SkyCoverProfiles(1024));
        this.farLod = FarLodGeneration.create(level).orElse(null);
    }

    /** The level's repository, or {@code null} for a non-cubic level. */
    public static @Nullable LevelCubeRepository getIfPresentOrNull(ServerLevel level) {
        return REPOSITORIES.get(level);
    }

    /** Opens the repository of a cubic level that was loaded; a non-cubic level gets none. */
    public static void open(ServerLevel level) {
        if (Cubic.isCubic(level)) {
            // computeIfAbsent keeps concurrent opens to one repository.
            REPOSITORIES.computeIfAbsent(level, key -> new LevelCubeRepository(key, null));
        }
    }

    /** Closes the repository of a level that is unloaded, saving its dirty cubes first. */
    public static void close(ServerLevel level) {
        LevelCubeRepository repository = REPOSITORIES.remove(level);
        if (repository != null) {
            repository.close();
        }
    }

    /**
     * Wants the cube at {@code pos}: one more reference to it, and the cube once it is resident,
     * read from the store or generated. Each call is matched by one {@link #release}.
     */
    public CompletableFuture<ResidentCube> want(CubePos pos) {
        if (closed) {
            throw new IllegalStateException("The cube repository of " + level + " is closed");
        }
        // Made ahead of time; it is discarded when a slot already exists.
        Slot created = new Slot();
        Slot slot = slots.compute(pos, (key, existing) -> {
            Slot held = existing == null ? created : existing;
            // Counted inside compute, so wants and releases of one position never interleave.
            held.references++;
            return held;
        });
        // Only the call that installed the slot starts the load, so each cube loads once however
        // many want it.
        if (slot == created) {
            work.execute(() -> load(pos, slot));
        }
        return slot.future;
    }

    /** Drops one reference taken by {@link #want}; the cube stays resident until the next save. */
    public void release(CubePos pos) {
        slots.computeIfPresent(pos, (key, slot) -> {
            // Floored at 0, so an extra release cannot go negative. A release of a position with
            // no slot, such as after a failure, does nothing.
            slot.references = Math.max(0, slot.references - 1);
            return slot;
        });
    }

    private void load(CubePos pos, Slot slot) {
        try {
            // The stored copy wins; generation runs only when the store has none.
            StoredCube stored = StoredCube.read(file(pos));
            if (stored != null) {
                TerrainStats.cubeLoaded();
                settle(slot, ResidentCube.stored(this, stored, StoredCube.decodeSection(
                        stored.sectionPayload(), level.palettedContainerFactory(), biomes::get)));
                return;
            }
            slot.stage = Stage.GENERATING;
            PerCubeFullAssembly.prewarm(inputs, pos);
            slot.generationQueuedNanos = System.nanoTime();
            // Generation is queued as its own task on the same executor after the prewarm.
            work.execute(() -> generate(pos, slot));
        } catch (Throwable failure) {
            fail(pos, slot, failure);
        }
    }

    private void generate(CubePos pos, Slot slot) {
        long started = System.nanoTime();
        // Reports the wait in the queue and the time from the want to the queueing.
        TeleportCatchupTrace.onGenerationStart(pos, started - slot.generationQueuedNanos,
                slot.generationQueuedNanos - slot.wantedNanos);
        try {
            if (STRATEGY != DecorationStrategy.BATCH_GROUP) {
                settle(slot, ResidentCube.generated(this, PerCubeFullAssembly.generate(inputs, pos, true)));
                return;
            }
            Map<CubePos, LayeredChunkGenerator.GeneratedFullCube> group =
                    PerCubeFullAssembly.generateGroup(inputs, pos, true);
            group.forEach((member, cube) -> {
                if (member.equals(pos)) {
                    settle(slot, ResidentCube.generated(this, cube));
                } else if (!closed && !isPersistedOnDisk(member)) {
                    // The other members become resident, unwanted, unless the store or a want holds them.
                    Slot other = new Slot();
                    // A member that already has a slot keeps it, and this generated copy is
                    // dropped. A new member starts with no references, so the next save drops it
                    // unless something wants it.
                    if (slots.putIfAbsent(member, other) == null) {
                        settle(other, ResidentCube.generated(this, cube));
                    }
                }
            });
        } catch (Throwable failure) {
            fail(pos, slot, failure);
        }
    }

    private void settle(Slot slot, ResidentCube resident) {
        // Only regenerable residents count as generated.
        if (resident.isRegenerable()) {
            TerrainStats.cubeGenerated();
        }
        // resident is written before stage and the future, so a reader that sees RESIDENT or a
        // completed future also sees the cube.
        slot.resident = resident;
        slot.stage = Stage.RESIDENT;
        slot.future.complete(resident);
        TeleportCatchupTrace.onPrepared(resident.position());
    }

    private void fail(CubePos pos, Slot slot, Throwable failure) {
        // After close, failures from the stopped pools are expected and not logged.
        if (!closed) {
            Mc3.LOGGER.warn("MC3-CUBE-LOAD cube {} of {} failed to load or generate: {}", pos, level, failure.toString());
        }
        // The slot goes, so that the next want starts over.
        slots.remove(pos, slot);
        // The two-argument remove leaves alone a newer slot at this position. Every waiter sees
        // the failure, and their references go with the slot.
        slot.future.completeExceptionally(failure);
    }

    private Path file(CubePos pos) {
        // For example, cube (3, -2, 5) is stored at 3.5/-2.cube.
        return folder.resolve(pos.x() + "." + pos.z()).resolve(pos.y() + ".cube");
    }

    /** The live, in-memory cube at {@code pos}, if loaded. */
    public Optional<ResidentCube> getIfLoaded(CubePos pos) {
        Slot slot = slots.get(pos);
        return slot == null ? Optional.empty() : Optional.ofNullable(slot.resident);
    }

    /** Whether the cube store holds a copy of {@code pos}. */
    public boolean isPersistedOnDisk(CubePos pos) {
        return Files.exists(file(pos));
    }

    /** Whether {@code pos} can be regenerated deterministically without a stored copy. */
    public boolean isRegenerableWithoutStoreCopy(CubePos pos) {
        Optional<ResidentCube> resident = getIfLoaded(pos);
        // A loaded cube answers from its own state; an unloaded one counts as regenerable only
        // when the store has no copy.
        return resident.isPresent() ? resident.get().isRegenerable() : !isPersistedOnDisk(pos);
    }

    /** Whether the store holds no cube of this column; {@code false} unless certain. */
    public boolean columnHoldsNoStoredCubes(int cubeX, int cubeZ) {
        Path column = folder.resolve(cubeX + "." + cubeZ);
        // The listing stream holds an open directory handle, so it is closed here.
        try (Stream<Path> files = Files.list(column)) {
            return files.findAny().isEmpty();
        } catch (IOException absentOrUnreadable) {
            // A missing column folder means certainly empty; an existing but unreadable one
            // answers false.
            return !Files.exists(column);
        }
    }

    /** Saves a resident cube; completes once the write is durable. Refuses foreign residents. */
    public CompletableFuture<Void> save(ResidentCube resident) {
        CubePos pos = resident.position();
        // Compared by identity: a resident no longer in its slot is refused.
        if (resident.repository() != this || getIfLoaded(pos).orElse(null) != resident) {
            throw new IllegalArgumentException("Cube " + pos + " is not a resident of the repository of " + level);
        }
        StoredCube stored;
        long version;
        // The copy and its version are taken together under the cube's lock; the write then runs
        // outside the lock.
        synchronized (resident) {
            stored = resident.storedCube();
            version = resident.version();
        }
        return CompletableFuture.runAsync(() -> {
            try {
                stored.write(file(pos));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Marked with the version the copy was taken at, not the cube's current version.
            resident.markSaved(version);
            TerrainStats.cubeSaved();
        }, io);
    }

    /**
     * Saves every dirty resident and then drops the residents that nobody wants; completes when
     * the writes are durable.
     */
    public CompletableFuture<Void> saveAll() {
        List<CompletableFuture<Void>> saves = new ArrayList<>();
        slots.forEach((pos, slot) -> {
            ResidentCube resident = slot.resident;
            if (resident == null) {
                return;
            }
            // Clean residents skip the write but still go through the drop check.
            CompletableFuture<Void> saved = resident.isDirty() ? save(resident) : CompletableFuture.completedFuture(null);
            // Dropped only if this same slot is still there, has no references and is clean. If a
            // write fails, this step does not run, and the cube stays.
            saves.add(saved.thenRun(() -> slots.computeIfPresent(pos,
                    (key, held) -> held == slot && held.references == 0 && !resident.isDirty() ? null : held)));
        });
        // Completes exceptionally if any write failed.
        return CompletableFuture.allOf(saves.toArray(CompletableFuture[]::new));
    }

    /** The server-side readiness stage of {@code pos}, for logs. */
    public String debugGateStage(CubePos pos) {
        Slot slot = slots.get(pos);
        if (slot == null) {
            return isPersistedOnDisk(pos) ? "absent-stored" : "absent";
        }
        String stage = slot.stage.name().toLowerCase(Locale.ROOT);
        return slot.stage == Stage.RESIDENT && slot.references == 0 ? stage + "-unwanted" : stage;
    }

    /** Whether {@code pos} is resident and held by a reference or ticket. */
    public boolean isReferencedResident(CubePos pos) {
        Slot slot = slots.get(pos);
        return slot != null && slot.resident != null && slot.references > 0;
    }

    /** The level's far LOD generation, or {@code null} when unavailable. */
    @Nullable FarLodGeneration farLodGeneration() {
        return farLod;
    }

    /**
     * Stops loading and generation, saves the dirty residents and waits for the writes, then
     * closes the far LOD pipeline. Cubes still on their way fail with a cancellation.
     */
    @Override
    public void close() {
        // Set first, so new wants throw and failures from the stopping pools go unlogged.
        closed = true;
        REPOSITORIES.remove(level, this);
        // shutdownNow interrupts loads and generation; the io pool keeps running so the saves
        // below can write.
        pools.forEach(pool -> {
            if (pool != io) {
                pool.shutdownNow();
            }
        });
        try {
            // A failed save is logged and the close goes on.
            saveAll().join();
        } catch (RuntimeException failure) {
            Mc3.LOGGER.error("MC3-CUBE-SAVE saving the cubes of {} on close failed", level, failure);
        }
        io.shutdown();
        try {
            // Waits at most one minute for the writes.
            io.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        // Only futures not yet completed take the cancellation; completed ones keep their result.
        slots.values().forEach(slot -> slot.future.completeExceptionally(
                new CancellationException("The cube repository of " + level + " closed")));
        slots.clear();
        if (farLod != null) {
            farLod.close();
        }
    }
}
