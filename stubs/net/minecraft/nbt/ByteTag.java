// Stand-in for Minecraft's net.minecraft.nbt.ByteTag (only the members MC³ calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A byte value; booleans are stored as 0 or 1. */
public record ByteTag(byte value) implements Tag {
    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(value);
    }

    @Override
    public ByteTag copy() {
        return this;
    }
}
