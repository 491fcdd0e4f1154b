// Stand-in for Minecraft 1.20.1's NoiseRouter: only what the mod calls.
package net.minecraft.world.level.levelgen;

public record NoiseRouter(DensityFunction finalDensity) {
    /** mapAll */
    public NoiseRouter m_224412_(DensityFunction.Visitor visitor) { return new NoiseRouter(finalDensity.m_207456_(visitor)); }
}
