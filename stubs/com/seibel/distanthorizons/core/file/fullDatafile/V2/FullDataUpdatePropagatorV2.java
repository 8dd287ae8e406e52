// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataUpdatePropagatorV2 (only the members MC³ calls).
package com.seibel.distanthorizons.core.file.fullDatafile.V2;

/** Propagates full data updates to parent sections (mixin target; no members are called). */
public class FullDataUpdatePropagatorV2 {
}
