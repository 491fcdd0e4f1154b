package com.example.pregen.terrain;

import com.google.common.base.Supplier;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/**
 * One memoising biome supplier a surface context moves from block to block, in place of a new
 * Suppliers.memoize per block.
 */
public final class ReusableBiomeSupplier implements Supplier<Holder<Biome>> {
    public static volatile boolean enabled =
            Boolean.parseBoolean(System.getProperty("fastpregen.reusableBiomeSupplier", "true"));

    private final Function<BlockPos, Holder<Biome>> getter;
    private final BlockPos.MutableBlockPos pos;
    private int x;
    private int y;
    private int z;
    private Holder<Biome> biome;

    public ReusableBiomeSupplier(Function<BlockPos, Holder<Biome>> getter, BlockPos.MutableBlockPos pos) {
        this.getter = getter;
        this.pos = pos;
    }

    /** Forgets the biome; the next get resolves it at x, y, z. */
    public void reset(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.biome = null;
    }

    @Override
    public Holder<Biome> get() {
        Holder<Biome> known = biome;
        if (known == null) {
            known = getter.apply(pos.m_122178_(x, y, z));
            biome = known;
        }
        return known;
    }
}
