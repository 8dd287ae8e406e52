// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities (only the members MC³ calls).
package net.minecraft.world.entity.player;

/** A player's abilities. */
public class Abilities {
    public boolean flying;
}
