// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid (only the members MC³ calls).
package net.minecraft.world.level.material;

/** A fluid type (the type of fluid ticks). */
public class Fluid {
}
