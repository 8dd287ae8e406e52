// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper (only the members MC³ calls).
package com.seibel.distanthorizons.api.interfaces.world;

public interface IDhApiLevelWrapper {
    /**
     * Null unless a test overrides it; Distant Horizons' own wrappers return the Minecraft level
     * they wrap.
     */
    default Object getWrappedMcObject() {
        return null;
    }

    int getMinHeight();
}
