// Stand-in for Minecraft 1.20.1's ServerPlayer: a player's profile and connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.network.ServerPlayerConnection;

public class ServerPlayer {
    /** connection */
    public ServerPlayerConnection f_8906_;
    private final GameProfile profile;

    public ServerPlayer(GameProfile profile, ServerPlayerConnection connection) {
        this.profile = profile;
        this.f_8906_ = connection;
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return profile;
    }
}
