// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2 (only the members MC³ calls).
package com.seibel.distanthorizons.core.file.fullDatafile.V2;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

/** Provides a level's full data sources; MC³ reads its level wrapper through an accessor. */
public class FullDataSourceProviderV2 {
    private final ILevelWrapper levelWrapper;

    public FullDataSourceProviderV2(ILevelWrapper levelWrapper) {
        this.levelWrapper = levelWrapper;
    }
}
