package dev.mc3.compat.dh;

import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * The {@link ServerLevel} wrapper counterpart of {@link Mc3SlabClientLevelWrapper}:
 * reports a per-slab identity and the slab's vertical range.
 */
public final class Mc3SlabServerLevelWrapper extends ServerLevelWrapper {

    private final int slab;
    private final int minY;
    @Nullable
    private volatile IClientLevelWrapper clientWrapper;

    public Mc3SlabServerLevelWrapper(ServerLevel level, int slab, int minY) {
        super(level);
        this.slab = slab;
        this.minY = minY;
    }

    /** The slab number this wrapper represents. */
    public int slab() {
        return this.slab;
    }

    @Nullable
    public IClientLevelWrapper clientWrapper() {
        return this.clientWrapper;
    }

    public void setClientWrapper(@Nullable IClientLevelWrapper clientWrapper) {
        this.clientWrapper = clientWrapper;
    }

    /** Report the slab's bottom world Y as the minimum. */
    @Override
    public int getMinHeight() {
        return this.minY;
    }

    /** The window height. */
    @Override
    public int getMaxHeight() {
        // Height is always the full window, whatever slab number this is.
        return DistantHorizonsCompat.WINDOW_HEIGHT;
    }

    /** Distinct per-slab identifier: the base identifier plus a slab suffix. */
    @Override
    public String getDhIdentifier() {
        // Must use the same suffix as the client wrapper, so the two sides of one slab get
        // matching identifiers.
        return super.getDhIdentifier() + "#mc3slab" + this.slab;
    }

    @Override
    public String getKeyedLevelDimensionName() {
        // This assumes the base name already carries "#mc3slab0"; without that marker the name is
        // returned unchanged, not given a slab suffix.
        return super.getKeyedLevelDimensionName().replace("#mc3slab0", "#mc3slab" + this.slab);
    }

    /** Nothing to release for a slab server wrapper. */
    public void onUnload() {}
}
