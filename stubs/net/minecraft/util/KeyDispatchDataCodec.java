// Stand-in for Minecraft 1.20.1's KeyDispatchDataCodec: only what the mod calls (here it names a type's codec).
package net.minecraft.util;

public record KeyDispatchDataCodec<A>(String name) {
}
