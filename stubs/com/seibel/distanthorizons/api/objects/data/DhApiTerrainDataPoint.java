// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint (only the members MC³ calls).
package com.seibel.distanthorizons.api.objects.data;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One run of equal blocks in a data column: Y from the level's min height, the top exclusive, with its
 * light, block state and biome.
 */
public class DhApiTerrainDataPoint {
    public final int blockLightLevel;
    public final int skyLightLevel;
    public final int bottomYBlockPos;
    public final int topYBlockPos;
    public final BlockState blockState;
    public final Holder<Biome> biome;

    public DhApiTerrainDataPoint(int blockLightLevel, int skyLightLevel, int bottomYBlockPos, int topYBlockPos,
            BlockState blockState, Holder<Biome> biome) {
        this.blockLightLevel = blockLightLevel;
        this.skyLightLevel = skyLightLevel;
        this.bottomYBlockPos = bottomYBlockPos;
        this.topYBlockPos = topYBlockPos;
        this.blockState = blockState;
        this.biome = biome;
    }
}
