// Stand-in for Minecraft's PermissionCheck (host, not rebuilt): a test on a source's permissions.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionCheck {
    boolean check(PermissionSet permissions);
}
