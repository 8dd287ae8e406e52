package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CompactLightLayer;

import java.util.List;

import net.minecraft.world.phys.AABB;

/** Sends cube payloads to one player. */
public final class CubeSender {

    /** Why the payload of {@code cube} is not yet delivered, for logs. */
    public String debugGateWait(CubePos cube, CubePos playerCube, AABB envelope) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Whether the payload of {@code cube} was sent to this player. */
    public boolean hasPayload(CubePos cube) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Queues the cubes the client asked to have resynchronized to be sent again. */
    public void requestResync(List<CubePos> cubes) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Estimated wire size of a Voxy ingest payload with these parts. */
    public static long voxyPayloadBytes(byte[] sectionData, CompactLightLayer skyLight, CompactLightLayer blockLight) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
