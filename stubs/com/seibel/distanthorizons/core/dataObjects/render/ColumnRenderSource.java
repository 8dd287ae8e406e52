// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource (only the members MC³ calls).
package com.seibel.distanthorizons.core.dataObjects.render;

/** Render data of one LOD section (only named as a type by MC³). */
public class ColumnRenderSource {
}
