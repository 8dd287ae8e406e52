// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.interfaces.data.IDhApiFullDataSource (only the members MC³ calls).
package com.seibel.distanthorizons.api.interfaces.data;

import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;

import java.util.List;

/** The LOD data of one section as an API generator fills it: a square of data columns. */
public interface IDhApiFullDataSource {
    /** Data columns along each side; one column per block at the finest detail. */
    int getWidthInDataColumns();

    /** Sets one data column, its points ordered from the top down. */
    void setApiDataPointColumn(int relX, int relZ, List<DhApiTerrainDataPoint> column);
}
