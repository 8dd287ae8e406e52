// Stand-in for Minecraft's net.minecraft.nbt.IntTag (only the members MC³ calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** An int value. */
public record IntTag(int value) implements Tag {
    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(value);
    }

    @Override
    public IntTag copy() {
        return this;
    }
}
