package dev.mc3.client;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;
import dev.mc3.compat.scalablelux.ScalableLuxClientLightPrune;
import dev.mc3.compat.voxy.VoxyCompat;
import dev.mc3.net.payload.CubeBlockEntityData;
import dev.mc3.net.payload.CubeBlockEntityUpdatePayload;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.net.payload.CubeResyncRequestPayload;
import dev.mc3.profile.TeleportCatchupTrace;
import dev.mc3.server.storage.StoredCube;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jspecify.annotations.Nullable;

/**
 * Client store of received cubes and their mirrors into vanilla chunk sections. The payload
 * receivers put cubes and their block, block-entity and light changes in; each client tick mirrors
 * the cubes that wait for their column once it is live, forgets cubes that left the view, asks the
 * server to resync cubes it lacks, and applies pending light, the nearest columns first. Client
 * thread only.
 */
public final class ClientCubeCache {
    /** Cubes are forgotten only this many cubes past the view's edge, so a player on a border does
     * not drop and fetch the same cubes again and again. */
    private static final int FORGET_MARGIN = 1;
    /** Columns whose light is applied per tick at least; a larger backlog releases a quarter. */
    private static final int MIN_LIGHT_COLUMNS = 8;
    /** Ticks between passes over every cube while the player stays in one cube. */
    private static final int FULL_PASS_TICKS = 20;

    private static final Map<CubePos, Cube> CUBES = new HashMap<>();
    /**
     * Insertion-ordered with no duplicates, so waiting cubes are retried oldest first and each at
     * most once per tick.
     */
    private static final Set<CubePos> PENDING_MIRROR = new LinkedHashSet<>();
    /**
     * Duplicate requests collapse. Entries leave when the cube arrives, when they are sent, or
     * when they leave the view.
     */
    private static final Set<CubePos> RESYNC = new LinkedHashSet<>();
    private static List<LightWork> pendingLight = new ArrayList<>();
    /**
     * Counts the topology entries in pendingLight. queueLight and drainLight keep it in step, and
     * pendingLightUpdateCount relies on that.
     */
    private static int pendingTopology;
    /**
     * Raised only by mirror and lowered only by unmirror of a MIRRORED cube.
     */
    private static int mirrored;
    /** The level the cubes belong to; set by the first cube of a level, so it marks a cubic level. */
    private static @Nullable ClientLevel level;
    private static @Nullable CubePos lastCentre;
    private static int ticksSincePass;

    /** A received cube: its section, block entities and the column it is mirrored into. */
    private static final class Cube {
        final CubePos pos;
        final LevelChunkSection section;
        final Map<Short, CubeBlockEntityData> blockEntities = new HashMap<>();
        CubeLoadState state = CubeLoadState.WAITING_FOR_COLUMN;
        @Nullable LevelChunk column;
        /** The light last received for it, which Voxy bakes in with its blocks. */
        @Nullable DataLayer sky;
        @Nullable DataLayer block;

        Cube(CubePos pos, LevelChunkSection section) {
            this.pos = pos;
            this.section = section;
        }
    }

    /** A light change waiting to be applied: new layers, or (topology) the section's emptiness. */
    private record LightWork(CubePos pos, boolean topology, @Nullable DataLayer sky, @Nullable DataLayer block) {
    }

    private ClientCubeCache() {
    }

    /** Number of cubes the client knows. */
    public static int knownSectionCount() {
        return CUBES.size();
    }

    /** Number of cubes mirrored into vanilla chunk sections. */
    public static int mirroredSectionCount() {
        return mirrored;
    }

    /** Number of cubes waiting to be mirrored. */
    public static int pendingMirrorCount() {
        return PENDING_MIRROR.size();
    }

    /** Number of light updates waiting to be applied for rendering. */
    public static int pendingLightUpdateCount() {
        return pendingLight.size() - pendingTopology;
    }

    /** Number of topology relights queued. */
    public static int pendingTopologyRelightCount() {
        return pendingTopology;
    }

    /** Whether the cubes held are this level's: true once a cube of the level arrived. */
    static boolean holdsCubesOf(ClientLevel candidate) {
        return candidate == level;
    }

