// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodBufferContainer (only the members MC³ calls).
package com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding;

/** GPU buffers of one render section; here only their count. */
public class LodBufferContainer {
    public volatile boolean buffersUploaded;
    private final int vboCount;

    public LodBufferContainer(int vboCount) {
        this.vboCount = vboCount;
    }

    public boolean hasNonNullVbos() {
        return this.vboCount > 0;
    }

    public int vboBufferCount() {
        return this.vboCount;
    }
}
