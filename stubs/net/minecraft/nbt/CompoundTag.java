// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag (only the members MC³ calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/** A map from names to tags. */
public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    /**
     * Entries keep insertion order here, so write and toString follow the order of puts; the
     * game's compound is backed by an unordered hash map.
     */
    public CompoundTag() {
        this(new LinkedHashMap<>());
    }

    private CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    public @Nullable Tag put(String key, Tag value) {
        return tags.put(key, value);
    }

    public @Nullable Tag get(String key) {
        return tags.get(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public void putBoolean(String key, boolean value) {
        tags.put(key, new ByteTag((byte) (value ? 1 : 0)));
    }

    /**
     * Only a ByteTag is read here; the game's compound also reads a boolean stored as another
     * numeric tag, such as an int.
     */
    public boolean getBooleanOr(String key, boolean fallback) {
        return tags.get(key) instanceof ByteTag b ? b.value() != 0 : fallback;
    }

    public void putInt(String key, int value) {
        tags.put(key, new IntTag(value));
    }

    /**
     * Only an IntTag is read here; the game's compound also reads an int stored as another numeric
     * tag, such as a byte or a long.
     */
    public int getIntOr(String key, int fallback) {
        return tags.get(key) instanceof IntTag i ? i.value() : fallback;
    }

    public void putIntArray(String key, int[] value) {
        tags.put(key, new IntArrayTag(value));
    }

    public Optional<int[]> getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag a ? Optional.of(a.getAsIntArray()) : Optional.empty();
    }

    public void putString(String key, String value) {
        tags.put(key, new StringTag(value));
    }

    public String getStringOr(String key, String fallback) {
        return tags.get(key) instanceof StringTag s ? s.value() : fallback;
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    /** Each entry as type id, name and payload, closed by an end marker. */
    @Override
    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            output.writeByte(entry.getValue().getId());
            output.writeUTF(entry.getKey());
            entry.getValue().write(output);
        }
        output.writeByte(TAG_END);
    }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((key, value) -> copy.put(key, value.copy()));
        return new CompoundTag(copy);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof CompoundTag other && tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
