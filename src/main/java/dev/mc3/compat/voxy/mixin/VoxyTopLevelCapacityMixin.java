package dev.mc3.compat.voxy.mixin;

import dev.mc3.compat.voxy.VoxySectionYBounds;
import me.cortex.voxy.client.core.rendering.hierachical.HierarchicalOcclusionTraverser;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * A cubic top-level ring owns every occupied Y row, so the traverser's top-level
 * index capacity and its matching buffer sizes are doubled together.
 */
@Mixin(HierarchicalOcclusionTraverser.class)
public abstract class VoxyTopLevelCapacityMixin {

    /**
     * Exactly one 200000 literal must exist in the constructor, so a changed traverser fails at
     * load time rather than running half-patched.
     */
    @ModifyConstant(method = "<init>",
            constant = @Constant(intValue = VoxySectionYBounds.VOXY_TOP_LEVEL_NODE_CAPACITY),
            require = 1, expect = 1)
    private int mc3$idxMappingCapacity(int original) {
        return VoxySectionYBounds.TOP_LEVEL_NODE_CAPACITY;
    }

    /**
     * All three 800000-byte buffers are doubled together to match the doubled index capacity.
     */
    @ModifyConstant(method = "<init>",
            constant = @Constant(longValue = VoxySectionYBounds.VOXY_TOP_LEVEL_NODE_CAPACITY * VoxySectionYBounds.TOP_LEVEL_NODE_BYTES),
            require = 3, expect = 3)
    private long mc3$bufferBytes(long original) {
        return VoxySectionYBounds.TOP_LEVEL_NODE_CAPACITY * VoxySectionYBounds.TOP_LEVEL_NODE_BYTES;
    }
}
