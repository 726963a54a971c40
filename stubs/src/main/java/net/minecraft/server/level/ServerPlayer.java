// Stand-in for Minecraft's ServerPlayer (host, not rebuilt): only what this mod calls.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;

/**
 * The server side of a connected player. Add it with server.getPlayerList().add(player). When the
 * client player of this process has the same UUID, opening and closing menus reach that client too.
 */
public class ServerPlayer extends Player {
    /**
     * Drops vanilla packets, unlike Minecraft's connection; only menu opening and closing below
     * reach the local client.
     */
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
    private final PlayerAdvancements advancements = new PlayerAdvancements();

    public ServerPlayer(ServerLevel level, UUID id, String name) {
        super(level, id, name);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public NameAndId nameAndId() {
        return new NameAndId(getUUID(), getName().getString());
    }

    /** A chat line from the server. */
    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        OptionalInt id = super.openMenu(provider);
        if (id.isPresent() && localClient() != null) {
            MenuScreens.open(containerMenu.getType(), id.getAsInt(), provider.getDisplayName());
        }
        return id;
    }

    @Override
    public void closeContainer() {
        super.closeContainer();
        LocalPlayer client = localClient();
        if (client != null) {
            client.containerMenu = client.inventoryMenu;
            Minecraft.getInstance().setScreen(null);
        }
    }

    /** This process's client player when it is the other end of this player's connection. */
    private LocalPlayer localClient() {
        LocalPlayer client = Minecraft.getInstance().player;
        return client != null && client.getUUID().equals(getUUID()) ? client : null;
    }
}
