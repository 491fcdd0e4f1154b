// Stand-in for Minecraft 1.20.1's DifficultyInstance: the difficulty at a place and time.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effective;

    public DifficultyInstance(Difficulty base, long dayTime, long inhabitedTime, float moonBrightness) {
        this.base = base;
        // A plain rise with the day count and the time spent in the chunk, scaled by the difficulty.
        float days = Math.min(1f, dayTime / 24000f / 21f);
        float chunk = Math.min(1f, inhabitedTime / 3600000f) * moonBrightness;
        this.effective = base == Difficulty.PEACEFUL ? 0f : base.ordinal() * (0.75f + 0.25f * days + 0.25f * chunk);
    }
}
