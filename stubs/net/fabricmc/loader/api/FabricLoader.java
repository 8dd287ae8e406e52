// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: the installed mods and the config folder.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private Path configDir = Path.of("config");

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public boolean isModLoaded(String id) {
        // Only added mods count; in Fabric, minecraft and java always do.
        return mods.containsKey(id);
    }

    public Path getConfigDir() {
        return configDir;
    }

    /** Host side: where the config folder is. */
    public void setConfigDir(Path configDir) {
        this.configDir = configDir;
    }

    /** Host side: counts a mod as installed at a version. */
    public void addMod(String id, String version) {
        mods.put(id, new ModContainer(new ModMetadata(id, new Version(version))));
    }

    /** Host side: forgets the installed mods. */
    public void clearMods() {
        mods.clear();
    }
}
