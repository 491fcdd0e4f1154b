// Stand-in for Minecraft 1.20.1's UpgradeData: only what the mod calls.
package net.minecraft.world.level.chunk;

public class UpgradeData {
    /** EMPTY: nothing to upgrade. */
    public static final UpgradeData f_63320_ = new UpgradeData();

    private UpgradeData() {
    }
}
