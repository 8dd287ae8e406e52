package dev.mc3;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * MC³'s settings, read from {@code <config dir>/mc3.json}; the file is written with the defaults when it is absent.
 */
public final class Mc3Config {
    public static final String FILE_NAME = "mc3.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Starts as the defaults, so get() before load() still returns a full config. A load publishes
     * a whole new object at once, so readers see the old settings or the new ones, never a mix.
     */
    private static volatile Mc3Config instance = new Mc3Config();

    /** How cubes are generated: {@code "per_cube"} builds each cube on its own and enables the far-LOD feed. */
    public String generationMode = "per_cube";
    /** Worldgen background workers; zero or less takes the default size. */
    public int worldgenBackgroundWorkers = 0;
    /** Column sections of cubic levels are windowed placeholders whose content the cubes hold. */
    public boolean windowedColumnSections = true;
    /** Column saves write the sections that cubes hold as stubs. */
    public boolean stubCoveredColumnSaves = true;

    /** The far-LOD feed for Voxy clients. */
    public boolean farLodEnabled = true;
    /** The Voxy view distance in chunks; zero or less turns the feed off. */
    public int voxyViewDistance = 16;
    /** The far-LOD ring radius in chunks; zero or less sizes it automatically. */
    public int farLodRadius = 0;
    /** Cubes generated below the surface of each far-LOD column (1 to 6). */
    public int farLodSurfaceDepthCubes = 2;
    /** Far-LOD cubes are decorated (features, structures) rather than terrain only. */
    public boolean farLodDecorate = false;
    /** Far-LOD payloads sent per tick at most. */
    public int farLodSendsPerTick = 16;
    /** Far-LOD generation workers; zero or less sizes the pool automatically. */
    public int farLodWorkers = 0;
    /** Far-LOD cubes get sky light from their whole cover band rather than the surface estimate. */
    public boolean farLodExactSky = false;

    /** The Distant Horizons integration (with a supported Distant Horizons installed). */
    public boolean dhLodEnabled = true;
    /** The lowest block Y of the Distant Horizons window, rounded down to a multiple of 16. */
    public int dhWindowMinY = -64;

    public static Mc3Config get() {
        return instance;
    }

    /** Reads the config file, or writes it with the defaults when it is absent. */
    public static void load() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
        // Gson builds the object through the no-argument constructor, so keys missing from the
        // file keep the defaults given above.
        Mc3Config loaded = new Mc3Config();
        try {
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    Mc3Config read = GSON.fromJson(reader, Mc3Config.class);
                    // Gson returns null for an empty file; the defaults are kept then.
                    if (read != null) {
                        loaded = read;
                    }
                }
            } else {
                // The config directory may not exist yet on a first start.
                Files.createDirectories(file.getParent());
                try (Writer writer = Files.newBufferedWriter(file)) {
                    GSON.toJson(loaded, writer);
                }
            }
        } catch (IOException | JsonParseException e) {
            // Nothing is kept from a failed read, so the defaults apply. A failure to write the
            // defaults also leaves them in use for this run.
            Mc3.LOGGER.warn("Could not read {}, using the defaults: {}", file, e.toString());
        }
        instance = loaded;
    }

    public String generationMode() {
        return generationMode;
    }
}
