// Stand-in for Minecraft's NameAndId (host, not rebuilt): a player's profile id and name.
package net.minecraft.server.players;

import java.util.UUID;

public record NameAndId(UUID id, String name) {
}
