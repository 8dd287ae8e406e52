package dev.mc3.compat.voxy.mixin;

import dev.mc3.compat.voxy.VoxyBiomeGaps;

import java.util.List;

import me.cortex.voxy.common.world.other.Mapper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Keeps Voxy's biome list whole when the stored ids skip numbers: the skipped ids hold a real biome
 * instead of null, and {@link VoxyBiomeGaps} keeps that filler from counting as a biome already stored
 * when its id is loaded later.
 */
@Mixin(Mapper.class)
public abstract class VoxyBiomeIdMixin {
    /** Stands in the list for an id no stored biome has (yet). */
    @Unique private static final String MC3_FILLER = "minecraft:plains";

    /**
     * Gap state is kept per Mapper instance, so each mapper tracks its own filler ids.
     */
    @Unique private final VoxyBiomeGaps mc3$gaps = new VoxyBiomeGaps();

    /**
     * Every append in loadBiomes goes through the gap tracker with the filler; the value Voxy
     * passed is not used.
     */
    @Redirect(method = "loadBiomes", at = @At(value = "INVOKE", target = "Ljava/util/List;add(Ljava/lang/Object;)Z"))
    private boolean mc3$pad(List<Object> biomes, Object padding) {
        return this.mc3$gaps.pad(biomes, MC3_FILLER);
    }

    /**
     * Placing a stored biome also goes through the tracker, so it can tell that id apart from
     * filler.
     */
    @Redirect(method = "loadBiomes",
            at = @At(value = "INVOKE", target = "Ljava/util/List;set(ILjava/lang/Object;)Ljava/lang/Object;"))
    private Object mc3$set(List<Object> biomes, int id, Object biome) {
        return this.mc3$gaps.set(biomes, id, biome);
    }
}
