// Stand-in for Minecraft 1.20.1's ChunkSerializer: writes and reads the 1.20.1 chunk layout.
package net.minecraft.world.level.chunk.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.ProtoChunkTicks;
import net.minecraft.world.ticks.SavedTick;

/**
 * Turns a chunk into the 1.20.1 chunk tag and back: block states and biomes for each section,
 * light through the level's light engine, block entities, entities, block and fluid ticks,
 * post-processing lists and heightmaps. Unlike Minecraft's serializer, it writes and reads no
 * structures, carving masks, blending data or upgrade data.
 */
public class ChunkSerializer {
    private static final Codec<PalettedContainer<BlockState>> BLOCK_STATE_CODEC = PalettedContainer.m_238371_(
            Block.f_49791_, BlockState.f_61039_, PalettedContainer.Strategy.f_188137_, Blocks.f_50016_.m_49966_());

    /** write: the chunk's tag, its light taken from the level's light engine. */
    public static CompoundTag m_63454_(ServerLevel level, ChunkAccess chunk) {
        ChunkPos pos = chunk.m_7697_();
        ChunkStatus status = chunk.m_6415_();
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("DataVersion", SharedConstants.m_183709_().m_183476_().m_193006_());
        tag.m_128405_("xPos", pos.f_45578_);
        tag.m_128405_("yPos", chunk.m_151560_());
        tag.m_128405_("zPos", pos.f_45579_);
        tag.m_128356_("LastUpdate", level.m_46467_());
        tag.m_128356_("InhabitedTime", chunk.getInhabitedTime());
        tag.m_128359_("Status", status.toString());
        tag.m_128379_("isLightOn", chunk.m_6332_());

        Codec<PalettedContainer<Holder<Biome>>> biomeCodec = biomeCodec(level.m_9598_().m_175515_(Registries.f_256952_));
        LevelLightEngine light = level.m_7726_().m_7827_();
        ListTag sections = new ListTag();
        for (int y = light.m_164447_(); y < light.m_164447_() + light.m_164446_(); y++) {
            int index = chunk.m_151566_(y);
            CompoundTag section = new CompoundTag();
            if (index >= 0 && index < chunk.m_7103_().length) {
                LevelChunkSection blocks = chunk.m_7103_()[index];
                section.m_128365_("block_states", BLOCK_STATE_CODEC.encodeStart(NbtOps.f_128958_, blocks.m_63019_()).result().orElseThrow());
                section.m_128365_("biomes", biomeCodec.encodeStart(NbtOps.f_128958_,
                        (PalettedContainer<Holder<Biome>>) blocks.m_187996_()).result().orElseThrow());
            }
            DataLayer blockLight = light.m_75814_(LightLayer.BLOCK).m_8079_(SectionPos.m_123196_(pos, y));
            DataLayer skyLight = light.m_75814_(LightLayer.SKY).m_8079_(SectionPos.m_123196_(pos, y));
            if (blockLight != null && !blockLight.m_62575_()) section.m_128382_("BlockLight", blockLight.m_7877_().clone());
            if (skyLight != null && !skyLight.m_62575_()) section.m_128382_("SkyLight", skyLight.m_7877_().clone());
            if (!section.getAllKeys().isEmpty()) {
                section.m_128344_("Y", (byte) y);
                sections.add(section);
            }
        }
        tag.m_128365_("sections", sections);

        ListTag blockEntities = new ListTag();
        for (BlockPos blockPos : chunk.m_5928_()) {
            CompoundTag entity = chunk.m_8051_(blockPos);
            if (entity != null) blockEntities.add(entity);
        }
        tag.m_128365_("block_entities", blockEntities);
        if (status != ChunkStatus.f_62326_ && chunk instanceof ProtoChunk proto) {
            ListTag entities = new ListTag();
            proto.m_63293_().forEach(entity -> entities.add(entity.m_6426_()));
            tag.m_128365_("entities", entities);
        }

        tag.m_128365_("block_ticks", ticks(level, chunk.m_183531_(), block -> BuiltInRegistries.f_256975_.getKey(block)));
        tag.m_128365_("fluid_ticks", ticks(level, chunk.m_183526_(), fluid -> BuiltInRegistries.f_257020_.getKey(fluid)));
        ListTag postProcessing = new ListTag();
        for (ShortList packed : chunk.m_6720_()) {
            ListTag list = new ListTag();
            if (packed != null) packed.forEach(p -> list.add(NbtOps.f_128958_.createNumeric(p)));
            postProcessing.add(list);
        }
        tag.m_128365_("PostProcessing", postProcessing);

        CompoundTag heightmaps = new CompoundTag();
        for (Map.Entry<Heightmap.Types, Heightmap> entry : chunk.m_6890_()) {
            if (status.m_62500_().contains(entry.getKey())) {
                heightmaps.m_128365_(entry.getKey().m_64294_(), new LongArrayTag(entry.getValue().m_64239_().clone()));
            }
        }
        tag.m_128365_("Heightmaps", heightmaps);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> ListTag ticks(ServerLevel level, net.minecraft.world.ticks.TickContainerAccess<T> container, java.util.function.Function<T, ResourceLocation> names) {
        java.util.List<SavedTick<T>> saved = container instanceof ProtoChunkTicks<?> proto ? ((ProtoChunkTicks<T>) proto).m_193306_()
                : ((LevelChunkTicks<T>) container).save(level.m_46467_());
        ListTag list = new ListTag();
        saved.forEach(tick -> list.add(tick.save(type -> names.apply(type).toString())));
        return list;
    }

    /** read: a proto chunk at the saved status (the server makes full ones into level chunks); light goes to the engine. */
    public static ProtoChunk read(ServerLevel level, ChunkPos pos, CompoundTag tag) {
        Registry<Biome> biomes = level.m_9598_().m_175515_(Registries.f_256952_);
        Codec<PalettedContainer<Holder<Biome>>> biomeCodec = biomeCodec(biomes);
        // The upgrade data is always the empty one and the blending data null here, where
        // Minecraft reads both from the tag when present.
        ProtoChunk chunk = new ProtoChunk(pos, net.minecraft.world.level.chunk.UpgradeData.f_63320_, level, biomes, null);
        boolean lightOn = tag.m_128471_("isLightOn");
        LevelLightEngine light = level.m_7726_().m_7827_();
        if (lightOn) light.m_6462_(pos, true);
        ListTag sections = tag.m_128437_("sections", 10);
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag section = sections.m_128728_(i);
            int y = section.m_128445_("Y");
            int index = chunk.m_151566_(y);
            if (index >= 0 && index < chunk.m_7103_().length && section.m_128425_("block_states", 10)) {
                PalettedContainer<BlockState> states = BLOCK_STATE_CODEC.parse(NbtOps.f_128958_, section.m_128469_("block_states"))
                        .result().orElseThrow(() -> new IllegalStateException("Bad block states in chunk " + pos));
                PalettedContainer<Holder<Biome>> sectionBiomes = section.m_128425_("biomes", 10)
                        ? biomeCodec.parse(NbtOps.f_128958_, section.m_128469_("biomes")).result().orElse(null) : null;
                chunk.m_7103_()[index] = new LevelChunkSection(states,
                        sectionBiomes != null ? sectionBiomes : chunk.m_7103_()[index].m_187996_());
            }
            if (lightOn && section.m_128425_("BlockLight", 7)) {
                light.m_284126_(LightLayer.BLOCK, SectionPos.m_123196_(pos, y), new DataLayer(section.m_128463_("BlockLight")));
            }
            if (lightOn && section.m_128425_("SkyLight", 7)) {
                light.m_284126_(LightLayer.SKY, SectionPos.m_123196_(pos, y), new DataLayer(section.m_128463_("SkyLight")));
            }
        }
        chunk.m_6141_(tag.m_128454_("InhabitedTime"));
        CompoundTag heightmaps = tag.m_128469_("Heightmaps");
        for (Heightmap.Types type : Heightmap.Types.values()) {
            if (heightmaps.m_128425_(type.m_64294_(), 12)) chunk.m_6511_(type, heightmaps.m_128467_(type.m_64294_()));
        }
        ListTag blockEntities = tag.m_128437_("block_entities", 10);
        for (int i = 0; i < blockEntities.size(); i++) chunk.m_5604_(blockEntities.m_128728_(i));
        ListTag entities = tag.m_128437_("entities", 10);
        for (int i = 0; i < entities.size(); i++) chunk.m_63242_(entities.m_128728_(i));
        ListTag postProcessing = tag.m_128437_("PostProcessing", 9);
        for (int i = 0; i < postProcessing.size() && i < chunk.m_6720_().length; i++) {
            ListTag positions = postProcessing.m_128744_(i);
            for (int j = 0; j < positions.size(); j++) chunk.m_6561_(positions.m_128757_(j), i);
        }
        ListTag blockTicks = tag.m_128437_("block_ticks", 10);
        for (int i = 0; i < blockTicks.size(); i++) {
            SavedTick.m_210669_(blockTicks.m_128728_(i), id -> BuiltInRegistries.f_256975_.m_6612_(ResourceLocation.m_135820_(id)))
                    .ifPresent(tick -> chunk.m_183531_().m_183393_(tick.m_193328_(0L, 0L)));
        }
        ListTag fluidTicks = tag.m_128437_("fluid_ticks", 10);
        for (int i = 0; i < fluidTicks.size(); i++) {
            SavedTick.m_210669_(fluidTicks.m_128728_(i), id -> BuiltInRegistries.f_257020_.m_6612_(ResourceLocation.m_135820_(id)))
                    .ifPresent(tick -> chunk.m_183526_().m_183393_(tick.m_193328_(0L, 0L)));
        }
        chunk.m_8094_(lightOn);
        chunk.m_7150_(ChunkStatus.m_62397_(tag.m_128461_("Status")));
        chunk.m_8092_(false);
        return chunk;
    }

    /** Biomes by their registry names. */
    private static Codec<PalettedContainer<Holder<Biome>>> biomeCodec(Registry<Biome> biomes) {
        Codec<Holder<Biome>> byName = new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Holder<Biome> biome) {
                return biome.m_203543_().map(key -> DataResult.success(ops.createString(key.m_135782_().toString())))
                        .orElseGet(() -> DataResult.error(() -> "Unregistered biome " + biome));
            }

            @Override
            public <T> DataResult<Holder<Biome>> parse(DynamicOps<T> ops, T input) {
                return ops.getStringValue(input).flatMap(name -> biomes.getHolder(ResourceLocation.m_135820_(name))
                        .<DataResult<Holder<Biome>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown biome " + name)));
            }
        };
        // The default entry is the registry's first biome here, where Minecraft uses plains.
        return PalettedContainer.m_238371_(biomes.asHolderIdMap(), byName, PalettedContainer.Strategy.SECTION_BIOMES,
                biomes.holders().stream().findFirst().orElse(null));
    }
}
