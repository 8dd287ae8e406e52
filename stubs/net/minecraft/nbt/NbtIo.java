// Stand-in for Minecraft's net.minecraft.nbt.NbtIo (only the members MC³ calls).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/** Writes and reads a tag with its type id; a lone end id stands for no tag. */
public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        tag.write(output);
    }

    /** The tag, or null when the end id was written in its place. */
    public static @Nullable Tag readAnyTag(DataInput input) throws IOException {
        byte id = input.readByte();
        return id == Tag.TAG_END ? null : readPayload(id, input, 0);
    }

    private static Tag readPayload(byte id, DataInput input, int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        }
        return switch (id) {
            case Tag.TAG_BYTE -> new ByteTag(input.readByte());
            case Tag.TAG_INT -> new IntTag(input.readInt());
            case Tag.TAG_STRING -> new StringTag(input.readUTF());
            case Tag.TAG_INT_ARRAY -> {
                int length = input.readInt();
                if (length < 0) {
                    throw new IOException("Negative NBT int array length " + length);
                }
                int[] data = new int[length];
                for (int i = 0; i < length; i++) {
                    data[i] = input.readInt();
                }
                yield new IntArrayTag(data);
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                byte entryId;
                while ((entryId = input.readByte()) != Tag.TAG_END) {
                    String name = input.readUTF();
                    compound.put(name, readPayload(entryId, input, depth + 1));
                }
                yield compound;
            }
            // Only byte, int, string, int-array and compound payloads are read here. Minecraft's
            // NbtIo also reads lists, longs, shorts, floats, doubles and the other array types,
            // which this stub rejects as unknown.
            default -> throw new IOException("Unknown NBT tag type " + id);
        };
    }
}
