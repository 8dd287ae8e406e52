/*
 * Drives the cache with the player at block 8, 8, 8 on a level spanning Y 0 to 63. Received cubes
 * are kept by position and copied on a tick into the matching sections of loaded columns. A cube
 * whose column is absent is held as pending. Further tests cover block-entity and block updates,
 * dropping out-of-view cubes together with their light-map entries, the F3 line, the vertical view
 * distance and the light drain split. The cache is static, so each test clears it on entry and on
 * exit.
 */
package dev.mc3.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.mc3.api.cube.CubePos;
import dev.mc3.compat.scalablelux.ScalableLuxClientLightPrune;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.CubeBlockEntityData;
import dev.mc3.net.payload.CubeBlockEntityUpdatePayload;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.server.storage.StoredCube;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The client cube cache through its registered receivers and tick, on a level four cubes tall. */
class ClientCubeCacheTest {
    private final Minecraft mc = Minecraft.getInstance();

    /** A light engine with ScalableLux's light maps. */
    public static final class LuxEngine extends LevelLightEngine {
        /**
         * Keyed by packed section position; the test seeds one entry for each of two sections, and
         * pruning keeps only those of sections the cache still knows.
         */
        final Long2ObjectMap<Object> blockMap = new Long2ObjectOpenHashMap<>();
        final Long2ObjectMap<Object> skyMap = new Long2ObjectOpenHashMap<>();

        /**
         * The prune helper reaches the maps through methods with these names; a plain object
         * without them gives 0, as the prune test checks.
         */
        public Long2ObjectMap<Object> scalablelux$getBlockLightMap() {
            return blockMap;
        }

        public Long2ObjectMap<Object> scalablelux$getSkyLightMap() {
            return skyMap;
        }
    }

    @BeforeEach
    void open() {
        // Receivers are registered globally and outlive each test, so Mc3ClientCubes.init runs
        // only the first time; the cache itself is static and is emptied here.
        if (!ClientPlayNetworking.getGlobalReceivers().contains(CubeWithLightV2Payload.TYPE.id())) {
            Mc3ClientCubes.init();
        }
        ClientCubeCache.clear();
    }

    @AfterEach
    void leave() {
        // The Minecraft instance is shared by all tests, so the level and player are dropped to
        // keep the next test from seeing them.
        mc.level = null;
        mc.player = null;
        ClientCubeCache.clear();
    }

    private ClientLevel enter(LevelLightEngine engine) {
        // getLightEngine is overridden so each test chooses the engine: a plain one, or LuxEngine
        // with the ScalableLux maps.
        ClientLevel level = new ClientLevel(ResourceKey.create(ResourceKey.createRegistryKey(
                Identifier.fromNamespaceAndPath("minecraft", "dimension")), Identifier.fromNamespaceAndPath("mc3", "test")),
                new DimensionType(true, 0, 64), new RegistryAccess.ImmutableRegistryAccess(List.of())) {
            @Override
            public LevelLightEngine getLightEngine() {
                return engine;
            }
        };
        mc.level = level;
        mc.player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Tester"));
        mc.player.setPos(8, 8, 8);
        return level;
    }

    /** Loads a column as a level chunk packet does; its slot's probe is attached as the storage mixin does. */
    private static LevelChunk load(ClientLevel level, int x, int z) {
        return level.getChunkSource().replaceWithPacketData(x, z);
    }

    private void receiveCube(ClientLevel level, int x, int y, int z, boolean stone) {
        receiveCube(level, x, y, z, stone ? Blocks.STONE : null, List.of());
    }

    /**
     * Sends a cube through the v2 receiver. Its section is all air except at123 at local 1, 2, 3
     * when one is given. The payload carries full sky light in every nibble and no block light.
     */
    private void receiveCube(ClientLevel level, int x, int y, int z, @Nullable Block at123, List<CubeBlockEntityData> blockEntities) {
        LevelChunkSection section = new LevelChunkSection(level.palettedContainerFactory());
        if (at123 != null) {
            section.setBlockState(1, 2, 3, at123.defaultBlockState());
        }
        byte[] sky = new byte[DataLayer.SIZE];
        Arrays.fill(sky, (byte) 0xFF);
        ClientPlayNetworking.receive(new CubeWithLightV2Payload(CubePos.of(x, y, z), StoredCube.encodeSection(section),
                blockEntities, CompactLightLayer.from(new DataLayer(sky)), CompactLightLayer.absent()));
    }

