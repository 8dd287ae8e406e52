// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam (only the members MC³ calls).
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

public class DhApiEventParam<T> {
    public final T value;

    public DhApiEventParam(T value) {
        this.value = value;
    }
}
