// Stand-in for Minecraft 1.20.1's NoiseSettings: only what the mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;

/** minY and height of the generated range; the stand-in keeps vanilla's usual 4 x 8 cells. */
public record NoiseSettings(int f_158688_, int f_64508_) {
    /** getCellHeight */
    public int m_189212_() { return 8; }

    /** clampToHeightAccessor: the part of this range inside the accessor's build range. */
    public NoiseSettings m_224530_(LevelHeightAccessor level) {
        int min = Math.max(f_158688_, level.m_141937_());
        int max = Math.min(f_158688_ + f_64508_, level.m_141937_() + level.m_141928_());
        return new NoiseSettings(min, max - min);
    }
}