    /** The level a received payload belongs to: the open one; a new level starts an empty cache. */
    private static @Nullable ClientLevel bind() {
        ClientLevel open = Minecraft.getInstance().level;
        // A payload for a different level drops everything held for the previous one before its
        // cube is stored.
        if (open != level) {
            clear();
            level = open;
        }
        return open;
    }

    /** A cube with its blocks, block entities and light; mirrored at once when its column is live. */
    static void receiveCube(CubePos pos, byte[] sectionData, List<CubeBlockEntityData> blockEntities,
            byte @Nullable [] sky, byte @Nullable [] block) {
        ClientLevel open = bind();
        if (open == null) {
            return;
        }
        LevelChunkSection section;
        try {
            // On a decode failure any older copy of the cube stays as it is, and the cube is
            // requested again.
            section = StoredCube.decodeSection(sectionData, open.palettedContainerFactory(), biomes(open));
        } catch (RuntimeException e) {
            Mc3.LOGGER.warn("MC3-CLIENT cube {} could not be read, asking for it again: {}", pos, e.toString());
            resync(open, pos);
            return;
        }
        // The old copy leaves its column first, so its section is not left behind once the new
        // cube takes the position.
        Cube old = CUBES.remove(pos);
        if (old != null) {
            unmirror(old);
        }
        Cube cube = new Cube(pos, section);
        for (CubeBlockEntityData entity : blockEntities) {
            cube.blockEntities.put(CubePos.packLocal(entity.localX(), entity.localY(), entity.localZ()), entity);
        }
        cube.sky = layer(sky);
        cube.block = layer(block);
        CUBES.put(pos, cube);
        TeleportCatchupTrace.onApplied(pos);
        // Arrival answers any resync still pending for this cube.
        RESYNC.remove(pos);
        if (!mirror(open, cube)) {
            PENDING_MIRROR.add(pos);
        }
        // Light is queued even when the cube still waits for its column. The drain looks the cube
        // up by position.
        queueLight(new LightWork(pos, false, cube.sky, cube.block));
        if (voxy()) {
            VoxyCompat.onCubeApplied(open, pos, section, cube.sky, cube.block);
        }
        // Every new cube gets a topology relight, because its emptiness may differ from whatever
        // section stood there before.
        queueLight(new LightWork(pos, true, null, null));
    }

    /** New light layers for a known cube. */
    static void receiveLight(CubePos pos, byte @Nullable [] sky, byte @Nullable [] block) {
        Cube cube = known(pos);
        if (cube != null) {
            cube.sky = layer(sky);
            cube.block = layer(block);
            queueLight(new LightWork(pos, false, cube.sky, cube.block));
            if (voxy()) {
                VoxyCompat.onCubeLight(level, pos, cube.section, cube.sky, cube.block);
            }
        }
    }

    /** Block changes inside a known cube; a change of its emptiness queues a topology relight. */
    static void receiveBlockUpdates(CubeBlockUpdatesPayload payload) {
        Cube cube = known(payload.cubePos());
        if (cube == null) {
            return;
        }
        boolean wasEmpty = cube.section.hasOnlyAir();
        for (CubeBlockUpdatesPayload.BlockUpdate update : payload.updates()) {
            // The low nibble is x, the next is z, and the top is y. For example 0x573 gives x 3, z
            // 7, y 5.
            int local = update.packedLocal() & 0xFFF;
            cube.section.setBlockState(local & 15, local >> 8, local >> 4 & 15, Block.stateById(update.stateId()));
        }
        // A relight is needed only when the section turned empty or non-empty.
        if (wasEmpty != cube.section.hasOnlyAir()) {
            queueLight(new LightWork(cube.pos, true, null, null));
        }
        if (voxy()) {
            VoxyCompat.onCubeChanged(level, cube.pos, cube.section, cube.sky, cube.block,
                    wasEmpty && !cube.section.hasOnlyAir());
        }
    }

