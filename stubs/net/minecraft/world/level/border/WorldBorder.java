// Stand-in for Minecraft 1.20.1's WorldBorder: a square centre and side length.
package net.minecraft.world.level.border;

public class WorldBorder {
    private final double centerX;
    private final double centerZ;
    private final double size;

    public WorldBorder(double centerX, double centerZ, double size) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.size = size;
    }

    /** getCenterX */
    public double m_6347_() {
        return centerX;
    }

    /** getCenterZ */
    public double m_6345_() {
        return centerZ;
    }

    /** getSize */
    public double m_61959_() {
        return size;
    }
}
