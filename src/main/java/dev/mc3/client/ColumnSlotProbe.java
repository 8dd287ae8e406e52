package dev.mc3.client;

/**
 * Liveness probe on a column slot: answers whether the slot still holds the given chunk column.
 */
public interface ColumnSlotProbe {
    /**
     * Answers whether the slot still holds the column at these chunk coordinates.
     */
    boolean mc3$slotHoldsColumn(int chunkX, int chunkZ);
}
