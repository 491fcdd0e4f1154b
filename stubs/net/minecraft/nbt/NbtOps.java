// Stand-in for Minecraft 1.20.1's NbtOps: only what the mod calls.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.List;
import java.util.Map;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps f_128958_ = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag createString(String value) {
        return new ValueTag((byte) 8, value);
    }

    /**
     * The tag type follows the boxed type, with other Numbers truncated to int; the real NbtOps
     * always makes a double tag here.
     */
    @Override
    public Tag createNumeric(Number value) {
        if (value instanceof Byte) return new ValueTag((byte) 1, value);
        if (value instanceof Short) return new ValueTag((byte) 2, value);
        if (value instanceof Long) return new ValueTag((byte) 4, value);
        if (value instanceof Float) return new ValueTag((byte) 5, value);
        if (value instanceof Double) return new ValueTag((byte) 6, value);
        return new ValueTag((byte) 3, value.intValue());
    }

    @Override
    public Tag createLongList(long[] values) {
        return new LongArrayTag(values);
    }

    @Override
    public Tag createList(List<Tag> values) {
        // Always a ListTag; the real NbtOps packs byte, int or long elements into array tags.
        ListTag list = new ListTag();
        list.addAll(values);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> values) {
        CompoundTag tag = new CompoundTag();
        values.forEach(tag::m_128365_);
        return tag;
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof ValueTag v && v.value instanceof String s ? DataResult.success(s) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<long[]> getLongList(Tag input) {
        return input instanceof LongArrayTag t ? DataResult.success(t.getAsLongArray()) : DataResult.error(() -> "Not a long array: " + input);
    }

    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        return input instanceof ListTag l ? DataResult.success(List.copyOf(l)) : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Tag> get(Tag input, String key) {
        Tag value = input instanceof CompoundTag c ? c.get(key) : null;
        return value != null ? DataResult.success(value) : DataResult.error(() -> "No key " + key + " in " + input);
    }
}
