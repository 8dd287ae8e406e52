// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.wrapperInterfaces.render.renderPass.IDhTerrainRenderer (only the members MC³ calls).
package com.seibel.distanthorizons.core.wrapperInterfaces.render.renderPass;

import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodBufferContainer;
import com.seibel.distanthorizons.core.render.RenderParams;
import com.seibel.distanthorizons.core.util.objects.SortedArraySet;
import com.seibel.distanthorizons.core.wrapperInterfaces.minecraft.IProfilerWrapper;

public interface IDhTerrainRenderer {
    void render(RenderParams params, boolean opaquePass, SortedArraySet<LodBufferContainer> columns, IProfilerWrapper profiler);
}
