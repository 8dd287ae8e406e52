package dev.mc3.compat.dh;

import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Distant Horizons compatibility entry point.
 *
 * <p>The integration is installed only when DH is present at exactly
 * {@link #SUPPORTED_VERSION} and {@link Mc3Config#dhLodEnabled dhLodEnabled}
 * is on; any other version stays unloaded.
 */
public final class DistantHorizonsCompat {

    /** The Fabric id of the Distant Horizons mod. */
    public static final String MOD_ID = "distanthorizons";

    /** The DH version this integration supports. */
    public static final String SUPPORTED_VERSION = "3.3.3";

    /**
     * Runtime support gate: only the supported version arms the integration.
     * Pure, so the decision is unit-testable.
     */
    public static boolean shouldApply(boolean present, @Nullable String version) {
        // The match is exact on the friendly version string, so any other release, newer or older,
        // turns the integration off.
        return present && SUPPORTED_VERSION.equals(version);
    }

    /** The vertical LOD window height in blocks. */
    public static final int WINDOW_HEIGHT = 4080;

    private DistantHorizonsCompat() {}

    /**
     * Installs the DH bridge when the supported DH is installed and
     * {@link Mc3Config#dhLodEnabled dhLodEnabled} is on.
     */
    public static void init() {
        if (!isSupportedInstalled() || !Mc3Config.get().dhLodEnabled) {
            return;
        }
        try {
            // LinkageError is caught too, since DH classes may be missing or changed at link time.
            DhLodBridge.install();
        } catch (LinkageError | RuntimeException e) {
            // Never fail game boot over an optional LOD integration.
            LoggerFactory.getLogger("mc3").warn(
                    "Distant Horizons compatibility could not be installed: {}", e.toString());
        }
    }

    /**
     * The installed DH's version as reported by the Fabric loader, or
     * {@code null} when DH is absent.
     */
    @Nullable
    public static String installedVersion() {
        return FabricLoader.getInstance().getModContainer(MOD_ID)
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse(null);
    }

    /** {@code true} when DH is installed at {@link #SUPPORTED_VERSION}. */
    public static boolean isSupportedInstalled() {
        String version = installedVersion();
        return shouldApply(version != null, version);
    }

    /**
     * The vertical LOD window's lowest block Y, rounded down to a multiple of 16.
     * Read from {@link Mc3Config#dhWindowMinY}; {@code -Dmc3.dhWindowMinY}
     * overrides.
     */
    public static int windowMinY() {
        // The system property, when set to an integer, takes precedence over the config value.
        return windowMinY(Integer.getInteger("mc3.dhWindowMinY", Mc3Config.get().dhWindowMinY));
    }

    /** @see #windowMinY() */
    public static int windowMinY(int configuredMinY) {
        // floorDiv rounds negative values down too: -70 becomes -80, not -64.
        return Math.floorDiv(configuredMinY, 16) * 16;
    }

    /** The window's exclusive top Y. */
    public static int windowMaxY(int minY) {
        // The top is exclusive: a minY of -64 gives 4016.
        return minY + WINDOW_HEIGHT;
    }

    /**
     * Whether the level uses the vertical window: a cubic level while the toggle
     * is on. {@code level} may be null; treated as not windowed.
     */
    public static boolean windowed(@Nullable Level level) {
        // The toggle is read on each call, so turning it off makes every level report as not
        // windowed.
        return level != null && Mc3Config.get().dhLodEnabled && Cubic.isCubic(level);
    }

    /** Maps a world Y to DH's 0-based Y inside the window. */
    public static int toRelative(int worldY, int minY) {
        return worldY - minY;
    }

    /** {@code true} when a column's {@code [colMinY, colMaxY)} overlaps the window. */
    public static boolean overlapsWindow(int colMinY, int colMaxY, int minY) {
        // Half-open ranges: a column ending exactly at minY, or starting exactly at the top, does
        // not overlap.
        return colMaxY > minY && colMinY < windowMaxY(minY);
    }
}
