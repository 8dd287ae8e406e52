// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType (only the members MC³ calls).
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The fixed properties of a dimension: sky light and the vertical build range. */
public record DimensionType(boolean hasSkyLight, int minY, int height) {
    public static final Codec<DimensionType> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.fieldOf("has_skylight").forGetter(DimensionType::hasSkyLight),
            Codec.INT.fieldOf("min_y").forGetter(DimensionType::minY),
            Codec.INT.fieldOf("height").forGetter(DimensionType::height)).apply(i, DimensionType::new));

    /** A level's save folder: the world's own for the overworld, else {@code dimensions/<namespace>/<path>}. */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldFolder) {
        if (dimension.identifier().toString().equals("minecraft:overworld")) {
            return worldFolder;
        }
        return worldFolder.resolve("dimensions").resolve(dimension.identifier().getNamespace())
                .resolve(dimension.identifier().getPath());
    }
}
