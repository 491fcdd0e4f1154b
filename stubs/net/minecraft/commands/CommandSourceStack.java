// Stand-in for Minecraft 1.20.1's CommandSourceStack: who runs a command, where, with which rights, and where replies go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final String name;
    private final int permission;
    private final Consumer<Component> output;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, String name, int permission,
                              Consumer<Component> output) {
        this.server = server;
        this.level = level;
        this.name = name;
        this.permission = permission;
        this.output = output;
    }

    /** getPlayer: null for a source that is not a player. */
    public ServerPlayer m_230896_() {
        return null;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getLevel */
    public ServerLevel m_81372_() {
        return level;
    }

    /** getTextName */
    public String m_81368_() {
        return name;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permission >= level;
    }

    /** sendSuccess; with no players, a broadcast to operators reaches only this source. */
    public void m_288197_(Supplier<Component> message, boolean broadcast) {
        output.accept(message.get());
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        output.accept(message);
    }
}
