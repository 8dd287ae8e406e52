// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.ColumnBox (only the members MC³ calls).
package com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding;

/** Builds the quads of one render column (mixin target; no members are called). */
public final class ColumnBox {
    private ColumnBox() {
    }
}
