// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.config.types.ConfigEntry (only the members MC³ calls).
package com.seibel.distanthorizons.core.config.types;

public class ConfigEntry<T> {
    private volatile T value;

    public ConfigEntry(T defaultValue) {
        this.value = defaultValue;
    }

    public T get() {
        return this.value;
    }

    public void set(T value) {
        this.value = value;
    }
}
