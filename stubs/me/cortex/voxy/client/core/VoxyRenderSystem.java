// Stand-in for Voxy's me.cortex.voxy.client.core.VoxyRenderSystem (only the members MC³'s mixins name).
package me.cortex.voxy.client.core;

import me.cortex.voxy.client.core.rendering.RenderDistanceTracker;
import me.cortex.voxy.client.core.rendering.Viewport;

public class VoxyRenderSystem {
    private final RenderDistanceTracker renderDistanceTracker;

    public VoxyRenderSystem(int renderDistance, int minSec, int maxSec) {
        this.renderDistanceTracker = new RenderDistanceTracker(renderDistance, minSec, maxSec, key -> {}, key -> {});
    }

    public void setRenderDistance(int renderDistance) {
        this.renderDistanceTracker.setRenderDistance(renderDistance);
    }

    public void renderOpaque(Viewport<?> viewport, int frameBufferId, int lodRadiusReduction) {
    }
}
