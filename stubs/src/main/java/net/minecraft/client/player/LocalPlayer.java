// Stand-in for Minecraft's LocalPlayer (host, not rebuilt): the client-side player of this process.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Shares its UUID with the ServerPlayer at the other end of the connection. */
public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, UUID id, String name) {
        super(level, id, name);
    }

    /**
     * The player closes the open menu: the server side closes its menu (what the close packet does;
     * ServerPlayer.closeContainer also closes this side), else only this side goes back to the
     * inventory menu and the screen closes (its removed() tells the client menu).
     */
    @Override
    public void closeContainer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer serverPlayer = server == null ? null : server.getPlayerList().getPlayer(getUUID());
        if (serverPlayer != null && serverPlayer.containerMenu != serverPlayer.inventoryMenu) {
            serverPlayer.closeContainer();
        }
        containerMenu = inventoryMenu;
        Minecraft.getInstance().setScreen(null);
    }
}
