// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.api.internal.SharedApi (only the members MC³ calls).
package com.seibel.distanthorizons.core.api.internal;

import com.seibel.distanthorizons.core.world.AbstractDhWorld;

public final class SharedApi {
    private static volatile AbstractDhWorld currentWorld;

    private SharedApi() {
    }

    /** The loaded DH world, or null when none is loaded. */
    public static AbstractDhWorld getAbstractDhWorld() {
        return currentWorld;
    }

    public static void setDhWorld(AbstractDhWorld world) {
        currentWorld = world;
    }
}
