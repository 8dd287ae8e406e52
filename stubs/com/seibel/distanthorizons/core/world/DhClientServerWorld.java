// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.world.DhClientServerWorld (only the members MC³ calls).
package com.seibel.distanthorizons.core.world;

import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelUnloadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.core.level.ClientLevelModule;
import com.seibel.distanthorizons.core.level.DhClientServerLevel;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Singleplayer DH world: one level per server level wrapper, with a client side once the client level loads. */
public class DhClientServerWorld extends AbstractDhWorld {
    private final Map<IServerLevelWrapper, DhClientServerLevel> levels = new ConcurrentHashMap<>();

    /** Loads the level of a server wrapper, or attaches a client wrapper to its server level's DH level. */
    public synchronized DhClientServerLevel getOrLoadLevel(ILevelWrapper wrapper) {
        if (wrapper instanceof IServerLevelWrapper server) {
            DhClientServerLevel existing = this.levels.get(server);
            if (existing != null) {
                return existing;
            }
            DhClientServerLevel level = new DhClientServerLevel(server);
            this.levels.put(server, level);
            fireLoad(server);
            return level;
        }
        if (wrapper instanceof IClientLevelWrapper client) {
            IServerLevelWrapper server = client.tryGetServerSideWrapper();
            DhClientServerLevel level = server == null ? null : this.levels.get(server);
            if (level == null) {
                return null;
            }
            if (level.clientside == null) {
                level.clientside = new ClientLevelModule(level, client);
                client.setDhLevel(level);
                fireLoad(client);
            }
            return level;
        }
        return null;
    }

    public synchronized void unloadLevel(ILevelWrapper wrapper) {
        if (wrapper instanceof IServerLevelWrapper server) {
            DhClientServerLevel level = this.levels.remove(server);
            if (level == null) {
                return;
            }
            level.awaitPendingSection(10_000L);
        } else if (wrapper instanceof IClientLevelWrapper client) {
            IServerLevelWrapper server = client.tryGetServerSideWrapper();
            DhClientServerLevel level = server == null ? null : this.levels.get(server);
            if (level == null || level.clientside == null) {
                return;
            }
            level.clientside = null;
        } else {
            return;
        }
        DhApiEventRegister.fire(DhApiLevelUnloadEvent.class,
                event -> event.onLevelUnload(new DhApiEventParam<>(new DhApiLevelUnloadEvent.EventParam(wrapper))));
        wrapper.onUnload();
    }

    /** Server tick of every loaded level. */
    public void serverTick() {
        this.levels.values().forEach(DhClientServerLevel::serverTick);
    }

    private static void fireLoad(ILevelWrapper wrapper) {
        DhApiEventRegister.fire(DhApiLevelLoadEvent.class,
                event -> event.onLevelLoad(new DhApiEventParam<>(new DhApiLevelLoadEvent.EventParam(wrapper))));
    }
}
