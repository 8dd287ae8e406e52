// Stand-in for Distant Horizons' com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper (only the members MC³ calls).
package com.seibel.distanthorizons.common.wrappers.world;

import com.seibel.distanthorizons.core.level.IDhClientLevel;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;

/**
 * Wraps a client level with one cached wrapper per level, finds the integrated server's wrapper
 * for the same dimension in singleplayer, and only stores and returns the DH level it is given.
 */
public class ClientLevelWrapper implements IClientLevelWrapper {
    private static final Map<ClientLevel, ClientLevelWrapper> WRAPPERS = new ConcurrentHashMap<>();

    private final ClientLevel level;
    private volatile IDhClientLevel dhLevel;

    protected ClientLevelWrapper(ClientLevel level) {
        this.level = level;
    }

    /** The shared wrapper of a client level, or null for a null level. */
    public static IClientLevelWrapper getWrapper(ClientLevel level) {
        return level == null ? null : WRAPPERS.computeIfAbsent(level, ClientLevelWrapper::new);
    }

    @Override
    public ClientLevel getWrappedMcObject() {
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

    /** In singleplayer: the integrated server's level of the same dimension. */
    @Override
    public IServerLevelWrapper tryGetServerSideWrapper() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getSingleplayerServer() == null) {
            return null;
        }
        ServerLevel serverLevel = minecraft.getSingleplayerServer().getLevel(this.level.dimension());
        return serverLevel == null ? null : ServerLevelWrapper.getWrapper(serverLevel);
    }

    @Override
    public IDhClientLevel getDhLevel() {
        return this.dhLevel;
    }

    @Override
    public void setDhLevel(IDhClientLevel dhLevel) {
        this.dhLevel = dhLevel;
    }

    @Override
    public void onUnload() {
    }
}
