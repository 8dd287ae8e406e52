// Stand-in for Voxy's me.cortex.voxy.client.core.rendering.RenderDistanceTracker (only the members MC³'s mixins name).
package me.cortex.voxy.client.core.rendering;

import java.util.function.LongConsumer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import me.cortex.voxy.common.world.WorldEngine;

/** Keeps the top-level cells (512-block columns) within a square ring around the camera loaded. */
public class RenderDistanceTracker {
    private final LongConsumer addTopLevelNode;
    private final LongConsumer removeTopLevelNode;
    private final int minSec;
    private final int maxSec;
    private final LongOpenHashSet cells = new LongOpenHashSet();
    private int renderDistance;

    public RenderDistanceTracker(int renderDistance, int minSec, int maxSec, LongConsumer addTopLevelNode, LongConsumer removeTopLevelNode) {
        this.renderDistance = renderDistance;
        this.minSec = minSec;
        this.maxSec = maxSec;
        this.addTopLevelNode = addTopLevelNode;
        this.removeTopLevelNode = removeTopLevelNode;
    }

    public void setRenderDistance(int renderDistance) {
        this.renderDistance = renderDistance;
    }

    /** Moves the ring to the camera's X/Z; returns whether any cell was added or removed. */
    public boolean setCenterAndProcess(double x, double z) {
        int cx = (int) Math.floor(x) >> 9;
        int cz = (int) Math.floor(z) >> 9;
        LongOpenHashSet wanted = new LongOpenHashSet();
        for (int dx = -this.renderDistance; dx <= this.renderDistance; dx++) {
            for (int dz = -this.renderDistance; dz <= this.renderDistance; dz++) {
                wanted.add(cellKey(cx + dx, cz + dz));
            }
        }
        boolean changed = false;
        for (long key : new LongOpenHashSet(this.cells)) {
            if (!wanted.contains(key)) {
                this.cells.remove(key);
                rem((int) (key >> 32), (int) key);
                changed = true;
            }
        }
        for (long key : wanted) {
            if (this.cells.add(key)) {
                add((int) (key >> 32), (int) key);
                changed = true;
            }
        }
        return changed;
    }

    private void add(int x, int z) {
        for (int y = this.minSec; y <= this.maxSec; y++) {
            this.addTopLevelNode.accept(WorldEngine.getWorldSectionId(4, x, y, z));
        }
    }

    private void rem(int x, int z) {
        for (int y = this.minSec; y <= this.maxSec; y++) {
            this.removeTopLevelNode.accept(WorldEngine.getWorldSectionId(4, x, y, z));
        }
    }

    private static long cellKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