    private void tick() {
        // Fires the end-of-client-tick event, which runs the cache's per-tick work: mirroring
        // pending cubes, draining light and dropping out-of-view cubes.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
    }

    @Test
    void cubesAreKeptAndMirroredIntoLiveColumnsWithTheirLight() {
        ClientLevel level = enter(new LevelLightEngine());
        LevelChunk column = load(level, 0, 0);
        receiveCube(level, 0, 0, 0, true);
        receiveCube(level, 0, 1, 0, false);
        receiveCube(level, 1, 0, 0, false);
        receiveCube(level, 0, -1, 0, false);
        tick();

        // The level counts as cubic once one of its cubes has arrived. Of the four cubes, 0,0,0
        // and 0,1,0 mirror into the loaded column 0,0. Cube 1,0,0 waits for column 1,0. Cube
        // 0,-1,0 lies below Y 0 and stays only in the cache.
        assertTrue(CubicClientState.isCubic(level));
        assertEquals(4, ClientCubeCache.knownSectionCount());
        assertEquals(2, ClientCubeCache.mirroredSectionCount());
        assertEquals(1, ClientCubeCache.pendingMirrorCount(), "its column is not loaded; the cube below the column never mirrors");
        assertSame(Blocks.STONE.defaultBlockState(), column.getSections()[0].getBlockState(1, 2, 3));
        // Sky is 15 because the payload's sky bytes were all 0xFF; no light or relight work stays
        // queued after the tick.
        assertEquals(15, level.getLightEngine().getLayerListener(LightLayer.SKY).getDataLayerData(SectionPos.of(0, 0, 0)).get(0, 0, 0));
        assertEquals(0, ClientCubeCache.pendingLightUpdateCount() + ClientCubeCache.pendingTopologyRelightCount());

        // Loading 0,0 again replaces the live column with a fresh one that lacks the cubes, and
        // loading 1,0 gives the waiting cube a column.
        LevelChunk other = load(level, 0, 0);
        load(level, 1, 0);
        for (int i = 0; i < 21; i++) {
            tick(); // the pass of the 20th tick finds the replaced column, the next tick mirrors into the new one
        }
        // Three are mirrored now: the two cubes of the new column 0,0 plus cube 1,0,0. The old
        // column object no longer holds the stone.
        assertEquals(3, ClientCubeCache.mirroredSectionCount(), "the replacing column gets the cubes again");
        assertEquals(0, ClientCubeCache.pendingMirrorCount());
        assertSame(Blocks.STONE.defaultBlockState(), other.getSections()[0].getBlockState(1, 2, 3));
        assertFalse(column.getSections()[0].getBlockState(1, 2, 3) == Blocks.STONE.defaultBlockState());
    }

    @Test
    void aCubesChestStandsInItsColumnOnceMirroredAndARemovalTakesItOut() {
        ClientLevel level = enter(new LevelLightEngine());
        CompoundTag items = new CompoundTag();
        items.putInt("Items", 3);
        // The chest's block entity travels with its cube; its two position bytes name local cell
        // 1, 2, 3, which in cube y 1 is block 1, 18, 3.
        receiveCube(level, 0, 1, 0, Blocks.CHEST, List.of(new CubeBlockEntityData((byte) (1 << 4 | 3), (byte) 2,
                BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(BlockEntityType.CHEST), items)));
        BlockPos chest = new BlockPos(1, 18, 3);
        LevelChunk column = load(level, 0, 0);
        // The column is loaded after the cube arrived, so the block entity appears only at the
        // next tick's mirror.
        assertNull(column.getBlockEntity(chest), "it waits with its cube for the column");
        tick();

        BlockEntity placed = column.getBlockEntity(chest);
        assertSame(BlockEntityType.CHEST, placed.getType());
        assertSame(Blocks.CHEST.defaultBlockState(), placed.getBlockState());
        assertEquals(items, placed.saveWithoutMetadata(level.registryAccess()));
        // A removal for the same cube and local cell takes the entity out at once, without waiting
        // for a tick.
        ClientPlayNetworking.receive(CubeBlockEntityUpdatePayload.removal(CubePos.of(0, 1, 0), CubePos.packLocal(1, 2, 3)));
        assertTrue(column.getBlockEntities().isEmpty());
    }

