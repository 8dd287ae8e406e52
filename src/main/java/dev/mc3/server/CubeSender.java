package dev.mc3.server;

import dev.mc3.WorldgenExecutors;
import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.cube.CubeGenerationLight;
import dev.mc3.net.Mc3Networking;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.CubeBlockEntityUpdatePayload;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.net.payload.CubeLightV2Payload;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.profile.TeleportCatchupTrace;
import dev.mc3.server.storage.StoredBlockEntity;

import it.unimi.dsi.fastutil.shorts.Short2IntLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntFunction;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Sends cube payloads to one player, on the server thread. Each tick it wants the cubes of the
 * player's view from the level's repository, nearest first with a bounded number on their way, and
 * sends each resident one once, nearest first within the tick's budget, as {@link CubeData#build}'s
 * payload with the sky layer {@link CubeData#deliverySkyLight} chooses. Later block, block-entity and
 * light changes of a cube it sent follow as update payloads. What is left of the budget goes to the
 * player's far LOD feed.
 */
public final class CubeSender {
    /** Wanted cubes still on their way at once; a teleport leaves at most this much stale work queued. */
    private static final int MAX_PENDING_WANTS = 8 * WorldgenExecutors.urgentPoolSize();
    /** Packet id, channel name and frame length in front of a Voxy ingest payload, at most. */
    private static final int VOXY_HEADER_BYTES = 24;

    private final ServerPlayer player;
    private final FarLodFeed farLod = new FarLodFeed();
    /** The cubes wanted from {@link #repository}, each holding one reference. */
    private final Map<CubePos, CompletableFuture<ResidentCube>> wanted = new HashMap<>();
    /** Cubes of the view whose payload the player holds. */
    private final Set<CubePos> sent = new HashSet<>();
    /** Cubes whose load or generation failed; wanted again once the view moves. */
    private final Set<CubePos> failed = new HashSet<>();
    /** Block changes of sent cubes: packed local position to state id, per cube. */
    private final Map<CubePos, Short2IntLinkedOpenHashMap> blockUpdates = new LinkedHashMap<>();
    private final List<CubeBlockEntityUpdatePayload> blockEntityUpdates = new ArrayList<>();
    private final Set<CubePos> lightUpdates = new LinkedHashSet<>();
    private @Nullable ServerLevel level;
    private @Nullable LevelCubeRepository repository;
    private @Nullable CubeTrackingView view;
    /** The view's cubes, nearest to its centre first. */
    private List<CubePos> order = List.of();

    CubeSender(ServerPlayer player) {
        this.player = player;
    }

    ServerPlayer player() {
        return player;
    }

    /**
     * One tick: follows the player's level and view, sends the queued changes, then up to
     * {@code budget} cube payloads, and hands the rest of the budget to the far LOD feed.
     */
    void tick(int budget) {
        // This is null for a level without a cube repository; the sender then stays idle.
        LevelCubeRepository current = LevelCubeRepository.getIfPresentOrNull(player.level());
        // reset must run before level and repository are reassigned, because it releases the
        // wanted cubes from the old repository, which holds their references.
        if (player.level() != level || current != repository) {
            reset();
            level = player.level();
            repository = current;
        }
        if (repository == null) {
            return;
        }
        CubeTrackingView now = CubeTrackingView.of(player);
        // retarget rebuilds and sorts the whole order, so it runs only when the view actually
        // changes.
        if (!now.equals(view)) {
            retarget(now);
        }
        // Queued changes are sent before new cubes, and they apply only to cubes the player
        // already holds.
        flushUpdates();
        int sends = sendNear(budget);
        boolean memory = player.connection != null && player.connection.getConnection().isMemoryConnection();
        // The far LOD feed gets only what the near cubes left of the budget, and is told whether
        // any near cube is still unsent.
        farLod.tick(level, player, repository, view, budget - sends, sent.size() < order.size(), memory);
    }

    /** Releases every wanted cube and forgets what was sent; the far LOD feed starts over. */
    void reset() {
        // References are released before wanted is cleared; clearing first would leave one
        // reference per cube held in the repository.
        if (repository != null) {
            wanted.keySet().forEach(repository::release);
        }
        wanted.clear();
        sent.clear();
        failed.clear();
        blockUpdates.clear();
        blockEntityUpdates.clear();
        lightUpdates.clear();
        order = List.of();
        view = null;
        level = null;
        repository = null;
        farLod.reset();
    }

    private void retarget(CubeTrackingView next) {
        view = next;
        // Cubes that left the view are released and forgotten: coming back sends them again.
        wanted.keySet().removeIf(pos -> {
            boolean gone = !next.contains(pos);
            if (gone) {
                repository.release(pos);
            }
            return gone;
        });
        // Sent cubes that leave the view are forgotten, along with their queued changes, so they
        // are sent in full if they return.
        sent.removeIf(pos -> !next.contains(pos));
        blockUpdates.keySet().removeIf(pos -> !next.contains(pos));
        blockEntityUpdates.removeIf(update -> !next.contains(update.cubePos()));
        lightUpdates.removeIf(pos -> !next.contains(pos));
        // Any view change clears the failures, so failed cubes are wanted again.
        failed.clear();
        CubePos centre = next.center();
        List<CubePos> cubes = new ArrayList<>();
        for (int dx = -next.horizontalRadius(); dx <= next.horizontalRadius(); dx++) {
            for (int dy = -next.verticalRadius(); dy <= next.verticalRadius(); dy++) {
                for (int dz = -next.horizontalRadius(); dz <= next.horizontalRadius(); dz++) {
                    // tryOffset skips positions outside the world, so the order can be shorter
                    // than the full box. For example, radii 8 and 4 give at most 17 × 17 × 9 =
                    // 2601 cubes.
                    centre.tryOffset(dx, dy, dz).ifPresent(cubes::add);
                }
            }
        }
        // List.sort is stable, so cubes at equal distance keep their box order.
        cubes.sort(Comparator.comparingLong(pos -> distanceSquared(pos, centre)));
        order = cubes;
    }

    private static long distanceSquared(CubePos a, CubePos b) {
        // The differences are taken in long, so far-apart int coordinates cannot overflow in the
        // subtraction or the squaring.
        long dx = (long) a.x() - b.x();
        long dy = (long) a.y() - b.y();
        long dz = (long) a.z() - b.z();
        return dx * dx + dy * dy + dz * dz;
    }

    private int sendNear(int budget) {
        int pending = 0;
        // This counts the wants still on their way, including those issued in earlier ticks.
        for (CompletableFuture<ResidentCube> cube : wanted.values()) {
            pending += cube.isDone() ? 0 : 1;
        }
        int sends = 0;
        for (CubePos pos : order) {
            // The walk stops only when the send budget is spent and the want limit is reached;
            // until both happen, it keeps issuing wants or sending finished cubes.
            if (sends >= budget && pending >= MAX_PENDING_WANTS) {
                break;
            }
            if (sent.contains(pos) || failed.contains(pos)) {
                continue;
            }
            CompletableFuture<ResidentCube> cube = wanted.get(pos);
            if (cube == null) {
                // This uses continue, not break, so nearer cubes further down that already
                // finished still get sent.
                if (pending >= MAX_PENDING_WANTS) {
                    continue;
                }
                cube = repository.want(pos);
                wanted.put(pos, cube);
                TeleportCatchupTrace.onDemand(pos);
                // A want can finish at once when the cube is already resident, so it does not
                // count as pending.
                pending += cube.isDone() ? 0 : 1;
            }
            // Wants keep being issued after the send budget is spent, so loading and generation
            // run ahead of sending.
            if (!cube.isDone() || sends >= budget) {
                continue;
            }
            if (cube.isCompletedExceptionally()) {
                // The repository dropped the failed slot, and with it this sender's reference.
                wanted.remove(pos);
                failed.add(pos);
                continue;
            }
            // join does not block here: the future is done and did not fail.
            sendCube(pos, cube.join());
            sends++;
        }
        return sends;
    }

    private void sendCube(CubePos pos, ResidentCube cube) {
        // The stored payload supplies the blocks and block entities; its light layers are replaced
        // by the ones chosen for delivery.
        CubeWithLightV2Payload stored = CubeData.build(cube.storedCube());
        Mc3Networking.sendCube(player, new CubeWithLightV2Payload(pos, stored.sectionData(), stored.blockEntities(),
                skyLight(pos, stored.skyLight()), blockLight(pos, stored.blockLight())));
        sent.add(pos);
        TeleportCatchupTrace.onSent(pos);
    }

    private void flushUpdates() {
        // The per-cube map keeps only the latest state at each local position, so several changes
        // to one block go out as one.
        blockUpdates.forEach((pos, changes) -> {
            List<CubeBlockUpdatesPayload.BlockUpdate> updates = new ArrayList<>(changes.size());
            changes.forEach((local, stateId) -> updates.add(new CubeBlockUpdatesPayload.BlockUpdate(local, stateId)));
            Mc3Networking.sendBlockUpdates(player, new CubeBlockUpdatesPayload(pos, updates));
        });
        blockUpdates.clear();
        blockEntityUpdates.forEach(update -> Mc3Networking.sendBlockEntityUpdate(player, update));
        blockEntityUpdates.clear();
        for (CubePos pos : lightUpdates) {
            // getIfLoaded does not load anything: a light change for a cube that is no longer
            // resident is dropped.
            repository.getIfLoaded(pos).ifPresent(cube -> {
                CubeWithLightV2Payload stored = CubeData.build(cube.storedCube());
                Mc3Networking.sendLight(player, new CubeLightV2Payload(pos, skyLight(pos, stored.skyLight()),
                        blockLight(pos, stored.blockLight())));
            });
        }
        lightUpdates.clear();
    }

    /** The sky layer to deliver: the engine's, the one derived from the resident cubes above, or the stored one. */
    private CompactLightLayer skyLight(CubePos pos, CompactLightLayer stored) {
        // In a dimension without sky light, the stored layer is sent unchanged.
        if (!level.dimensionType().hasSkyLight()) {
            return stored;
        }
        CompactLightLayer engine = CubeData.layerData(level.getLightEngine(), LightLayer.SKY,
                SectionPos.of(pos.x(), pos.y(), pos.z()));
        // The derived layer is passed as a supplier, so it is computed only when deliverySkyLight
        // asks for it.
        return CubeData.deliverySkyLight(haloFull(pos), engine, stored, () -> derivedSky(pos));
    }

    /** The engine's block light when it holds the cube's, else the stored one. */
    private CompactLightLayer blockLight(CubePos pos, CompactLightLayer stored) {
        CompactLightLayer engine = CubeData.layerData(level.getLightEngine(), LightLayer.BLOCK,
                SectionPos.of(pos.x(), pos.y(), pos.z()));
        // An ABSENT engine layer means the engine does not hold this cube's light, so the stored
        // layer is sent instead.
        return engine.kind() == CompactLightLayer.Kind.ABSENT ? stored : engine;
    }

    /** Whether the cube's 26 neighbours (those inside the world) are all resident. */
    private boolean haloFull(CubePos pos) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Offsets outside the world count as present. The cube itself, at offset 0, 0,
                    // 0, is checked too.
                    boolean missing = pos.tryOffset(dx, dy, dz)
                            .map(neighbour -> repository.getIfLoaded(neighbour).isEmpty()).orElse(false);
                    if (missing) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private CompactLightLayer derivedSky(CubePos pos) {
        // This finds the section dy cubes above pos, or null when that cube is not resident.
        IntFunction<@Nullable LevelChunkSection> section = dy -> repository
                .getIfLoaded(CubePos.of(pos.x(), pos.y() + dy, pos.z())).map(ResidentCube::section).orElse(null);
        // The last argument finds the section depth cubes below pos. An empty result is delivered
        // as an absent layer.
        return CubeGenerationLight.deriveSkyLight(pos, CubePos.MAX_CUBE_COORDINATE, section, null,
                        depth -> section.apply(-depth))
                .map(bytes -> CompactLightLayer.from(new DataLayer(bytes)))
                .orElse(CompactLightLayer.absent());
    }

    private boolean holds(ResidentCube cube) {
        // Comparing repositories keeps events from another level's repository from queuing
        // anything.
        return cube.repository() == repository && sent.contains(cube.position());
    }

    /** A block of a resident cube changed; queued when the player holds that cube. */
    void blockChanged(ResidentCube cube, short local, BlockState state) {
        if (holds(cube)) {
            // A later change at the same local position overwrites the earlier one. Block.getId
            // gives the state id that the payload carries.
            blockUpdates.computeIfAbsent(cube.position(), pos -> new Short2IntLinkedOpenHashMap())
                    .put(local, Block.getId(state));
        }
    }

    /** A block entity of a resident cube was set, or removed when {@code blockEntity} is null. */
    void blockEntityChanged(ResidentCube cube, short local, @Nullable StoredBlockEntity blockEntity) {
        if (holds(cube)) {
            // Sets and removals are queued in order, so each update is sent, even several for one
            // position.
            blockEntityUpdates.add(blockEntity == null
                    ? CubeBlockEntityUpdatePayload.removal(cube.position(), local)
                    : new CubeBlockEntityUpdatePayload(cube.position(), local, blockEntity.type(), blockEntity.data()));
        }
    }

    /** The light of {@code cube} changed; queued when the player holds that cube. */
    void lightChanged(LevelCubeRepository changed, CubePos cube) {
        if (changed == repository && sent.contains(cube)) {
            lightUpdates.add(cube);
        }
    }

    /** Why the payload of {@code cube} is not yet delivered, for logs. */
    public String debugGateWait(CubePos cube, CubePos playerCube, AABB envelope) {
        CompletableFuture<ResidentCube> wantedCube = wanted.get(cube);
        String state;
        if (sent.contains(cube)) {
            state = "sent";
        } else if (view == null) {
            state = "no-view";
        } else if (!view.contains(cube)) {
            state = "outside-view";
        } else if (failed.contains(cube)) {
            state = "failed";
        } else if (wantedCube == null) {
            state = "not-wanted-yet";
        } else {
            state = wantedCube.isDone() ? "awaiting-send-budget" : "awaiting-cube";
        }
        // dy is taken in long, so the difference cannot overflow.
        return "send=" + state + " dy=" + ((long) cube.y() - playerCube.y()) + " unsent=" + (order.size() - sent.size());
    }

    /** Whether the payload of {@code cube} was sent to this player. */
    public boolean hasPayload(CubePos cube) {
        return sent.contains(cube);
    }

    /** Queues the cubes the client asked to have resynchronized to be sent again. */
    public void requestResync(List<CubePos> cubes) {
        for (CubePos pos : cubes) {
            // The full payload carries whatever was queued for the cube.
            if (sent.remove(pos)) {
                blockUpdates.remove(pos);
                blockEntityUpdates.removeIf(update -> update.cubePos().equals(pos));
                lightUpdates.remove(pos);
            }
        }
    }

    /** The sender's state and its far LOD feed's, for the F3 overlay. */
    List<String> debugLines() {
        String near = view == null ? "[MC3] send: no cubic view" : String.format(Locale.ROOT,
                "[MC3] send: %d/%d cubes around %s (r%d/%d), %d wanted, %d failed | %s", sent.size(), order.size(),
                view.center(), view.horizontalRadius(), view.verticalRadius(), wanted.size(), failed.size(),
                DeliverySkyGauges.summary());
        List<String> lines = new ArrayList<>(List.of(near));
        String farStatus = farLod.status();
        lines.add("[MC3] " + (farStatus.startsWith("far LOD") ? farStatus : "far LOD: " + farStatus));
        if (!farLod.counters().isEmpty()) {
            lines.add("[MC3] " + farLod.counters());
        }
        return lines;
    }

    /** Estimated wire size of a Voxy ingest payload with these parts. */
    public static long voxyPayloadBytes(byte[] sectionData, CompactLightLayer skyLight, CompactLightLayer blockLight) {
        // Position (three ints), the section's VarInt length and bytes, then each layer's kind byte and body.
        int lengthBytes = (38 - Integer.numberOfLeadingZeros(sectionData.length | 1)) / 7;
        // The length VarInt takes (38 − leading zeros) / 7 bytes. For example, 127 bytes gives 1,
        // 128 gives 2, and 1 MiB gives 3; the "| 1" makes an empty array count as 1 byte. The 12
        // bytes are the three position ints.
        return VOXY_HEADER_BYTES + 12L + lengthBytes + sectionData.length + layerBytes(skyLight) + layerBytes(blockLight);
    }

    private static int layerBytes(CompactLightLayer layer) {
        // This matches CompactLightLayer.write: one kind byte, then 0, 1 or 2048 body bytes.
        return 1 + switch (layer.kind()) {
            case ABSENT -> 0;
            case UNIFORM -> 1;
            case PACKED -> 2048;
        };
    }
}
