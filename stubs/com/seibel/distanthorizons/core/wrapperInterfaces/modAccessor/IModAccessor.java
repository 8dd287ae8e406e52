// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.wrapperInterfaces.modAccessor.IModAccessor (only the members MC³ calls).
package com.seibel.distanthorizons.core.wrapperInterfaces.modAccessor;

public interface IModAccessor {
}
