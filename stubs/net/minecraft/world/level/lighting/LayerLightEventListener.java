// Stand-in for Minecraft 1.20.1's LayerLightEventListener: one light layer of an engine.
package net.minecraft.world.level.lighting;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

public interface LayerLightEventListener {
    /** getDataLayerData: null when the section holds no light. */
    DataLayer m_8079_(SectionPos section);
}
