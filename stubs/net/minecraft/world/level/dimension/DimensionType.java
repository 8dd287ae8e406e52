// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType (only the members MC³ calls).
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** The fixed properties of a dimension: sky light and the vertical build range. */
public record DimensionType(boolean hasSkyLight, int minY, int height) {
    public static final Codec<DimensionType> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.fieldOf("has_skylight").forGetter(DimensionType::hasSkyLight),
            Codec.INT.fieldOf("min_y").forGetter(DimensionType::minY),
            Codec.INT.fieldOf("height").forGetter(DimensionType::height)).apply(i, DimensionType::new));
}
