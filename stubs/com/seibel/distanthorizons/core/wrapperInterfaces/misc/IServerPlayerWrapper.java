// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.wrapperInterfaces.misc.IServerPlayerWrapper (only the members MC³ calls).
package com.seibel.distanthorizons.core.wrapperInterfaces.misc;

public interface IServerPlayerWrapper {
}
