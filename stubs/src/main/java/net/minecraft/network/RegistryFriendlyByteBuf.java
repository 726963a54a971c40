// Stand-in for Minecraft's RegistryFriendlyByteBuf (host, not rebuilt): only what this mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** Registries are global in this host, so no registry access is carried. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
