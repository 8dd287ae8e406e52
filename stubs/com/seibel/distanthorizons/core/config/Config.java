// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.config.Config (only the members MC³ calls).
package com.seibel.distanthorizons.core.config;

import com.seibel.distanthorizons.core.config.types.ConfigEntry;

public class Config {
    public static class Client {
        public static final ConfigEntry<Boolean> quickEnableRendering = new ConfigEntry<>(true);

        public static class Advanced {
            public static class Graphics {
                public static class Quality {
                    /** LOD render distance radius, in chunks. */
                    public static final ConfigEntry<Integer> lodChunkRenderDistanceRadius = new ConfigEntry<>(128);
                }
            }
        }
    }
}