    @Test
    void aBlockUpdateIsAppliedAndAnEmptinessChangeQueuesATopologyRelight() {
        ClientLevel level = enter(new LevelLightEngine());
        LevelChunk column = load(level, 0, 0);
        receiveCube(level, 0, 0, 0, false);
        tick();
        // Stone placed into an all-air section changes whether that section is empty, which queues
        // one topology relight. The block shows in the column at once, and the relight is drained
        // by the next tick.
        ClientPlayNetworking.receive(new CubeBlockUpdatesPayload(CubePos.of(0, 0, 0), List.of(
                new CubeBlockUpdatesPayload.BlockUpdate(CubePos.packLocal(4, 5, 6), net.minecraft.world.level.block.Block.getId(Blocks.STONE.defaultBlockState())))));

        assertSame(Blocks.STONE.defaultBlockState(), column.getSections()[0].getBlockState(4, 5, 6));
        assertEquals(1, ClientCubeCache.pendingTopologyRelightCount());
        tick();
        assertEquals(0, ClientCubeCache.pendingTopologyRelightCount());
    }

    @Test
    void aCubeLeavingTheViewIsForgottenAndItsLightMapsPruned() {
        LuxEngine engine = new LuxEngine();
        ClientLevel level = enter(engine);
        receiveCube(level, 0, 0, 0, false);
        // Cube x 14 is beyond the 12 chunks of view plus one of margin around chunk 0, so the tick
        // drops it; cube x 0 stays.
        receiveCube(level, 14, 0, 0, false);
        for (long key : new long[] {SectionPos.asLong(0, 0, 0), SectionPos.asLong(14, 0, 0)}) {
            engine.blockMap.put(key, "block");
            engine.skyMap.put(key, "sky");
        }
        tick();

        assertEquals(1, ClientCubeCache.knownSectionCount(), "12 chunks of view and one of margin");
        // Each map goes from two entries to one: the forgotten section's key is pruned and section
        // 0,0,0's is kept.
        assertArrayEquals(new int[] {1, 1}, ScalableLuxClientLightPrune.mapSizes(engine));
        assertTrue(engine.skyMap.containsKey(SectionPos.asLong(0, 0, 0)));
        assertEquals(0, ScalableLuxClientLightPrune.prune(new Object(), key -> false), "an engine without the maps");
    }

    @Test
    void theF3LinesGoBeforeDebugChartsOnACubicLevelAndNowhereElse() {
        ClientLevel level = enter(new LevelLightEngine());
        // These are vanilla's F3 lines; appendLines must leave them untouched until a cube of this
        // level has arrived.
        List<String> vanilla = new DebugScreenOverlay(mc).getGameInformation();
        List<String> lines = new ArrayList<>(vanilla);
        Mc3DebugOverlay.appendLines(mc, lines);
        assertEquals(vanilla, lines, "no cube of this level arrived: not cubic");

        receiveCube(level, 0, 0, 0, false);
        Mc3DebugOverlay.appendLines(mc, lines);
        assertEquals(vanilla.size() + 1, lines.size());
        // The MC3 line is inserted just before the last vanilla line and begins with the
        // known-cube count, here 1.
        int charts = lines.indexOf(vanilla.getLast());
        assertTrue(lines.get(charts - 1).startsWith("[MC3] cubes 1/"), lines.get(charts - 1));
    }

    @Test
    void theVerticalViewReachesAsFarAsTheHorizontalWithinHalfTheColumn() {
        ClientLevel level = enter(new LevelLightEngine());
        // Half of this four-cube level is 2, so a horizontal view of 12 is cut to 2 while a view
        // of 1 stays 1.
        assertEquals(2, CubicClientState.effectiveVerticalViewDistance(level, 12));
        assertEquals(1, CubicClientState.effectiveVerticalViewDistance(level, 1));
        assertFalse(CubicClientState.isCubic(null));
    }

    @Test
    void lightDrainKeepsAColumnsUpdatesTogether() {
        record Update(long column, double distance) {
        }
        List<Update> updates = List.of(new Update(1, 1), new Update(2, 4), new Update(3, 50), new Update(1, 60));
        // With a limit of 2, columns 1 and 2 go now because their nearest updates are closest.
        // Column 1's far update at 60 goes with them even though column 3's is nearer, so no
        // column is split across drains.
        LightDrainPlan.Split<Update> split = LightDrainPlan.split(updates, Update::column, Update::distance, 2);
        assertEquals(List.of(updates.get(0), updates.get(1), updates.get(3)), split.now());
        assertEquals(List.of(updates.get(2)), split.later());
    }
}
