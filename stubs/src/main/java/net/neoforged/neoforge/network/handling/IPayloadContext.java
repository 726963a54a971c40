// Stand-in for NeoForge's IPayloadContext (host, not rebuilt): only what this mod calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** The receiving side of one delivery. */
public interface IPayloadContext {
    /** The receiver: the client's LocalPlayer, or the ServerPlayer on the server side. */
    Player player();
}
