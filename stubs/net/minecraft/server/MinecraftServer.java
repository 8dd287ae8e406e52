// Stand-in for Minecraft's net.minecraft.server.MinecraftServer (only the members MC³ calls).
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import org.jetbrains.annotations.Nullable;

/**
 * The server: its levels by dimension, its players, its tick count and the tasks queued for its
 * thread (the thread that built it). Tasks from other threads run at the start of the next tick.
 */
public class MinecraftServer implements Executor {
    private final RegistryAccess registryAccess;
    private final WorldGenSettings worldGenSettings;
    private final StructureTemplateManager structureManager;
    private final Map<ResourceKey<Level>, ServerLevel> levels = Collections.synchronizedMap(new LinkedHashMap<>());
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final long[] tickTimesNanos = new long[100];
    private volatile Thread serverThread = Thread.currentThread();
    private volatile long averageTickTimeNanos;
    private int tickCount;
    private @Nullable Path worldFolder;

    /** A server whose save folder is a fresh temporary folder, made when first asked for. */
    public MinecraftServer(RegistryAccess registryAccess, WorldGenSettings worldGenSettings,
                           StructureTemplateManager structureManager) {
        this(registryAccess, worldGenSettings, structureManager, null);
    }

    public MinecraftServer(RegistryAccess registryAccess, WorldGenSettings worldGenSettings,
                           StructureTemplateManager structureManager, @Nullable Path worldFolder) {
        this.worldFolder = worldFolder;
        this.registryAccess = registryAccess;
        this.worldGenSettings = worldGenSettings;
        this.structureManager = structureManager;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public WorldGenSettings getWorldGenSettings() {
        return worldGenSettings;
    }

    public StructureTemplateManager getStructureManager() {
        return structureManager;
    }

    /** The place {@code resource} names inside the world's save folder. */
    public synchronized Path getWorldPath(LevelResource resource) {
        if (worldFolder == null) {
            try {
                worldFolder = Files.createTempDirectory("world");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return worldFolder.resolve(resource.getId()).normalize();
    }

    /** Called by the ServerLevel constructor. */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getTickCount() {
        return tickCount;
    }

    public long getAverageTickTimeNanos() {
        return averageTickTimeNanos;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task now on the server thread, otherwise queues it for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** One server tick on the calling thread (which becomes the server thread): queued tasks, then every level. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        long start = System.nanoTime();
        // Minecraft's server thread is fixed when the server is built; here each caller of
        // tickServer becomes it.
        serverThread = Thread.currentThread();
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        int slot = tickCount % tickTimesNanos.length;
        tickCount++;
        for (ServerLevel level : levels.values().toArray(new ServerLevel[0])) {
            level.tick(hasTimeLeft);
        }
        for (ServerPlayer player : playerList.getPlayers()) {
            if (player.connection != null) {
                player.connection.tick();
            }
        }
        tickTimesNanos[slot] = System.nanoTime() - start;
        int samples = Math.min(tickCount, tickTimesNanos.length);
        long sum = 0L;
        for (int i = 0; i < samples; i++) {
            sum += tickTimesNanos[i];
        }
        averageTickTimeNanos = sum / samples;
    }
}
