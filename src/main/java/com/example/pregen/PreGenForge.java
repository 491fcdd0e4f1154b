/*
 * Wires the mod into Forge. The constructor gathers each loaded mod's id and version. It starts
 * the mod with the config folder and this mod's own version, then reports the platform. Last, it
 * registers this instance on the Forge event bus, so the three handlers pass command registration
 * and server start and stop on to the mod.
 */
package com.example.pregen;

import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/** The Forge entry point: hands the loader's folders, mods, commands and server lifecycle to the mod. */
@Mod(PreGenMod.MOD_ID)
public final class PreGenForge {
    public PreGenForge() {
        Map<String, String> mods = new HashMap<>();
        // Keyed by mod id; a repeated id keeps the version put last.
        ModList.get().getMods().forEach(mod -> mods.put(mod.getModId(), mod.getVersion().toString()));
        PreGenMod.init(FMLPaths.CONFIGDIR.get(), mods.getOrDefault(PreGenMod.MOD_ID, "unknown"));
        PreGenMod.platform("forge", mods);
        // Registering after init and platform means no event reaches a handler before the mod is
        // set up.
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        PreGenCommand.register(event.getDispatcher(), event.getBuildContext(), event.getCommandSelection());
    }

    @SubscribeEvent
    public void serverStarted(ServerStartedEvent event) {
        PregenRuns.serverStarted(event.getServer());
    }

    @SubscribeEvent
    public void serverStopping(ServerStoppingEvent event) {
        PregenRuns.serverStopping(event.getServer());
    }
}
