/*
 * Registers a mod named voxy with the Fabric loader, then checks what cubes taken in by the client
 * receivers put on VoxelIngestService.INGESTED: position, section and both light layers. A cube is
 * ingested only once it has both sky and block light. Its Y must fit the stock key range unless
 * VoxyKeyPacking is active. A light-only payload for a cube the cache lacks ingests air once.
 */
package dev.mc3.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.mc3.api.cube.CubePos;
import dev.mc3.compat.voxy.VoxyKeyPacking;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.CubeLightV2Payload;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.server.storage.StoredCube;

import java.util.List;
import java.util.Queue;
import java.util.UUID;

import me.cortex.voxy.common.world.service.VoxelIngestService;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** With Voxy installed, the client cube cache hands Voxy the cubes its receivers take in. */
class VoxyClientCubesTest {
    /**
     * A static queue shared by all tests, so it is emptied before each one.
     */
    private static final Queue<VoxelIngestService.Ingest> VOXY = VoxelIngestService.INGESTED;
    /**
     * All bytes are zero, so every cell of this layer has light 0.
     */
    private static final CompactLightLayer DARK = CompactLightLayer.from(new DataLayer(new byte[DataLayer.SIZE]));
    private final Minecraft mc = Minecraft.getInstance();

    @BeforeEach
    void enter() {
        FabricLoader.getInstance().addMod("voxy", "0.2.19");
        if (!ClientPlayNetworking.getGlobalReceivers().contains(CubeWithLightV2Payload.TYPE.id())) {
            Mc3ClientCubes.init();
        }
        ClientCubeCache.clear();
        VOXY.clear();
        mc.level = new ClientLevel(ResourceKey.create(ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft",
                "dimension")), Identifier.fromNamespaceAndPath("mc3", "voxy")), new DimensionType(true, 0, 64),
                new RegistryAccess.ImmutableRegistryAccess(List.of()));
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Tester"));
    }

    @AfterEach
    void leave() {
        FabricLoader.getInstance().clearMods();
        // Key packing is static too; turning it off restores, for the next test, the stock range
        // that ends at cube 127.
        VoxyKeyPacking.setActive(false);
        mc.level = null;
        mc.player = null;
        ClientCubeCache.clear();
    }

    private void receive(int y, CompactLightLayer block) {
        LevelChunkSection section = new LevelChunkSection(mc.level.palettedContainerFactory());
        section.setBlockState(1, 2, 3, Blocks.STONE.defaultBlockState());
        byte[] sky = new byte[DataLayer.SIZE];
        // In DataLayer's nibble order, byte 2047 holds cells 4094 and 4095. 0xF0 sets the high
        // nibble, which is cell 4095 at local 15, 15, 15, to 15 and leaves every other cell dark.
        sky[2047] = (byte) 0xF0;
        ClientPlayNetworking.receive(new CubeWithLightV2Payload(CubePos.of(0, y, 0), StoredCube.encodeSection(section),
                List.of(), CompactLightLayer.packed(sky), block));
    }

    @Test
    void aReceivedCubeReachesVoxyWithItsLight() {
        receive(0, DARK);
        VoxelIngestService.Ingest cube = VOXY.remove();
        assertEquals(List.of(0, 0, 0), List.of(cube.x(), cube.y(), cube.z()));
        assertSame(Blocks.STONE.defaultBlockState(), cube.section().getBlockState(1, 2, 3));
        // Block light 0 comes from DARK, and sky 15 from the single lit nibble at 15, 15, 15.
        assertEquals(List.of(0, 15), List.of(cube.block().get(15, 15, 15), cube.sky().get(15, 15, 15)));

    }

    @Test
    void aCubeOutsideTheKeyRangeOrWithoutTheLightItNeedsIsNotIngested() {
        receive(128, DARK);
        // Y 128 is past the stock key range and y 1 lacks block light, so neither is queued. The
        // later light payload for cube 0,1,0 supplies both layers, and then that cube goes in.
        receive(1, CompactLightLayer.absent());
        assertTrue(VOXY.isEmpty(), "stock keys end at cube 127; sky and block light needed");

        ClientPlayNetworking.receive(new CubeLightV2Payload(CubePos.of(0, 1, 0), DARK, DARK));
        assertEquals(1, VOXY.remove().y());
        // With key packing active, the same cube at y 128 is accepted.
        VoxyKeyPacking.setActive(true);
        receive(128, DARK);
        assertEquals(128, VOXY.remove().y());
    }

    @Test
    void aStaleCubeIsOverwrittenWithAir() {
        receive(0, DARK);
        VOXY.clear();
        for (int i = 0; i < 2; i++) {
            // Cube 1,0,0 was never received, only its light, and that twice. The cache sends Voxy
            // an air section with null sky for it, only the first time.
            ClientPlayNetworking.receive(new CubeLightV2Payload(CubePos.of(1, 0, 0), DARK, DARK));
        }
        VoxelIngestService.Ingest stale = VOXY.remove();
        assertEquals(1, stale.x());
        assertTrue(stale.section().hasOnlyAir());
        assertNull(stale.sky());
        assertTrue(VOXY.isEmpty(), "once");
    }
}
