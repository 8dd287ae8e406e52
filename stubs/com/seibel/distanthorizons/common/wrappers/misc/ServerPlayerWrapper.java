// Stand-in for Distant Horizons' com.seibel.distanthorizons.common.wrappers.misc.ServerPlayerWrapper (only the members MC³ calls).
package com.seibel.distanthorizons.common.wrappers.misc;

import com.seibel.distanthorizons.core.wrapperInterfaces.misc.IServerPlayerWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Caches one wrapper per server player in a static map that nothing empties.
 */
public class ServerPlayerWrapper implements IServerPlayerWrapper {
    private static final Map<ServerPlayer, ServerPlayerWrapper> WRAPPERS = new ConcurrentHashMap<>();

    private final ServerPlayer player;

    private ServerPlayerWrapper(ServerPlayer player) {
        this.player = player;
    }

    public static ServerPlayerWrapper getWrapper(ServerPlayer player) {
        return WRAPPERS.computeIfAbsent(player, ServerPlayerWrapper::new);
    }

    public ServerPlayer getWrappedMcObject() {
        return this.player;
    }
}
