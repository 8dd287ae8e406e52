package dev.mc3.compat.dh;

import com.seibel.distanthorizons.api.interfaces.override.levelHandling.IDhApiSaveStructure;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

import java.io.File;

/**
 * Routes each vertical slab's DH LOD data to its own save folder.
 */
final class DhSlabSaveStructure implements IDhApiSaveStructure {

    @Override
    public File overrideFilePath(File saveFolder, IDhApiLevelWrapper levelWrapper) {
        // Only mc3 slab wrappers with a named folder get a subfolder; every other
        // wrapper keeps the given save folder.
        if (levelWrapper instanceof Mc3SlabServerLevelWrapper slab) {
            // A null name leaves the slab on the shared save folder.
            String named = DhSlabMath.saveFolderName(slab.slab());
            if (named != null) {
                return new File(saveFolder, named);
            }
        }
        // Non-slab wrappers keep DH's default folder unchanged.
        return saveFolder;
    }
}
