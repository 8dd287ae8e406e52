// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2 (only the members MC³ calls).
package com.seibel.distanthorizons.core.dataObjects.fullData.sources;

import com.seibel.distanthorizons.core.dataObjects.fullData.FullDataPointIdMap;

/** Full LOD data of one section; here only its id mapping. */
public class FullDataSourceV2 {
    public final FullDataPointIdMap mapping;

    public FullDataSourceV2(FullDataPointIdMap mapping) {
        this.mapping = mapping;
    }
}
