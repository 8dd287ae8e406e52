// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataUpdaterV2 (only the members MC³ calls).
package com.seibel.distanthorizons.core.file.fullDatafile.V2;

/** Merges updates into stored full data (mixin target; no members are called). */
public class FullDataUpdaterV2 {
}
