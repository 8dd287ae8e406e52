// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.render.RenderParams (only the members MC³ calls).
package com.seibel.distanthorizons.core.render;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

/** Mutable per-frame render state handed through DH's render pass. */
public class RenderParams {
    public IClientLevelWrapper clientLevelWrapper;
    public RenderBufferHandler renderBufferHandler;
    /** World Y of the rendered level's Y 0. */
    public int worldYOffset;
}
