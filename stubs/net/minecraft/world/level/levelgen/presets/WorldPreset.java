// Stand-in for Minecraft's net.minecraft.world.level.levelgen.presets.WorldPreset (only the members MC³ calls).
package net.minecraft.world.level.levelgen.presets;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.dimension.LevelStem;

/** A world type offered at world creation: the dimensions it makes, by id. */
public record WorldPreset(Map<Identifier, LevelStem> dimensions) {
    public static final Codec<WorldPreset> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Identifier.CODEC, LevelStem.CODEC).fieldOf("dimensions").forGetter(WorldPreset::dimensions))
            .apply(i, WorldPreset::new));

    public Optional<LevelStem> overworld() {
        return Optional.ofNullable(dimensions.get(Identifier.fromNamespaceAndPath("minecraft", "overworld")));
    }
}
