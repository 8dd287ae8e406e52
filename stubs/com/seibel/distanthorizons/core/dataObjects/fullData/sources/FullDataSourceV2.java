// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2 (only the members MC³ calls).
package com.seibel.distanthorizons.core.dataObjects.fullData.sources;

import com.seibel.distanthorizons.api.interfaces.data.IDhApiFullDataSource;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.common.wrappers.block.BlockStateWrapper;
import com.seibel.distanthorizons.core.dataObjects.fullData.FullDataPointIdMap;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.List;

/** Full LOD data of one section: per data column its points (see FullDataPointUtil), top first, and the id mapping. */
public class FullDataSourceV2 implements IDhApiFullDataSource {
    /** Data columns along each side of a section. */
    public static final int WIDTH = 64;

    public final FullDataPointIdMap mapping;
    private final LongArrayList[] columns = new LongArrayList[WIDTH * WIDTH];

    public FullDataSourceV2(FullDataPointIdMap mapping) {
        this.mapping = mapping;
    }

    @Override
    public int getWidthInDataColumns() {
        return WIDTH;
    }

    @Override
    public void setApiDataPointColumn(int relX, int relZ, List<DhApiTerrainDataPoint> column) {
        LongArrayList points = new LongArrayList(column.size());
        for (DhApiTerrainDataPoint point : column) {
            int id = this.mapping.addIfNotPresentAndGetId(new BlockStateWrapper(point.blockState));
            points.add(FullDataPointUtil.encode(id, point.topYBlockPos - point.bottomYBlockPos, point.bottomYBlockPos,
                    point.blockLightLevel, point.skyLightLevel));
        }
        this.columns[relX * WIDTH + relZ] = points;
    }

    /** The points of one data column, or null while it has none. */
    public LongArrayList get(int relX, int relZ) {
        return this.columns[relX * WIDTH + relZ];
    }
}
