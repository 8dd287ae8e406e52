// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.wrapperInterfaces.minecraft.IProfilerWrapper (only the members MC³ calls).
package com.seibel.distanthorizons.core.wrapperInterfaces.minecraft;

public interface IProfilerWrapper {
}
