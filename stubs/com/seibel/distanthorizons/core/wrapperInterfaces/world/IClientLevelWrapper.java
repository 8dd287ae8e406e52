// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper (only the members MC³ calls).
package com.seibel.distanthorizons.core.wrapperInterfaces.world;

import com.seibel.distanthorizons.core.level.IDhClientLevel;

public interface IClientLevelWrapper extends ILevelWrapper {
    /** The DH level loaded for this wrapper, or null while none is loaded. */
    default IDhClientLevel getDhLevel() {
        return null;
    }

    default void setDhLevel(IDhClientLevel dhLevel) {
    }

    /** The server level wrapper of the same dimension, or null when there is none (multiplayer). */
    default IServerLevelWrapper tryGetServerSideWrapper() {
        return null;
    }
}
