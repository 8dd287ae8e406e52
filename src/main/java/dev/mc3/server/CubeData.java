package dev.mc3.server;

import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.CubeBlockEntityData;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredCube;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;

/**
 * Builds the terrain payload for a cube: blocks, v2 light, and block
 * entities.
 */
public final class CubeData {
    private CubeData() {}

    /** Packages a stored cube for the wire. */
    public static CubeWithLightV2Payload build(StoredCube cube) {
        // Sized to the stored list so the copy never grows; an empty list yields an empty payload
        // list.
        List<CubeBlockEntityData> blockEntities = new ArrayList<>(cube.blockEntities().size());
        for (StoredBlockEntity blockEntity : cube.blockEntities()) {
            // Packs local X into the high nibble and Z into the low one, so each must be 0..15:
            // X=3, Z=9 gives 0x39. A value above 15 would spill into the other field or the sign
            // bit.
            byte packedXZ = (byte) ((blockEntity.localX() << 4) | blockEntity.localZ());
            blockEntities.add(new CubeBlockEntityData(packedXZ, (byte) blockEntity.localY(), blockEntity.type(), blockEntity.data()));
        }
        return new CubeWithLightV2Payload(
                cube.position(),
                cube.sectionPayload(),
                List.copyOf(blockEntities),
                storedLight(cube.skyLight()),
                storedLight(cube.blockLight()));
    }

    /**
     * A null array means the cube stored no light of that kind; it maps to an absent layer, not to
     * zero light.
     */
    private static CompactLightLayer storedLight(byte @Nullable [] data) {
        return data == null
                ? CompactLightLayer.absent()
                : CompactLightLayer.from(new DataLayer(data));
    }

    /**
     * Reads the engine's current section light straight from its layer listener, independent of
     * the stored bytes.
     */
    public static CompactLightLayer layerData(LevelLightEngine lightEngine, LightLayer layer, SectionPos pos) {
        return CompactLightLayer.from(lightEngine.getLayerListener(layer).getDataLayerData(pos));
    }

    /**
     * Decides which sky light a cube delivers. Without a full halo column the
     * stored bytes are kept. Otherwise the engine's light wins when present
     * (with open-below cells lifted from the stored light), else the derived
     * light when it is present, else the stored bytes.
     */
    public static CompactLightLayer deliverySkyLight(boolean haloColumnFull,
                                                     CompactLightLayer engineSky,
                                                     CompactLightLayer storedSky,
                                                     Supplier<CompactLightLayer> derivedSky) {
        if (!haloColumnFull) {
            DeliverySkyGauges.recordKeptStoredNoHalo();
            return storedSky;
        }

        // Engine light is only trusted with a full halo column, since without neighbours it may
        // not be settled.
        if (engineSky.kind() != CompactLightLayer.Kind.ABSENT) {
            DeliverySkyGauges.recordEngine();
            return liftOpenBelowSky(engineSky, storedSky);
        }

        // The derived light is computed only when the engine has none, so the supplier may be
        // costly.
        CompactLightLayer derived = derivedSky.get();
        if (derived.kind() == CompactLightLayer.Kind.ABSENT) {
            DeliverySkyGauges.recordKeptStoredAbsent();
            return storedSky; // nothing derivable
        }

        DeliverySkyGauges.recordDerived();
        return derived;
    }

    /**
     * Raises every engine voxel at 0 to 15 where the stored light holds 15 for
     * that voxel, keeping the engine's values everywhere else. Returns the
     * engine layer unchanged when no voxel is raised.
     */
    static CompactLightLayer liftOpenBelowSky(CompactLightLayer engineSky,
                                              CompactLightLayer storedSky) {
        // Each of these shortcuts means no voxel can qualify: a uniform engine layer above 0 has
        // no zero cells, and a uniform stored layer below 15 has no full cells.
        if (storedSky.kind() == CompactLightLayer.Kind.ABSENT
                || engineSky.kind() == CompactLightLayer.Kind.ABSENT
                || engineSky.kind() == CompactLightLayer.Kind.UNIFORM && engineSky.uniformValue() != 0
                || storedSky.kind() == CompactLightLayer.Kind.UNIFORM && storedSky.uniformValue() != 15) {
            return engineSky;
        }
        // Both arrays hold two 4-bit voxels per byte, even index in the low nibble and odd index
        // in the high one.
        byte[] engine = engineSky.toLegacyBytes();
        byte[] stored = storedSky.toLegacyBytes();
        boolean changed = false;
        for (int index = 0; index < engine.length; index++) {
            int evenVoxel = engine[index] & 0x0F;
            int oddVoxel = (engine[index] >> 4) & 0x0F;
            if (evenVoxel == 0 && (stored[index] & 0x0F) == 15) {
                evenVoxel = 15;
            }
            // The shift sign-extends, and the mask keeps only the four upper bits: 0xF0 gives 15.
            if (oddVoxel == 0 && ((stored[index] >> 4) & 0x0F) == 15) {
                oddVoxel = 15;
            }
            byte merged = (byte) (evenVoxel | (oddVoxel << 4));
            changed |= merged != engine[index];
            engine[index] = merged;
        }
        // Returning the original object when nothing changed lets a caller keep its compact form.
        return changed ? CompactLightLayer.packed(engine) : engineSky;
    }
}
