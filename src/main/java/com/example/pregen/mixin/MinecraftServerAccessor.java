package com.example.pregen.mixin;

import java.util.Map;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** What a separate world needs from the server: its executor, its storage and its level map. */
@Mixin(MinecraftServer.class)
public interface MinecraftServerAccessor {
    @Accessor("f_129738_") Executor pregen$getExecutor();
    @Accessor("f_129744_") LevelStorageSource.LevelStorageAccess pregen$getStorageSource();
    @Accessor("f_129762_") Map<ResourceKey<Level>, ServerLevel> pregen$getLevels();
}
