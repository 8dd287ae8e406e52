// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper (only the members MC³ calls).
package com.seibel.distanthorizons.core.wrapperInterfaces.block;

public interface IBlockStateWrapper {
    boolean isAir();
}
