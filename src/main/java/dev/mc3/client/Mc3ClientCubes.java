/*
 * Routes client networking events to the client cube cache. Each payload for a cube, for light,
 * for block updates or for a block entity is handed to ClientCubeCache as it arrives. The cache is
 * ticked at the end of every client tick and cleared on disconnect. Cubes and light each come in
 * two payload generations. The V2 forms carry light as CompactLightLayer and are turned into
 * legacy byte arrays, so both generations reach the same cache methods. With Voxy loaded, far-LOD
 * cubes skip the cache: they are decoded against the current client level and passed to
 * VoxyCompat.
 */
package dev.mc3.client;

import dev.mc3.compat.voxy.VoxyCompat;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.CubeBlockEntityUpdatePayload;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.net.payload.CubeLightPayload;
import dev.mc3.net.payload.CubeLightV2Payload;
import dev.mc3.net.payload.CubeWithLightPayload;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.VoxyIngestPayload;
import dev.mc3.server.storage.StoredCube;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.DataLayer;

import org.jspecify.annotations.Nullable;

/** Registers the client side of cubic networking and the client cube cache hooks. */
public final class Mc3ClientCubes {
    private Mc3ClientCubes() {}

    /**
     * Called from {@link Mc3Client#onInitializeClient()}: the receivers of the cube payloads (and,
     * with Voxy installed, of the far-LOD cubes for it, so the server sends those only then), the
     * cache's tick and its reset on leaving the server.
     */
    public static void init() {
        // toLegacyBytes turns the compact light layers into the byte-array form the older payload
        // below already carries, so one receiveCube method serves both.
        ClientPlayNetworking.registerGlobalReceiver(CubeWithLightV2Payload.TYPE, (payload, context) ->
                ClientCubeCache.receiveCube(payload.cubePos(), payload.sectionData(), payload.blockEntities(),
                        payload.skyLight().toLegacyBytes(), payload.blockLight().toLegacyBytes()));
        ClientPlayNetworking.registerGlobalReceiver(CubeWithLightPayload.TYPE, (payload, context) ->
                ClientCubeCache.receiveCube(payload.cubePos(), payload.sectionData(), payload.blockEntities(),
                        payload.skyLight(), payload.blockLight()));
        // Light-only updates follow the same pattern: V2 layers are converted and the legacy
        // payload's arrays are passed as they are.
        ClientPlayNetworking.registerGlobalReceiver(CubeLightV2Payload.TYPE, (payload, context) ->
                ClientCubeCache.receiveLight(payload.cubePos(), payload.skyLight().toLegacyBytes(),
                        payload.blockLight().toLegacyBytes()));
        ClientPlayNetworking.registerGlobalReceiver(CubeLightPayload.TYPE, (payload, context) ->
                ClientCubeCache.receiveLight(payload.cubePos(), payload.skyLight(), payload.blockLight()));
        ClientPlayNetworking.registerGlobalReceiver(CubeBlockUpdatesPayload.TYPE, (payload, context) ->
                ClientCubeCache.receiveBlockUpdates(payload));
        ClientPlayNetworking.registerGlobalReceiver(CubeBlockEntityUpdatePayload.TYPE, (payload, context) ->
                ClientCubeCache.receiveBlockEntity(payload));
        if (FabricLoader.getInstance().isModLoaded("voxy")) {
            // Without this registration no handler exists for VoxyIngestPayload, so ingestIntoVoxy
            // is reached only when Voxy is loaded.
            ClientPlayNetworking.registerGlobalReceiver(VoxyIngestPayload.TYPE, (payload, context) -> ingestIntoVoxy(payload));
        }
        ClientTickEvents.END_CLIENT_TICK.register(ClientCubeCache::tick);
        // Clearing on disconnect keeps cubes from one server out of the cache on the next
        // connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ClientCubeCache.clear());
    }

    /** Hands a far-LOD cube to Voxy with its light; reached only with Voxy installed. */
    private static void ingestIntoVoxy(VoxyIngestPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no client level, the payload is dropped, because decoding needs that level's
        // paletted container factory and the cache's biomes for it.
        if (level == null) {
            return;
        }
        VoxyCompat.onCubeApplied(level, payload.cubePos(),
                StoredCube.decodeSection(payload.sectionData(), level.palettedContainerFactory(), ClientCubeCache.biomes(level)),
                layer(payload.skyLight()), layer(payload.blockLight()));
    }

    /**
     * When toLegacyBytes returns null, null is passed to VoxyCompat in place of a DataLayer.
     */
    private static @Nullable DataLayer layer(CompactLightLayer light) {
        byte[] bytes = light.toLegacyBytes();
        return bytes == null ? null : new DataLayer(bytes);
    }
}
