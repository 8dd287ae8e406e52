// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.world.AbstractDhWorld (only the members MC³ calls).
package com.seibel.distanthorizons.core.world;

public abstract class AbstractDhWorld {
}