    /** A block entity's update or removal in a known cube; a mirrored cube's column changes at once. */
    static void receiveBlockEntity(CubeBlockEntityUpdatePayload payload) {
        Cube cube = known(payload.cubePos());
        if (cube == null) {
            return;
        }
        int local = payload.packedLocal() & 0xFFF;
        if (payload.isRemoval()) {
            cube.blockEntities.remove((short) local);
            if (cube.state == CubeLoadState.MIRRORED) {
                // A MIRRORED cube always has a column: mirror sets both together, and unmirror
                // clears both.
                cube.column.removeBlockEntity(blockPos(cube.pos, local));
            }
        } else {
            // The first byte packs x in the high nibble and z in the low one. Local 0x573 gives
            // 0x37 and y 5.
            CubeBlockEntityData entity = new CubeBlockEntityData((byte) ((local & 15) << 4 | local >> 4 & 15),
                    (byte) (local >> 8), payload.blockEntityType(), payload.tag());
            cube.blockEntities.put((short) local, entity);
            if (cube.state == CubeLoadState.MIRRORED) {
                setBlockEntity(level, cube, entity);
            }
        }
    }

    /** The cube, or null when the client lacks it; one it lacks inside its view is asked for again. */
    private static @Nullable Cube known(CubePos pos) {
        Minecraft client = Minecraft.getInstance();
        // Payloads that arrive after a level change are ignored rather than stored.
        if (level == null || client.level != level) {
            return null;
        }
        Cube cube = CUBES.get(pos);
        // Resync is asked only within the exact view, so cubes that were forgotten past the edge
        // are not fetched back.
        if (cube == null && client.player != null && inView(client, pos, 0)) {
            resync(level, pos);
        }
        return cube;
    }

    /** Each client tick: the repair pass (mirrors, forgetting, resync requests), then the light drain. */
    static void tick(Minecraft client) {
        if (level != null && client.level != level) {
            clear();
        }
        ClientLevel open = level;
        LocalPlayer player = client.player;
        if (open == null || player == null) {
            return;
        }
        long start = System.nanoTime();
        // A cube forgotten since it was queued (null) counts as done and leaves the set.
        PENDING_MIRROR.removeIf(pos -> mirror(open, CUBES.get(pos)));
        CubePos centre = CubePos.ofBlock(player.getBlockX(), player.getBlockY(), player.getBlockZ());
        // Moving into another cube resets the count. While the player stays in one cube, a pass
        // runs every 20 ticks.
        if (!centre.equals(lastCentre) || ++ticksSincePass >= FULL_PASS_TICKS) {
            lastCentre = centre;
            ticksSincePass = 0;
            fullPass(client, open);
        }
        // Runs after fullPass, so requests that left the view are already gone.
        requestResync();
        ClientPacketBacklog.noteRepair(System.nanoTime() - start);
        drainLight(open, player);
    }

    /** Forgets the cubes past the view and sends back to waiting the mirrors whose column was replaced. */
    private static void fullPass(Minecraft client, ClientLevel open) {
        int forgotten = 0;
        for (Iterator<Cube> it = CUBES.values().iterator(); it.hasNext(); ) {
            Cube cube = it.next();
            // Forgotten only past the view plus the margin, while resyncs use the exact view. A
            // border cube is therefore neither dropped nor refetched.
            if (!inView(client, cube.pos, FORGET_MARGIN)) {
                it.remove();
                forget(open, cube);
                forgotten++;
            } else if (cube.state == CubeLoadState.MIRRORED && cube.column
                    != open.getChunkSource().getChunk(cube.pos.x(), cube.pos.z(), ChunkStatus.FULL, false)) {
                unmirror(cube);
                PENDING_MIRROR.add(cube.pos);
            }
        }
        RESYNC.removeIf(pos -> !inView(client, pos, 0));
        if (forgotten > 0) {
            // Keeps only the light sections of cubes still known. This runs only when a pass
            // forgot something.
            ScalableLuxClientLightPrune.prune(open.getLightEngine(),
                    key -> CUBES.containsKey(new CubePos(SectionPos.x(key), SectionPos.y(key), SectionPos.z(key))));
        }
    }

    private static void forget(ClientLevel open, Cube cube) {
        if (voxy()) {
            VoxyCompat.onCubeForgot(open, cube.pos);
        }
        unmirror(cube);
        PENDING_MIRROR.remove(cube.pos);
        SectionPos section = SectionPos.of(cube.pos.x(), cube.pos.y(), cube.pos.z());
        // Null data removes the forgotten cube's light from the engine.
        open.getLightEngine().queueSectionData(LightLayer.SKY, section, null);
        open.getLightEngine().queueSectionData(LightLayer.BLOCK, section, null);
    }

