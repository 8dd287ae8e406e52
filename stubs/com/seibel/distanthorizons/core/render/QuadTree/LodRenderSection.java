// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.render.QuadTree.LodRenderSection (only the members MC³ calls).
package com.seibel.distanthorizons.core.render.QuadTree;

import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodBufferContainer;

public class LodRenderSection {
    /** Null until buffers are built for this section. */
    public volatile LodBufferContainer renderBufferContainer;
}
