// Stand-in for Minecraft 1.20.1's Fluids: the empty fluid and water.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only the empty fluid and water exist here, while Minecraft's Fluids also registers lava and the
 * flowing fluids.
 */
public final class Fluids {
    public static final Fluid EMPTY = register("empty");
    public static final Fluid WATER = register("water");

    private Fluids() {
    }

    private static Fluid register(String name) {
        return BuiltInRegistries.f_257020_.register(new ResourceLocation(name), new Fluid()).m_203334_();
    }
}
