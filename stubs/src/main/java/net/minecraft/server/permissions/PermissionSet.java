// Stand-in for Minecraft's PermissionSet (host, not rebuilt): a source's permission level, 0 to 4.
package net.minecraft.server.permissions;

public record PermissionSet(int level) {
}
