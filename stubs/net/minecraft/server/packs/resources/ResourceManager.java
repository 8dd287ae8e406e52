// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager (only the members MC³ calls).
package net.minecraft.server.packs.resources;

/** Access to the loaded resource and data packs (only passed around, as null, by MC³). */
public interface ResourceManager {
}
