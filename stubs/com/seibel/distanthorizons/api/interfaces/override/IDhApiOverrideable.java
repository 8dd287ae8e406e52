// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.interfaces.override.IDhApiOverrideable (only the members MC³ calls).
package com.seibel.distanthorizons.api.interfaces.override;

public interface IDhApiOverrideable {
}
