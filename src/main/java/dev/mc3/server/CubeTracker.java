package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.server.storage.StoredBlockEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks which cubes each player sees and owns their cube senders: one per connected player, ticked
 * once per server tick, and told of every later change of a resident cube through the level hooks
 * of {@code LevelCubeChangesMixin} and {@code ServerChunkCacheLightMixin}.
 */
public final class CubeTracker {
    /** Cube payloads each player may be sent per tick, near cubes and far LOD cubes together. */
    static final int SENDS_PER_TICK = Math.max(1, Integer.getInteger("mc3.cubeSendsPerTick", 64));

    /**
     * Keyed by the player's UUID, not the player object, so a respawned player with the same id
     * finds the sender slot of its old object.
     */
    private static final Map<UUID, CubeSender> SENDERS = new ConcurrentHashMap<>();

    private CubeTracker() {}

    /** The player's cube sender; never {@code null}. A new player object (a respawn) gets a fresh one. */
    public static CubeSender sender(ServerPlayer player) {
        // compute runs atomically per id, so two callers never both create a sender for one
        // player.
        return SENDERS.compute(player.getUUID(), (id, held) -> {
            // Compared by identity: a new player object (a respawn) gets a new sender, and the old
            // one is reset first.
            if (held != null && held.player() == player) {
                return held;
            }
            if (held != null) {
                held.reset();
            }
            return new CubeSender(player);
        });
    }

    /** The sender of the player with this id, if it has one. */
    static @Nullable CubeSender senderOf(UUID playerId) {
        return SENDERS.get(playerId);
    }

    /** One server tick: every player's sender sends what its view wants. */
    public static void tick(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sender(player).tick(SENDS_PER_TICK);
        }
    }

    /** A player joined: it starts with a sender that has sent nothing. */
    public static void join(ServerPlayer player) {
        // A sender left over from an earlier connection with this id is reset and dropped before
        // the fresh one is made.
        leave(player);
        sender(player);
    }

    /** A player left: its cubes are released and its far LOD feed stopped. */
    public static void leave(ServerPlayer player) {
        CubeSender sender = SENDERS.remove(player.getUUID());
        if (sender != null) {
            sender.reset();
        }
    }

    /** A player moved to another level: its sender starts over there. */
    public static void changeLevel(ServerPlayer player) {
        sender(player).reset();
    }

    /**
     * Sets a block of a resident cube in that cube and queues the change for the players holding
     * the cube. Returns whether the block changed, or {@code null} when the block is not in a
     * resident cube of a cubic server level, so that the level sets it as it would.
     */
    public static @Nullable Boolean onSetBlock(Level level, BlockPos pos, BlockState state) {
        ResidentCube cube = residentAt(level, pos);
        if (cube == null) {
            return null;
        }
        // Masking gives the local coordinate 0..15 for negative positions too: x = -1 gives 15, x
        // = -16 gives 0.
        BlockState previous = cube.setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        // Compared by identity; an unchanged block queues nothing and reports false.
        if (previous == state) {
            return false;
        }
        short local = CubePos.packLocal(pos.getX(), pos.getY(), pos.getZ());
        // Every sender is called, not only those holding this cube.
        SENDERS.values().forEach(sender -> sender.blockChanged(cube, local, state));
        return true;
    }

    /** Stores a block entity placed in a resident cube and queues it for its holders; false elsewhere. */
    public static boolean onSetBlockEntity(Level level, BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        ResidentCube cube = residentAt(level, pos);
        if (cube == null) {
            return false;
        }
        short local = CubePos.packLocal(pos.getX(), pos.getY(), pos.getZ());
        StoredBlockEntity stored = CubeBlockEntities.save(local, blockEntity, level.registryAccess());
        cube.setBlockEntity(stored);
        SENDERS.values().forEach(sender -> sender.blockEntityChanged(cube, local, stored));
        return true;
    }

    /** Removes a block entity of a resident cube and queues the removal for its holders; false elsewhere. */
    public static boolean onRemoveBlockEntity(Level level, BlockPos pos) {
        ResidentCube cube = residentAt(level, pos);
        if (cube == null) {
            return false;
        }
        short local = CubePos.packLocal(pos.getX(), pos.getY(), pos.getZ());
        // Only an actual removal is queued, but the result is true whenever the cube is resident.
        if (cube.removeBlockEntity(local)) {
            SENDERS.values().forEach(sender -> sender.blockEntityChanged(cube, local, null));
        }
        return true;
    }

    /** The light engine changed a section's light: the players holding that cube get its new light. */
    public static void onLightUpdate(ServerLevel level, LightLayer layer, SectionPos pos) {
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        if (repository != null) {
            // Section and cube coordinates are the same, since both are 16 blocks on a side.
            CubePos cube = CubePos.of(pos.x(), pos.y(), pos.z());
            SENDERS.values().forEach(sender -> sender.lightChanged(repository, cube));
        }
    }

    private static @Nullable ResidentCube residentAt(Level level, BlockPos pos) {
        // Client levels, non-cubic levels and cubes that are not loaded all give null.
        LevelCubeRepository repository = level instanceof ServerLevel server
                ? LevelCubeRepository.getIfPresentOrNull(server) : null;
        return repository == null ? null
                : repository.getIfLoaded(CubePos.ofBlock(pos.getX(), pos.getY(), pos.getZ())).orElse(null);
    }
}
