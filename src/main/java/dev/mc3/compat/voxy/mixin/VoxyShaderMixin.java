package dev.mc3.compat.voxy.mixin;

import dev.mc3.compat.voxy.VoxyKeyPacking;

import me.cortex.voxy.client.core.gl.shader.ShaderLoader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passes each shader source Voxy loads through {@link VoxyKeyPacking#patchShader}, so the GPU decodes
 * world-section keys in the same 12-bit-Y layout that {@link VoxyWorldEngineKeyMixin} packs them in.
 */
@Mixin(ShaderLoader.class)
public abstract class VoxyShaderMixin {
    /**
     * Runs on every parsed source, including those without the decoder. The value patchShader
     * returns replaces the host's return value.
     */
    @Inject(method = "parse(Ljava/lang/String;)Ljava/lang/String;", at = @At("RETURN"), cancellable = true)
    private static void mc3$patchDecoder(String id, CallbackInfoReturnable<String> cir) {
        cir.setReturnValue(VoxyKeyPacking.patchShader(cir.getReturnValue()));
    }
}
