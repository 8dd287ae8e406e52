// Stand-in for Minecraft's net.minecraft.nbt.Tag (only the members MC³ calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A value in the NBT tree. */
public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_STRING = 8;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;

    byte getId();

    /** Writes the payload (without the type id). */
    void write(DataOutput output) throws IOException;

    Tag copy();
}
