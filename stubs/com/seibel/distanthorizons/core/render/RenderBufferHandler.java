// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.render.RenderBufferHandler (only the members MC³ calls).
package com.seibel.distanthorizons.core.render;

import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodBufferContainer;
import com.seibel.distanthorizons.core.render.QuadTree.LodQuadTree;
import com.seibel.distanthorizons.core.render.QuadTree.LodRenderSection;
import com.seibel.distanthorizons.core.util.objects.SortedArraySet;

import java.util.ArrayList;

/** Holds a level's quad tree and the list of uploaded buffers to draw this frame. */
public class RenderBufferHandler {
    public final LodQuadTree lodQuadTree;
    private final SortedArraySet<LodBufferContainer> columnRenderBuffers =
            new SortedArraySet<>((a, b) -> Integer.compare(a.vboBufferCount(), b.vboBufferCount()));

    public RenderBufferHandler(LodQuadTree lodQuadTree) {
        this.lodQuadTree = lodQuadTree;
    }

    /** Rebuilds the draw list from the enabled sections whose buffers are uploaded. */
    public void buildRenderList(RenderParams params) {
        ArrayList<LodRenderSection> sections = new ArrayList<>();
        this.lodQuadTree.populateListWithEnabledRenderSections(sections);
        this.columnRenderBuffers.clear();
        for (LodRenderSection section : sections) {
            LodBufferContainer container = section.renderBufferContainer;
            if (container != null && container.buffersUploaded && container.hasNonNullVbos()) {
                this.columnRenderBuffers.add(container);
            }
        }
    }

    public SortedArraySet<LodBufferContainer> getColumnRenderBuffers() {
        return this.columnRenderBuffers;
    }
}
