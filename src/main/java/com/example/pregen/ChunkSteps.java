/*
 * Drives chunk generation to a given status and reads a proto-chunk's saved block entity NBT,
 * choosing one of two call styles when the class loads. The static probe Calls.find looks up
 * constructor and method handles by runtime names. When it succeeds, of returns Modern, which
 * builds the generation context object once and invokes the handles. When find returns null, of
 * returns Legacy, which passes its stored level, generator, templates and light engine to
 * LegacyCalls on every call. Callers then use generate, blockEntityNbt and needsNeighborBiomes
 * without knowing which path is active.
 */
package com.example.pregen;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** The calls where Minecraft differs between versions: generating a chunk to a status, and asking a
 * [ProtoChunk][net.minecraft.world.level.chunk.ProtoChunk] for its block entity data.
 *
 *
 * Before `WorldGenContext` the generator took `(ServerLevel, ChunkGenerator, StructureTemplateManager,
 * ThreadedLevelLightEngine, ...)`. From 1.20.5 it takes a bundled `WorldGenContext`, and the block entity
 * NBT call also takes the registries. This class picks the right one for the running version. */
abstract class ChunkSteps {
    /**
     * Runs once during class initialization. If find throws its IllegalStateException, that
     * surfaces as an ExceptionInInitializerError and the class cannot be used at all.
     */
    private static final Modern.Calls MODERN = Modern.Calls.find();

    /**
     * A non-null probe result means the handles resolved, so the Modern path is taken. Otherwise
     * the direct Legacy calls are used.
     */
    static ChunkSteps of(final ServerLevel level, final ChunkGenerator generator, final StructureTemplateManager templates, final ThreadedLevelLightEngine light) { return MODERN != null ? new Modern(MODERN, level, generator, templates, light) : new Legacy(level, generator, templates, light); }

    /// Generate one chunk to `status`. `needsNeighborBiomes` says whether the caller must supply the
    /// neighbor chunks in `loadedChunks` as well as the target chunk.
    abstract CompletableFuture<Object> generate(ChunkStatus status, Executor executor, List<ChunkAccess> loadedChunks);

    /// `chunk`'s saved block entity NBT at `pos`.
    abstract CompoundTag blockEntityNbt(ProtoChunk chunk, BlockPos pos);

    /// Whether [#generate] needs the neighbor chunks in `loadedChunks`.
    abstract boolean needsNeighborBiomes();

    /**
     * Holds the four generation inputs because the legacy entry point takes them as separate
     * arguments on every call.
     */
    private static final class Legacy extends ChunkSteps {
        private final ServerLevel level;
        private final ChunkGenerator generator;
        private final StructureTemplateManager templates;
        private final ThreadedLevelLightEngine light;

        Legacy(final ServerLevel level, final ChunkGenerator generator, final StructureTemplateManager templates, final ThreadedLevelLightEngine light) {
            this.level = level; this.generator = generator; this.templates = templates; this.light = light;
        }

        CompletableFuture<Object> generate(final ChunkStatus status, final Executor executor, final List<ChunkAccess> loadedChunks) { return LegacyCalls.generate(status, executor, this.level, this.generator, this.templates, this.light, loadedChunks); }
        CompoundTag blockEntityNbt(final ProtoChunk chunk, final BlockPos pos) { return LegacyCalls.blockEntityNbt(chunk, pos); }
        /**
         * The legacy path needs only the target chunk in loadedChunks.
         */
        boolean needsNeighborBiomes() { return false; }
    }

    private static final class Modern extends ChunkSteps {
        /**
         * The shared handles from the single static probe. Every Modern instance reuses them.
         */
        private final Calls calls;
        /**
         * Typed as Object because its class is only known at runtime through the looked-up
         * constructor.
         */
        private final Object context;
        private final HolderLookup.Provider registries;

        Modern(final Calls calls, final ServerLevel level, final ChunkGenerator generator, final StructureTemplateManager templates, final ThreadedLevelLightEngine light) {
            // The registries are fetched once here and reused for every blockEntityNbt call.
            this.calls = calls; this.registries = level.m_9598_();
            // The context bundles the same four inputs Legacy keeps. It is built once per
            // instance, so each generate call reuses it.
            try { this.context = calls.context.invoke(level, generator, templates, light); }
            catch (final Throwable e) { throw new IllegalStateException("Could not create Minecraft's WorldGenContext", e); }
        }

