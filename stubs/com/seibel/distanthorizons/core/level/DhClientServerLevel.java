// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.level.DhClientServerLevel (only the members MC³ calls).
package com.seibel.distanthorizons.core.level;

import com.seibel.distanthorizons.core.render.RenderBufferHandler;
import com.seibel.distanthorizons.core.wrapperInterfaces.misc.IServerPlayerWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** A DH level of an integrated server, with a client side once the client level is loaded. */
public class DhClientServerLevel implements IDhClientLevel {
    private final IServerLevelWrapper serverLevelWrapper;
    private final Set<IServerPlayerWrapper> players = new CopyOnWriteArraySet<>();
    /** Null until the client level is loaded. */
    public volatile ClientLevelModule clientside;

    public DhClientServerLevel(IServerLevelWrapper serverLevelWrapper) {
        this.serverLevelWrapper = serverLevelWrapper;
    }

    public IServerLevelWrapper getServerLevelWrapper() {
        return this.serverLevelWrapper;
    }

    @Override
    public ILevelWrapper getLevelWrapper() {
        return this.serverLevelWrapper;
    }

    @Override
    public RenderBufferHandler getRenderBufferHandler() {
        ClientLevelModule client = this.clientside;
        return client == null ? null : client.renderBufferHandler;
    }

    public void addPlayer(IServerPlayerWrapper player) {
        this.players.add(player);
    }
}
