// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.interfaces.override.levelHandling.IDhApiSaveStructure (only the members MC³ calls).
package com.seibel.distanthorizons.api.interfaces.override.levelHandling;

import com.seibel.distanthorizons.api.interfaces.override.IDhApiOverrideable;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

import java.io.File;

public interface IDhApiSaveStructure extends IDhApiOverrideable {
    File overrideFilePath(File saveFolder, IDhApiLevelWrapper levelWrapper);
}
