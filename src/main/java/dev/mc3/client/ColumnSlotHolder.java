package dev.mc3.client;

import org.jetbrains.annotations.Nullable;

/**
 * Holds a column slot's {@link ColumnSlotProbe}; the probe may be absent.
 */
public interface ColumnSlotHolder {
    /**
     * Returns null when no probe is attached.
     */
    @Nullable ColumnSlotProbe mc3$slotProbe();
    void mc3$setSlotProbe(ColumnSlotProbe probe);
}
