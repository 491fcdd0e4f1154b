// Stand-in for Minecraft 1.20.1's PalettedContainer: only what the mod calls.
package net.minecraft.world.level.chunk;

import com.example.pregen.terrain.BlockBits;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.IdMap;
import net.minecraft.util.BitStorage;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.util.ZeroBitStorage;

/** A 16³ (or 4³) grid of values: a palette and packed palette ids. */
public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final IdMap<T> registry;
    private final Strategy strategy;
    private volatile Data<T> data;

    public PalettedContainer(IdMap<T> registry, T value, Strategy strategy) {
        this(registry, strategy, new Data<>(new SingleValuePalette<>(value), new ZeroBitStorage(strategy.size())));
    }

    private PalettedContainer(IdMap<T> registry, Strategy strategy, Data<T> data) {
        this.registry = registry;
        this.strategy = strategy;
        this.data = data;
    }

    @Override
    public T m_63087_(int x, int y, int z) {
        return get(strategy.index(x, y, z));
    }

    private T get(int index) {
        Data<T> d = data;
        return d.palette.m_5795_(d.storage.get(index));
    }

    /** getAndSetUnchecked: sets the value and returns the previous one. */
    public T m_63127_(int x, int y, int z, T value) {
        return set(strategy.index(x, y, z), value);
    }

    private T set(int index, T value) {
        int id = data.palette.m_6796_(value);
        // Here the container grows itself; Minecraft's palettes call the container's resize
        // handler instead of returning -1.
        if (id < 0) {
            grow();
            id = data.palette.m_6796_(value);
        }
        T old = data.palette.m_5795_(data.storage.get(index));
        data.storage.set(index, id);
        return old;
    }

    /** Moves the values into a palette with room for one more. */
    private void grow() {
        Data<T> old = data;
        int bits = strategy.diskBits(old.palette.m_62680_() + 1);
        // Block states keep a scanned linear palette up to 8 bits here; Minecraft switches to a
        // hash-map palette above 4 bits.
        Palette<T> palette = bits <= strategy.maxLinearBits ? new LinearPalette<>(bits) : new GlobalPalette<>(registry);
        if (palette instanceof GlobalPalette) bits = Mth.ceillog2(registry.size());
        Data<T> grown = new Data<>(palette, new SimpleBitStorage(bits, strategy.size()));
        for (int i = 0; i < strategy.size(); i++) {
            grown.storage.set(i, palette.m_6796_(old.palette.m_5795_(old.storage.get(i))));
        }
        data = grown;
    }

    /** maybeHas: whether any palette value matches (it may no longer be in use). */
    public boolean m_63109_(Predicate<T> predicate) {
        return data.palette.maybeHas(predicate);
    }

    /** copy: a deep copy. */
    public PalettedContainer<T> m_199931_() {
        return new PalettedContainer<>(registry, strategy, new Data<>(data.palette.copy(), data.storage.copy()));
    }

    /** codecRW: {palette: [values], data: packed ids} with a palette of the values in use. */
    public static <T> Codec<PalettedContainer<T>> m_238371_(IdMap<T> registry, Codec<T> codec, Strategy strategy, T defaultValue) {
        return new Codec<>() {
            @Override
            public <O> DataResult<O> encodeStart(DynamicOps<O> ops, PalettedContainer<T> container) {
                Map<T, Integer> ids = new LinkedHashMap<>();
                int[] packed = new int[strategy.size()];
                for (int i = 0; i < packed.length; i++) {
                    packed[i] = ids.computeIfAbsent(container.get(i), k -> ids.size());
                }
                List<O> palette = new ArrayList<>();
                for (T value : ids.keySet()) {
                    DataResult<O> encoded = codec.encodeStart(ops, value);
                    if (encoded.result().isEmpty()) return encoded;
                    palette.add(encoded.result().get());
                }
                Map<String, O> map = new LinkedHashMap<>();
                map.put("palette", ops.createList(palette));
                if (ids.size() > 1) {
                    SimpleBitStorage storage = new SimpleBitStorage(strategy.diskBits(ids.size()), packed.length);
                    for (int i = 0; i < packed.length; i++) storage.set(i, packed[i]);
                    map.put("data", ops.createLongList(storage.m_13513_()));
                }
                return DataResult.success(ops.createMap(map));
            }

            @Override
            public <O> DataResult<PalettedContainer<T>> parse(DynamicOps<O> ops, O input) {
                DataResult<List<O>> paletteTags = ops.get(input, "palette").flatMap(ops::getList);
                if (paletteTags.result().isEmpty()) return DataResult.error(() -> "No palette in " + input);
                List<T> values = new ArrayList<>();
                for (O tag : paletteTags.result().get()) {
                    DataResult<T> value = codec.parse(ops, tag);
                    if (value.result().isEmpty()) return DataResult.error(() -> "Bad palette entry " + tag);
                    values.add(value.result().get());
                }
                if (values.isEmpty()) return DataResult.error(() -> "Empty palette");
                PalettedContainer<T> container = new PalettedContainer<>(registry, values.get(0), strategy);
                if (values.size() == 1) return DataResult.success(container);
                long[] raw = ops.get(input, "data").flatMap(ops::getLongList).result().orElse(null);
                try {
                    SimpleBitStorage storage = new SimpleBitStorage(strategy.diskBits(values.size()), strategy.size(), raw);
                    for (int i = 0; i < strategy.size(); i++) container.set(i, values.get(storage.get(i)));
                } catch (RuntimeException e) {
                    return DataResult.error(() -> "Bad packed data: " + e.getMessage());
                }
                return DataResult.success(container);
            }
        };
    }

    /** The palette and the packed ids (exposed to the mod's raw block writes, as its mixin would). */
    record Data<T>(Palette<T> palette, BitStorage storage) implements BlockBits.Data {
        @Override
        public BitStorage pregen$storage() {
            return storage;
        }

        @Override
        public Palette<?> pregen$palette() {
            return palette;
        }
    }

    /** The grid size and how many bits ids take. */
    public static final class Strategy {
        /** SECTION_STATES: 16³ block states, at least 4 bits, global past 8. */
        public static final Strategy f_188137_ = new Strategy(4, 4, 8);
        /** SECTION_BIOMES: 4³ biomes, global past 3 bits. */
        public static final Strategy SECTION_BIOMES = new Strategy(2, 1, 3);

        private final int sizeBits;
        private final int minBits;
        private final int maxLinearBits;

        private Strategy(int sizeBits, int minBits, int maxLinearBits) {
            this.sizeBits = sizeBits;
            this.minBits = minBits;
            this.maxLinearBits = maxLinearBits;
        }

        int size() {
            return 1 << (sizeBits * 3);
        }

        int index(int x, int y, int z) {
            return (y << sizeBits | z) << sizeBits | x;
        }

        /** Bits for count values (on disk; in memory too up to maxLinearBits). */
        int diskBits(int count) {
            return Math.max(minBits, Mth.ceillog2(count));
        }
    }
}
