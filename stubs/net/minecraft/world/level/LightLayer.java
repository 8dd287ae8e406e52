// Stand-in for Minecraft's net.minecraft.world.level.LightLayer (only the members MC³ calls).
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
