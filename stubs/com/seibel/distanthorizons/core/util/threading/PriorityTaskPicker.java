// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.util.threading.PriorityTaskPicker (only the members MC³ calls).
package com.seibel.distanthorizons.core.util.threading;

/** Picks DH worker tasks by priority (mixin target; only the nested Executor type is named). */
public class PriorityTaskPicker {
    public static class Executor {
    }
}
