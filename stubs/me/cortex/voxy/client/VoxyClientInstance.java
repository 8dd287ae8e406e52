// Stand-in for Voxy's me.cortex.voxy.client.VoxyClientInstance (only the members MC³ names).
package me.cortex.voxy.client;

import me.cortex.voxy.common.config.ConfigBuildCtx;
import me.cortex.voxy.common.config.section.SectionStorage;
import me.cortex.voxy.commonImpl.WorldIdentifier;

public class VoxyClientInstance {
    private final String basePath;

    public VoxyClientInstance(String basePath) {
        this.basePath = basePath;
    }

    protected SectionStorage createStorage(WorldIdentifier identifier) {
        ConfigBuildCtx ctx = new ConfigBuildCtx().pushPath(this.basePath + "/storage/" + identifier.dimension());
        return new SectionStorage(ctx.path());
    }
}
