package dev.mc3.mixin.server;

import dev.mc3.server.CubeTracker;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The level's block-change hook, which the host offers no event for: a block or block entity of a
 * resident cube of a cubic server level is changed in its cube, and the change goes to the players
 * holding that cube ({@link CubeTracker}). Anywhere else the level goes on as it would.
 */
@Mixin(Level.class)
public abstract class LevelCubeChangesMixin {
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("HEAD"), cancellable = true)
    private void mc3$setCubeBlock(BlockPos pos, BlockState state, int flags, int recursionLeft,
                                  CallbackInfoReturnable<Boolean> cir) {
        // Null means the position is not handled here, and the host setBlock runs as usual.
        // Otherwise that value is returned and the host's write is skipped.
        Boolean changed = CubeTracker.onSetBlock((Level) (Object) this, pos, state);
        if (changed != null) {
            cir.setReturnValue(changed);
        }
    }

    @Inject(method = "setBlockEntity", at = @At("HEAD"), cancellable = true)
    private void mc3$setCubeBlockEntity(BlockEntity blockEntity, CallbackInfo ci) {
        // True means CubeTracker handled the block entity, so the host's own handling is
        // cancelled.
        if (CubeTracker.onSetBlockEntity((Level) (Object) this, blockEntity)) {
            ci.cancel();
        }
    }

    @Inject(method = "removeBlockEntity", at = @At("HEAD"), cancellable = true)
    private void mc3$removeCubeBlockEntity(BlockPos pos, CallbackInfo ci) {
        // True means CubeTracker handled the removal, so the host's own removal is cancelled.
        if (CubeTracker.onRemoveBlockEntity((Level) (Object) this, pos)) {
            ci.cancel();
        }
    }
}
