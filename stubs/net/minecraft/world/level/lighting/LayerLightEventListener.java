// Stand-in for Minecraft's net.minecraft.world.level.lighting.LayerLightEventListener (only the members MC³ calls).
package net.minecraft.world.level.lighting;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;
import org.jetbrains.annotations.Nullable;

/** One light layer (sky or block) of a level's light engine. */
public interface LayerLightEventListener {
    @Nullable DataLayer getDataLayerData(SectionPos pos);
}
