// Stand-in for Voxy's me.cortex.voxy.client.core.rendering.hierachical.HierarchicalOcclusionTraverser (only what MC³'s mixin names).
package me.cortex.voxy.client.core.rendering.hierachical;

public class HierarchicalOcclusionTraverser {
    // The constructor's top-level index capacity and its three buffer sizes, in bytes.
    private final int topLevelCapacity;
    private final long[] bufferBytes;

    public HierarchicalOcclusionTraverser() {
        this.topLevelCapacity = 200000;
        this.bufferBytes = new long[] {800000L, 800000L, 800000L};
    }
}