    /** Mirrors the cube into its column when the column is live; true when it no longer waits. */
    private static boolean mirror(ClientLevel open, @Nullable Cube cube) {
        if (cube == null) {
            return true;
        }
        int index = cube.pos.y() - open.getMinSectionY();
        // A cube outside the column's section range is never mirrored and is not retried.
        if (index < 0 || index >= open.getSectionsCount()) {
            cube.state = CubeLoadState.OUTSIDE_COLUMN;
            return true;
        }
        LevelChunk column = open.getChunkSource().getChunk(cube.pos.x(), cube.pos.z(), ChunkStatus.FULL, false);
        // A column that has left its slot is never written into.
        if (column == null || !ClientColumnSlots.isLive(column)) {
            return false;
        }
        // The cube's own section object is placed, so later block updates to cube.section show in
        // the column without a copy.
        column.getSections()[index] = cube.section;
        cube.column = column;
        cube.state = CubeLoadState.MIRRORED;
        mirrored++;
        for (CubeBlockEntityData entity : cube.blockEntities.values()) {
            setBlockEntity(open, cube, entity);
        }
        return true;
    }

    /** Makes the block entity from its type and tag at its block and sets it in the mirrored cube's column,
     * as the client does with a column packet's block entities. */
    private static void setBlockEntity(ClientLevel open, Cube cube, CubeBlockEntityData entity) {
        // A copy, so adding the id never changes the stored tag, which is reused on every
        // re-mirror.
        CompoundTag tag = entity.data().copy();
        tag.putString("id", entity.type().toString());
        BlockEntity made = BlockEntity.loadStatic(
                blockPos(cube.pos, CubePos.packLocal(entity.localX(), entity.localY(), entity.localZ())),
                cube.section.getBlockState(entity.localX(), entity.localY(), entity.localZ()), tag, open.registryAccess());
        if (made != null) {
            cube.column.setBlockEntity(made);
        }
    }

    /** The block at a packed cube-local index. */
    private static BlockPos blockPos(CubePos pos, int local) {
        // Cube (2, -1, 0) with local 0x573 gives block (35, -11, 7).
        return new BlockPos(pos.x() * 16 + (local & 15), pos.y() * 16 + (local >> 8 & 15), pos.z() * 16 + (local >> 4 & 15));
    }

    /** Takes the cube's section and block entities out of its column again, leaving an empty section in its place. */
    private static void unmirror(Cube cube) {
        if (cube.state == CubeLoadState.MIRRORED && level != null) {
            LevelChunkSection[] sections = cube.column.getSections();
            int index = cube.pos.y() - level.getMinSectionY();
            // Only when the slot still holds this cube's section. A section that replaced it is
            // left alone, together with its block entities.
            if (sections[index] == cube.section) {
                sections[index] = new LevelChunkSection(level.palettedContainerFactory());
                for (short local : cube.blockEntities.keySet()) {
                    cube.column.removeBlockEntity(blockPos(cube.pos, local));
                }
            }
            // Lowered even when the slot had changed, since mirror counted this cube.
            mirrored--;
        }
        cube.column = null;
        cube.state = CubeLoadState.WAITING_FOR_COLUMN;
    }

    /** Asks for the cube again; what Voxy holds of it is stale until it comes, so it is erased there. */
    private static void resync(ClientLevel open, CubePos pos) {
        // Voxy is erased only on the first request, not again for a repeated one.
        if (RESYNC.add(pos) && voxy()) {
            VoxyCompat.removeStale(open, pos);
        }
    }

    /** Whether Voxy is installed: only then is {@link VoxyCompat}, which links Voxy's classes, reached. */
    private static boolean voxy() {
        return FabricLoader.getInstance().isModLoaded("voxy");
    }

