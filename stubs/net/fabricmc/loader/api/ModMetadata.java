// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModMetadata: a mod's id and version.
package net.fabricmc.loader.api;

public final class ModMetadata {
    private final String id;
    private final Version version;

    ModMetadata(String id, Version version) {
        this.id = id;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public Version getVersion() {
        return version;
    }
}
