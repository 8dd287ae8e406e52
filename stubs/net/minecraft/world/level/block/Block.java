// Stand-in for Minecraft's net.minecraft.world.level.block.Block (only the members MC³ calls).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

/** A block type with the properties its states report, and its default state. */
public class Block {
    /** Every block state's numeric id, in the order the states were made (air first). */
    private static final Map<BlockState, Integer> STATE_IDS = new IdentityHashMap<>();
    /** The states by id. */
    private static final List<BlockState> STATES = new ArrayList<>();

    private final boolean air;
    private final int lightDampening;
    private final int lightEmission;
    private final BlockState defaultBlockState;

    public Block(boolean air, int lightDampening) {
        this(air, lightDampening, 0);
    }

    public Block(boolean air, int lightDampening, int lightEmission) {
        this.air = air;
        this.lightDampening = lightDampening;
        this.lightEmission = lightEmission;
        // Each block here has only its default state. Minecraft's blocks get one state per
        // combination of their properties.
        this.defaultBlockState = new BlockState(this);
        synchronized (STATE_IDS) {
            STATE_IDS.put(defaultBlockState, STATE_IDS.size());
            STATES.add(defaultBlockState);
        }
    }

    /** The state's numeric registry id, or -1 for a state that was never registered. */
    public static int getId(BlockState state) {
        synchronized (STATE_IDS) {
            return STATE_IDS.getOrDefault(state, -1);
        }
    }

    /** The state with this numeric id, or air's for an unknown id. */
    public static BlockState stateById(int id) {
        synchronized (STATE_IDS) {
            return id >= 0 && id < STATES.size() ? STATES.get(id) : STATES.getFirst();
        }
    }

    public BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public boolean isAir() {
        return air;
    }

    public int lightDampening() {
        return lightDampening;
    }

    public int lightEmission() {
        return lightEmission;
    }
}
