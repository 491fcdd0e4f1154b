// Stand-in for Minecraft 1.20.1's StructureTemplateManager: only what the mod calls (the stand-in has no templates).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}
