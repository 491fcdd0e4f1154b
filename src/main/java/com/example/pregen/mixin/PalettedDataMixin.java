package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.BlockBits;
import com.example.pregen.terrain.PaletteGrowth;

import java.util.Arrays;

import net.minecraft.util.BitStorage;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.util.ZeroBitStorage;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.SingleValuePalette;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Exposes the data's storage and palette through BlockBits.Data and shortcuts copies from
 * single-value data.
 */
@Mixin(targets = "net.minecraft.world.level.chunk.PalettedContainer$Data")
public abstract class PalettedDataMixin<T> implements BlockBits.Data {
    @Shadow @Final
    private BitStorage f_188101_;  // storage

    @Shadow @Final
    private Palette<T> f_188102_; // palette

    // Exposes the raw storage and palette through BlockBits.Data.
    @Override
    public BitStorage pregen$storage() {
        return this.f_188101_;
    }

    @Override
    public Palette<?> pregen$palette() {
        return this.f_188102_;
    }

    // When the old data is a single value that has id 0 in the new palette, clear the new storage
    // in place instead of copying entry by entry.
    @Inject(method = "copyFrom", require = 0, at = @At("HEAD"), cancellable = true)
    private void pregen$copyOneValue(Palette<T> oldPalette, BitStorage oldStorage, CallbackInfo ci) {
        // Exact class matches exclude subclasses. Equal sizes mean every new entry corresponds to
        // exactly one old entry.
        if (PaletteGrowth.enabled
                && oldStorage.getClass() == ZeroBitStorage.class
                && oldPalette.getClass() == SingleValuePalette.class
                && this.f_188101_.getClass() == SimpleBitStorage.class
                && oldStorage.m_13521_() == this.f_188101_.m_13521_()
                && WorldgenCompat.paletteGrowthAllowed()) {
            // A zero fill encodes id 0 for every entry, so any other id must take the vanilla
            // copy.
            if (this.f_188102_.m_6796_(oldPalette.m_5795_(0)) != 0) return; // not id 0: vanilla copy
            // All-zero words read as id 0 at every bit width.
            Arrays.fill(this.f_188101_.m_13513_(), 0L);
            PaletteGrowth.CLEARED.increment();
            ci.cancel();
        }
    }
}
