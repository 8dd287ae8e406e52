// Stand-in for Mixin's org.spongepowered.asm.mixin.extensibility.IMixinInfo (only the members MC³ uses).
package org.spongepowered.asm.mixin.extensibility;

/** Describes an applied mixin; MC³ only passes it along. */
public interface IMixinInfo {
}
