// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper (only the members MC³ calls).
package com.seibel.distanthorizons.core.wrapperInterfaces.world;

public interface IServerLevelWrapper extends ILevelWrapper {
}
