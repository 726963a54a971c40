// Stand-in for Minecraft's CommandSourceStack (host, not rebuilt): who runs a command, and what it was told.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final PermissionSet permissions;
    private final List<Component> successes = new ArrayList<>();
    private final List<Component> failures = new ArrayList<>();

    /** @param player the running player, or null for the console; permissionLevel 2+ is a game master. */
    public CommandSourceStack(ServerPlayer player, int permissionLevel) {
        this.player = player;
        this.permissions = new PermissionSet(permissionLevel);
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    /**
     * broadcastToAdmins is ignored and the message only recorded; Minecraft also tells operators
     * when it is set.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        successes.add(message.get());
    }

    public void sendFailure(Component message) {
        failures.add(message);
    }

    /** Messages sent with sendSuccess, in order. */
    public List<Component> getSuccesses() {
        return successes;
    }

    /** Messages sent with sendFailure, in order. */
    public List<Component> getFailures() {
        return failures;
    }
}
