// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.wrapperInterfaces.modAccessor.IIrisAccessor (only the members MC³ calls).
package com.seibel.distanthorizons.core.wrapperInterfaces.modAccessor;

public interface IIrisAccessor extends IModAccessor {
    boolean isShaderPackInUse();

    boolean isRenderingShadowPass();
}