    private static void requestResync() {
        if (RESYNC.isEmpty()) {
            return;
        }
        List<CubePos> cubes = new ArrayList<>();
        // At most MAX_CUBES are sent per tick, and the rest follow on later ticks. Each entry is
        // removed as it is taken, so it is never sent twice.
        for (Iterator<CubePos> it = RESYNC.iterator(); it.hasNext() && cubes.size() < CubeResyncRequestPayload.MAX_CUBES; ) {
            cubes.add(it.next());
            it.remove();
        }
        ClientPlayNetworking.send(new CubeResyncRequestPayload(cubes));
    }

    /** Applies the pending light of the nearest columns, keeping each column's updates together. */
    private static void drainLight(ClientLevel open, LocalPlayer player) {
        if (pendingLight.isEmpty()) {
            return;
        }
        long start = System.nanoTime();
        // Updates are grouped by column and the nearest columns come first. The budget is max(8,
        // backlog / 4), so 100 columns release 25 and 20 columns release 8.
        LightDrainPlan.Split<LightWork> split = LightDrainPlan.split(pendingLight,
                work -> new ChunkPos(work.pos.x(), work.pos.z()).pack(),
                work -> distanceSquared(work.pos, player),
                backlog -> Math.max(MIN_LIGHT_COLUMNS, backlog / 4));
        // The rest wait for later ticks.
        pendingLight = new ArrayList<>(split.later());
        LevelLightEngine engine = open.getLightEngine();
        for (LightWork work : split.now()) {
            if (work.topology) {
                // Lowered before the cube lookup, so the count stays in step even for work whose
                // cube was forgotten.
                pendingTopology--;
            }
            Cube cube = CUBES.get(work.pos);
            if (cube == null) {
                continue;
            }
            SectionPos section = SectionPos.of(work.pos.x(), work.pos.y(), work.pos.z());
            if (work.topology) {
                engine.updateSectionStatus(section, cube.section.hasOnlyAir());
            } else {
                engine.queueSectionData(LightLayer.SKY, section, work.sky);
                engine.queueSectionData(LightLayer.BLOCK, section, work.block);
                // Blocks and light are in place: the section is meshed now.
                TeleportCatchupTrace.onMeshed(work.pos.x(), work.pos.y(), work.pos.z(), !cube.section.hasOnlyAir());
            }
        }
        ClientPacketBacklog.noteLightDrain(System.nanoTime() - start);
    }

    private static void queueLight(LightWork work) {
        pendingLight.add(work);
        if (work.topology) {
            pendingTopology++;
        }
    }

    /** Whether the cube lies within the view box around the player, widened by {@code margin} cubes. */
    private static boolean inView(Minecraft client, CubePos pos, int margin) {
        CubePos centre = CubePos.ofBlock(client.player.getBlockX(), client.player.getBlockY(), client.player.getBlockZ());
        int horizontal = client.options.getEffectiveRenderDistance();
        int vertical = CubicClientState.effectiveVerticalViewDistance(level, horizontal);
        // A box with separate horizontal and vertical reach, not a sphere.
        return Math.abs(pos.x() - centre.x()) <= horizontal + margin && Math.abs(pos.z() - centre.z()) <= horizontal + margin
                && Math.abs(pos.y() - centre.y()) <= vertical + margin;
    }

    private static double distanceSquared(CubePos pos, LocalPlayer player) {
        // Measured from the cube's centre, 8 blocks in from its corner.
        double dx = pos.x() * 16 + 8 - player.getX();
        double dy = pos.y() * 16 + 8 - player.getY();
        double dz = pos.z() * 16 + 8 - player.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    private static @Nullable DataLayer layer(byte @Nullable [] bytes) {
        return bytes == null ? null : new DataLayer(bytes);
    }

    /** The level's biomes by id, as the section data names them. */
    static Function<Identifier, @Nullable Holder<Biome>> biomes(ClientLevel open) {
        Registry<Biome> registry = open.registryAccess().lookupOrThrow(Registries.BIOME);
        return id -> {
            Biome biome = registry.getValue(id);
            return biome == null ? null : registry.wrapAsHolder(biome);
        };
    }

    /** Drops every cube, as on leaving a level or the server. */
    static void clear() {
        CUBES.clear();
        PENDING_MIRROR.clear();
        RESYNC.clear();
        pendingLight = new ArrayList<>();
        pendingTopology = 0;
        mirrored = 0;
        level = null;
        lastCentre = null;
        ticksSincePass = 0;
    }
}
