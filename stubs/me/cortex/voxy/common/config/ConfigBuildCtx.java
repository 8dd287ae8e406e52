// Stand-in for Voxy's me.cortex.voxy.common.config.ConfigBuildCtx (only the members MC³ names).
package me.cortex.voxy.common.config;

public class ConfigBuildCtx {
    private final StringBuilder path = new StringBuilder();

    public ConfigBuildCtx pushPath(String part) {
        this.path.append(part);
        return this;
    }

    public String path() {
        return this.path.toString();
    }
}
