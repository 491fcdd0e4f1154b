// Stand-in for Minecraft 1.20.1's DifficultyInstance: only what the mod calls.
package net.minecraft.world;

/** The mod only makes one (in a mixin) and hands it back; the stand-in reads nothing from it. */
public class DifficultyInstance {
    public DifficultyInstance(Difficulty base, long dayTime, long inhabitedTime, float moonBrightness) {
    }
}
