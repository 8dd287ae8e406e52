// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf (only the members MC³ calls).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/** A netty buffer with the game's encodings: VarInts, length-prefixed arrays and strings, ids, NBT. */
public class FriendlyByteBuf {
    private static final int MAX_VARINT_BYTES = 5;
    private static final int MAX_VARLONG_BYTES = 10;
    private static final int MAX_STRING_LENGTH = 32767;

    /**
     * Minecraft's FriendlyByteBuf extends ByteBuf itself. This stub instead wraps one and forwards
     * only the calls shown here.
     */
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public FriendlyByteBuf writeShort(int value) {
        source.writeShort(value);
        return this;
    }

    public int readUnsignedShort() {
        return source.readUnsignedShort();
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeByte(int value) {
        source.writeByte(value);
        return this;
    }

    public byte readByte() {
        return source.readByte();
    }

    /** The bytes as they are, with no length prefix. */
    public FriendlyByteBuf writeBytes(byte[] bytes) {
        source.writeBytes(bytes);
        return this;
    }

    /** Fills the array from the buffer. */
    public FriendlyByteBuf readBytes(byte[] bytes) {
        source.readBytes(bytes);
        return this;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    /** Seven bits per byte, low group first, high bit set while more follow. */
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        int count = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (b & 0x7F) << count++ * 7;
            if (count > MAX_VARINT_BYTES) {
                throw new DecoderException("VarInt too big");
            }
        } while ((b & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0L) {
            source.writeByte((int) (value & 0x7FL) | 0x80);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }

    public long readVarLong() {
        long value = 0L;
        int count = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (long) (b & 0x7F) << count++ * 7;
            if (count > MAX_VARLONG_BYTES) {
                throw new DecoderException("VarLong too big");
            }
        } while ((b & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray(int maxSize) {
        int size = readVarInt();
        if (size > maxSize) {
            throw new DecoderException("ByteArray with size " + size + " is bigger than allowed " + maxSize);
        }
        if (size < 0) {
            throw new DecoderException("ByteArray with negative size " + size);
        }
        byte[] bytes = new byte[size];
        source.readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeIdentifier(Identifier id) {
        writeUtf(id.toString());
        return this;
    }

    public Identifier readIdentifier() {
        return Identifier.parse(readUtf());
    }

    /** The tag with its type id, or a lone end id for null. */
    public FriendlyByteBuf writeNbt(@Nullable Tag tag) {
        try {
            ByteBufOutputStream output = new ByteBufOutputStream(source);
            if (tag == null) {
                output.writeByte(Tag.TAG_END);
            } else {
                NbtIo.writeAnyTag(tag, output);
            }
        } catch (IOException e) {
            throw new EncoderException("Failed to write NBT", e);
        }
        return this;
    }

    public @Nullable CompoundTag readNbt() {
        Tag tag;
        try {
            // Minecraft's readNbt caps the total bytes read with an NbtAccounter quota. This stub
            // has no size cap and only the nesting-depth limit inside NbtIo.
            tag = NbtIo.readAnyTag(new ByteBufInputStream(source));
        } catch (IOException e) {
            throw new DecoderException("Failed to read NBT", e);
        }
        if (tag != null && !(tag instanceof CompoundTag)) {
            throw new DecoderException("Not a compound tag: " + tag);
        }
        return (CompoundTag) tag;
    }

    /** UTF-8 bytes with a VarInt length prefix. */
    private void writeUtf(String value) {
        if (value.length() > MAX_STRING_LENGTH) {
            throw new EncoderException("String too big (was " + value.length() + " characters, max " + MAX_STRING_LENGTH + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
    }

    private String readUtf() {
        int maxBytes = MAX_STRING_LENGTH * 3;
        int size = readVarInt();
        if (size > maxBytes) {
            throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + size + " > " + maxBytes + ")");
        }
        if (size < 0) {
            throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        }
        if (size > source.readableBytes()) {
            throw new DecoderException("Not enough bytes in buffer, expected " + size + ", but got " + source.readableBytes());
        }
        String value = source.toString(source.readerIndex(), size, StandardCharsets.UTF_8);
        source.skipBytes(size);
        if (value.length() > MAX_STRING_LENGTH) {
            throw new DecoderException("The received string length is longer than maximum allowed (" + value.length() + " > " + MAX_STRING_LENGTH + ")");
        }
        return value;
    }
}
