package dev.mc3.compat.dh;

import com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

import net.minecraft.client.multiplayer.ClientLevel;

import org.jetbrains.annotations.Nullable;

/**
 * The {@link ClientLevel} wrapper counterpart of {@link Mc3SlabServerLevelWrapper}:
 * a {@link ClientLevelWrapper} that reports a per-slab, distinct identity and
 * the slab's vertical range.
 */
public final class Mc3SlabClientLevelWrapper extends ClientLevelWrapper {

    private final int slab;
    private final int minY;
    private final Mc3SlabServerLevelWrapper server;

    public Mc3SlabClientLevelWrapper(ClientLevel level, Mc3SlabServerLevelWrapper server) {
        super(level);
        // The slab number and min Y are copied from the server wrapper at construction, so both
        // wrappers report the same range.
        this.slab = server.slab();
        this.minY = server.getMinHeight();
        this.server = server;
    }

    /** Report the slab's bottom world Y (see {@link Mc3SlabServerLevelWrapper#getMinHeight()}). */
    @Override
    public int getMinHeight() {
        return this.minY;
    }

    /** The window height (matches {@link Mc3SlabServerLevelWrapper#getMaxHeight()}). */
    @Override
    public int getMaxHeight() {
        return DistantHorizonsCompat.WINDOW_HEIGHT;
    }

    /** Distinct per-slab identifier: the base identifier plus a slab suffix. */
    @Override
    public String getDhIdentifier() {
        // The suffix keeps each slab's client identity apart from the base level's and from every
        // other slab.
        return super.getDhIdentifier() + "#mc3slab" + this.slab;
    }

    /** Returns this slab's server wrapper. */
    @Override
    @Nullable
    public IServerLevelWrapper tryGetServerSideWrapper() {
        // Always returns the paired slab server wrapper rather than looking one up from the level.
        return this.server;
    }

    /** Drop the DH level reference when the slab client proxy unloads. */
    @Override
    public void onUnload() {
        // Only the DH level link is cleared; the paired server wrapper stays referenced.
        this.setDhLevel(null);
    }
}
