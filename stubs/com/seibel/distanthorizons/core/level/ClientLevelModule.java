// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.level.ClientLevelModule (only the members MC³ calls).
package com.seibel.distanthorizons.core.level;

import com.seibel.distanthorizons.core.render.QuadTree.LodQuadTree;
import com.seibel.distanthorizons.core.render.RenderBufferHandler;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

/** The client (rendering) side of a DH level. */
public class ClientLevelModule {
    public final IClientLevelWrapper clientLevelWrapper;
    public final RenderBufferHandler renderBufferHandler;

    public ClientLevelModule(IDhClientLevel level, IClientLevelWrapper clientLevelWrapper) {
        this.clientLevelWrapper = clientLevelWrapper;
        this.renderBufferHandler = new RenderBufferHandler(new LodQuadTree(level));
    }

    public void clientTick() {
        // Nothing to update without a renderer.
    }
}
