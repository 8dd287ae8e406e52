// Stand-in for Minecraft's net.minecraft.world.level.levelgen.DensityFunctions (only the members MC³ calls).
package net.minecraft.world.level.levelgen;

/** Built-in density function kinds. */
public final class DensityFunctions {
    private DensityFunctions() {
    }

    /** A function that marks a wrapped function for caching or interpolation. */
    public interface MarkerOrMarked extends DensityFunction {
        Marker.Type type();

        DensityFunction wrapped();
    }

    /** Marker kinds. */
    public static final class Marker {
        private Marker() {
        }

        public enum Type {
            Interpolated("interpolated"),
            FlatCache("flat_cache"),
            Cache2D("cache_2d"),
            CacheOnce("cache_once"),
            CacheAllInCell("cache_all_in_cell");

            private final String name;

            Type(String name) {
                this.name = name;
            }

            public String getSerializedName() {
                return name;
            }
        }
    }
}
