// Stand-in for Minecraft 1.20.1's NoiseChunk: only what the mod calls.
package net.minecraft.world.level.levelgen;

/** The terrain heights of one chunk's columns, and the block the fill is at. */
public class NoiseChunk implements DensityFunction.FunctionContext {
    private final int[] heights = new int[256];
    private int blockX, blockY, blockZ;

    NoiseChunk(RandomState random, NoiseSettings settings, int minBlockX, int minBlockZ) {
        for (int i = 0; i < 256; i++) {
            heights[i] = NoiseBasedChunkGenerator.height(random.seed, settings, minBlockX + (i & 15), minBlockZ + (i >> 4));
        }
    }

    /** Moves to a block and gives its column's height (the top solid y). */
    int at(int x, int y, int z) {
        blockX = x; blockY = y; blockZ = z;
        return heights[(z & 15) << 4 | (x & 15)];
    }

    public int m_207115_() { return blockX; }
    public int m_207114_() { return blockY; }
    public int m_207113_() { return blockZ; }

    /** Hands a filler's values on; the stand-in interpolates nothing. */
    public static class NoiseInterpolator {
        private final DensityFunction noiseFiller;

        NoiseInterpolator(DensityFunction noiseFiller) { this.noiseFiller = noiseFiller; }

        /** fillArray */
        public void m_207362_(double[] values, DensityFunction.ContextProvider provider) { noiseFiller.m_207362_(values, provider); }
    }
}
