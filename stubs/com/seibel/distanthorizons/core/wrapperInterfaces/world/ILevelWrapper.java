// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper (only the members MC³ calls).
package com.seibel.distanthorizons.core.wrapperInterfaces.world;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

public interface ILevelWrapper extends IDhApiLevelWrapper {
    /** Height of the level in blocks, counted from {@link #getMinHeight()}. */
    int getMaxHeight();

    default void onUnload() {
    }
}
