// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.dataObjects.transformers.FullDataToRenderDataTransformer (only the members MC³ calls).
package com.seibel.distanthorizons.core.dataObjects.transformers;

/** Turns full data into render data (mixin target; no members are called). */
public final class FullDataToRenderDataTransformer {
    private FullDataToRenderDataTransformer() {
    }
}
