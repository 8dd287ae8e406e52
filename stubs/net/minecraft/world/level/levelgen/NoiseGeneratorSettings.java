// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseGeneratorSettings (only the members MC³ calls).
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** The settings of a noise generator: its noise range and its sea level (stone and water are fixed here). */
public record NoiseGeneratorSettings(NoiseSettings noiseSettings, int seaLevel) {
    public static final Codec<NoiseGeneratorSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
            NoiseSettings.CODEC.fieldOf("noise").forGetter(NoiseGeneratorSettings::noiseSettings),
            Codec.INT.fieldOf("sea_level").forGetter(NoiseGeneratorSettings::seaLevel)).apply(i, NoiseGeneratorSettings::new));
}
