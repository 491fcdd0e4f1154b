// Stand-in for Minecraft 1.20.1's JigsawJunction: only what the mod calls.
package net.minecraft.world.level.levelgen.structure.pools;

public class JigsawJunction {
    private final int sourceX, sourceGroundY, sourceZ;

    public JigsawJunction(int sourceX, int sourceGroundY, int sourceZ) {
        this.sourceX = sourceX; this.sourceGroundY = sourceGroundY; this.sourceZ = sourceZ;
    }

    public int m_210252_() { return sourceX; }
    public int m_210257_() { return sourceGroundY; }
    public int m_210258_() { return sourceZ; }
}
