package dev.mc3.compat.voxy.mixin;

import dev.mc3.compat.voxy.VoxyKeyPacking;
import me.cortex.voxy.client.VoxyClientInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Routes Voxy's section storage to a separate MC3 path, so data written with the
 * remapped key layout never mixes with stock Voxy storage.
 */
@Mixin(VoxyClientInstance.class)
public abstract class VoxyKeyStorageMixin {
    @ModifyArg(method = "createStorage(Lme/cortex/voxy/commonImpl/WorldIdentifier;)Lme/cortex/voxy/common/config/section/SectionStorage;",
            at = @At(value = "INVOKE", target = "Lme/cortex/voxy/common/config/ConfigBuildCtx;pushPath(Ljava/lang/String;)Lme/cortex/voxy/common/config/ConfigBuildCtx;"),
            index = 0)
    private String mc3$k12StoragePath(String path) {
        // Only the first-level storage folder is renamed; a path without "/storage/" passes
        // through unchanged and shares stock storage.
        return path.replace("/storage/", "/" + VoxyKeyPacking.STORAGE_DIR + "/");
    }
}
