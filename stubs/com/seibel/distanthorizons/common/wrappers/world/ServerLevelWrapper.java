// Stand-in for Distant Horizons' com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper (only the members MC³ calls).
package com.seibel.distanthorizons.common.wrappers.world;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

/**
 * Wraps a server level with one cached wrapper per level; both identifier getters return the
 * dimension's identifier string.
 */
public class ServerLevelWrapper implements IServerLevelWrapper {
    private static final Map<ServerLevel, ServerLevelWrapper> WRAPPERS = new ConcurrentHashMap<>();

    private final ServerLevel level;

    public ServerLevelWrapper(ServerLevel level) {
        this.level = level;
    }

    /** The shared wrapper of a server level. */
    public static ServerLevelWrapper getWrapper(ServerLevel level) {
        return WRAPPERS.computeIfAbsent(level, ServerLevelWrapper::new);
    }

    @Override
    public ServerLevel getWrappedMcObject() {
        return this.level;
    }

    @Override
    public int getMinHeight() {
        return this.level.getMinY();
    }

    @Override
    public int getMaxHeight() {
        return this.level.getHeight();
    }

    public String getDhIdentifier() {
        return this.level.dimension().identifier().toString();
    }

    public String getKeyedLevelDimensionName() {
        return this.level.dimension().identifier().toString();
    }
}
