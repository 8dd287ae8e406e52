// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.dataObjects.fullData.FullDataPointIdMap (only the members MC³ calls).
package com.seibel.distanthorizons.core.dataObjects.fullData;

import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;

import java.util.ArrayList;
import java.util.List;

/** Maps the ids stored in full data points to block states. */
public class FullDataPointIdMap {
    private final List<IBlockStateWrapper> blockStates = new ArrayList<>();

    public synchronized int addIfNotPresentAndGetId(IBlockStateWrapper blockState) {
        int id = this.blockStates.indexOf(blockState);
        if (id < 0) {
            id = this.blockStates.size();
            this.blockStates.add(blockState);
        }
        return id;
    }

    public synchronized IBlockStateWrapper getBlockStateWrapper(int id) {
        return this.blockStates.get(id);
    }
}
