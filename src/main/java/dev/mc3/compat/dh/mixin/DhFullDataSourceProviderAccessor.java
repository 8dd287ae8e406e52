package dev.mc3.compat.dh.mixin;

import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the level wrapper of {@code FullDataSourceProviderV2} so the update mixins can tell
 * which world a merge belongs to.
 */
@Pseudo
@Mixin(FullDataSourceProviderV2.class)
public interface DhFullDataSourceProviderAccessor {
    /**
     * Reads the private levelWrapper field of the provider without using reflection.
     */
    @Accessor("levelWrapper") ILevelWrapper mc3$levelWrapper();
}