        @SuppressWarnings("unchecked")
        CompletableFuture<Object> generate(final ChunkStatus status, final Executor executor, final List<ChunkAccess> loadedChunks) {
            // The handle came from findVirtual, so the ChunkStatus receiver is its first argument.
            // Unchecked exceptions pass through unchanged, and checked ones are wrapped because
            // invoke declares Throwable.
            try { return (CompletableFuture<Object>) this.calls.generate.invoke(status, this.context, executor, this.calls.toFullChunk, loadedChunks); }
            catch (final RuntimeException | Error e) { throw e; } catch (final Throwable e) { throw new IllegalStateException(e); }
        }

        CompoundTag blockEntityNbt(final ProtoChunk chunk, final BlockPos pos) {
            // The proto-chunk is the receiver, followed by the position and the registries
            // captured at construction.
            try { return (CompoundTag) this.calls.blockEntityNbt.invoke(chunk, pos, this.registries); }
            catch (final RuntimeException | Error e) { throw e; } catch (final Throwable e) { throw new IllegalStateException(e); }
        }

        /**
         * Unlike Legacy, this path expects the neighbor chunks in loadedChunks as well.
         */
        boolean needsNeighborBiomes() { return true; }

        /// The `WorldGenContext`-based calls of 1.20.5 and later. Looked up once; `null` when this
        /// Minecraft has no `WorldGenContext`.
        record Calls(MethodHandle context, MethodHandle generate, Object toFullChunk, MethodHandle blockEntityNbt) {
            static Calls find() {
                // Without runtime name mappings the names below cannot be resolved, so the probe
                // gives up and the Legacy path is used.
                final PreGenMod.RuntimeNames names = PreGenMod.runtimeNames;
                if (names == null) return null;
                final Class<?> contextType;
                final Class<?> toFullType;
                try {
                    // Loading with initialize set to false only tests whether the class exists and
                    // does not run its static initializers. A missing class means the Legacy path.
                    contextType = Class.forName(names.className("net.minecraft.class_9312"), false, ChunkSteps.class.getClassLoader());
                    toFullType = Class.forName(names.className("net.minecraft.class_9311"), false, ChunkSteps.class.getClassLoader());
                } catch (final ClassNotFoundException ignored) { return null; } // older than `WorldGenContext`
                try {
                    // publicLookup resolves only public members. Any miss raises a
                    // ReflectiveOperationException, which is handled below.
                    final MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                    final MethodHandle context = lookup.findConstructor(contextType, MethodType.methodType(void.class, ServerLevel.class, ChunkGenerator.class, StructureTemplateManager.class, ThreadedLevelLightEngine.class));
                    // The method name is resolved from its mapped owner, name and descriptor, so
                    // it matches whatever naming the running game uses.
                    final String generateName = names.methodName("net.minecraft.class_2806", "method_12154", "(Lnet/minecraft/class_9312;Ljava/util/concurrent/Executor;Lnet/minecraft/class_9311;Ljava/util/List;)Ljava/util/concurrent/CompletableFuture;");
                    final MethodHandle generate = lookup.findVirtual(ChunkStatus.class, generateName, MethodType.methodType(CompletableFuture.class, contextType, Executor.class, toFullType, List.class));
                    final String nbtName = names.methodName("net.minecraft.class_2839", "method_20598", "(Lnet/minecraft/class_2338;Lnet/minecraft/class_7225$class_7874;)Lnet/minecraft/class_2487;");
                    final MethodHandle blockEntityNbt = lookup.findVirtual(ProtoChunk.class, nbtName, MethodType.methodType(CompoundTag.class, BlockPos.class, HolderLookup.Provider.class));
                    // Hands every chunk on as already full
                    final Object toFullChunk = Proxy.newProxyInstance(toFullType.getClassLoader(), new Class<?>[] {toFullType}, (proxy, method, args) -> switch (method.getName()) { case "equals" -> proxy == args[0]; case "hashCode" -> System.identityHashCode(proxy); case "toString" -> "Ultra Fast Pregen ToFullChunk"; default -> CompletableFuture.completedFuture(args[0]); });
                    return new Calls(context, generate, toFullChunk, blockEntityNbt);
                } catch (final ReflectiveOperationException | RuntimeException e) {
                    // Once the context classes exist, a failed lookup is an error rather than a
                    // fallback. This stops the Legacy calls from running against a game that lacks
                    // them.
                    throw new IllegalStateException("This Minecraft has WorldGenContext (1.20.5 or later) but not the ChunkStatus.generate and ProtoChunk.getBlockEntityNbtForSaving of 1.20.5 and 1.20.6", e);
                }
            }
        }
    }
}
