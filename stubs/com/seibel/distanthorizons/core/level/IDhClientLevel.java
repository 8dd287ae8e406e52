// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.level.IDhClientLevel (only the members MC³ calls).
package com.seibel.distanthorizons.core.level;

import com.seibel.distanthorizons.core.render.RenderBufferHandler;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

public interface IDhClientLevel {
    /** Null while the level has no client side. */
    RenderBufferHandler getRenderBufferHandler();

    ILevelWrapper getLevelWrapper();
}
