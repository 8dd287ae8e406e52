// Stand-in for Minecraft's net.minecraft.nbt.StringTag (only the members MC³ calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A string value. */
public record StringTag(String value) implements Tag {
    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeUTF(value);
    }

    @Override
    public StringTag copy() {
        return this;
    }
}
