// Stand-in for Minecraft's net.minecraft.world.ticks.TickPriority (only the members MC³ calls).
package net.minecraft.world.ticks;

/** Order of scheduled ticks due on the same game tick; lower values run first. */
public enum TickPriority {
    EXTREMELY_HIGH(-3),
    VERY_HIGH(-2),
    HIGH(-1),
    NORMAL(0),
    LOW(1),
    VERY_LOW(2),
    EXTREMELY_LOW(3);

    private final int value;

    TickPriority(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
