// Stand-in for Minecraft 1.20.1's DensityFunction: only what the mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.KeyDispatchDataCodec;

public interface DensityFunction {
    /** compute */
    double m_207386_(FunctionContext context);

    /** fillArray: one value per context the provider hands out. */
    default void m_207362_(double[] values, ContextProvider provider) { provider.m_207207_(values, this); }

    /** mapAll */
    default DensityFunction m_207456_(Visitor visitor) { return visitor.m_214017_(this); }

    /** minValue */
    double m_207402_();

    /** maxValue */
    double m_207401_();

    /** codec */
    KeyDispatchDataCodec<? extends DensityFunction> m_214023_();

    interface FunctionContext {
        int m_207115_(); // blockX
        int m_207114_(); // blockY
        int m_207113_(); // blockZ
    }

    interface ContextProvider {
        /** forIndex */
        FunctionContext m_207263_(int index);

        /** fillAllDirectly */
        void m_207207_(double[] values, DensityFunction function);
    }

    interface Visitor {
        /** apply */
        DensityFunction m_214017_(DensityFunction function);
    }
}
