// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.dependencyInjection.ModAccessorInjector (only the members MC³ calls).
package com.seibel.distanthorizons.core.dependencyInjection;

import com.seibel.distanthorizons.core.wrapperInterfaces.modAccessor.IModAccessor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Accessors of other installed mods, bound by interface. */
public class ModAccessorInjector {
    public static final ModAccessorInjector INSTANCE = new ModAccessorInjector();

    private final Map<Class<?>, IModAccessor> bound = new ConcurrentHashMap<>();

    public <T extends IModAccessor> void bind(Class<T> type, T accessor) {
        this.bound.put(type, accessor);
    }

    /** Null when the mod is not installed. */
    public <T extends IModAccessor> T get(Class<T> type) {
        return type.cast(this.bound.get(type));
    }
}
