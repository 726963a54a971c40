// Stand-in for Minecraft's ServerLevel (host, not rebuilt): the server's one level.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;

/** Server side; its game rules are the server's. */
public class ServerLevel extends Level {
    public ServerLevel(MinecraftServer server) {
        super(false, server, new GameRules());
    }
}
