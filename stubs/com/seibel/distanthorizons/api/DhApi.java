// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.DhApi (only the members MC³ calls).
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.interfaces.override.IDhApiOverrideable;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.DhApiResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DhApi {
    public static final OverrideInjector overrides = new OverrideInjector();
    public static final WorldGenOverrides worldGenOverrides = new WorldGenOverrides();

    private DhApi() {
    }

    /** Binds override implementations by their interface. */
    public static final class OverrideInjector {
        private final Map<Class<?>, IDhApiOverrideable> bound = new ConcurrentHashMap<>();

        public <T extends IDhApiOverrideable> void bind(Class<T> type, T implementation) {
            this.bound.put(type, implementation);
        }

        public <T extends IDhApiOverrideable> T get(Class<T> type) {
            return type.cast(this.bound.get(type));
        }
    }

    /** Per-level world generator overrides; one generator per level. */
    public static final class WorldGenOverrides {
        private final Map<IDhApiLevelWrapper, IDhApiWorldGenerator> generators = new ConcurrentHashMap<>();

        public DhApiResult<Void> registerWorldGeneratorOverride(IDhApiLevelWrapper level, IDhApiWorldGenerator generator) {
            if (level == null || generator == null) {
                return DhApiResult.createFail("level and generator must not be null");
            }
            if (this.generators.putIfAbsent(level, generator) != null) {
                return DhApiResult.createFail("a world generator is already registered for this level");
            }
            return DhApiResult.createSuccess();
        }

        public IDhApiWorldGenerator get(IDhApiLevelWrapper level) {
            return this.generators.get(level);
        }
    }
}
