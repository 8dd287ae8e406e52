// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator (only the members MC³ calls).
package com.seibel.distanthorizons.api.interfaces.override.worldGenerator;

import com.seibel.distanthorizons.api.interfaces.override.IDhApiOverrideable;

public interface IDhApiWorldGenerator extends IDhApiOverrideable {
}
