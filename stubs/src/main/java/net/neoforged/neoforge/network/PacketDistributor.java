// Stand-in for NeoForge's PacketDistributor (host, not rebuilt): one-process delivery through the registered codecs.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Encodes a payload with its STREAM_CODEC into a RegistryFriendlyByteBuf, decodes it and calls the
 * handler registered for its direction. A client-bound payload reaches only this process's client
 * (its LocalPlayer must share the target's UUID), else it is dropped. An unregistered payload, or
 * one sent the wrong way, throws.
 */
public final class PacketDistributor {
    private record Context(Player player) implements IPayloadContext {
    }

    private PacketDistributor() {
    }

    /**
     * Only a player whose UUID matches this process's LocalPlayer receives anything; NeoForge
     * sends to any connected player.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> reg = registration(payload, false);
        LocalPlayer local = Minecraft.getInstance().player;
        if (local != null && local.getUUID().equals(player.getUUID())) {
            // The handler runs at once on the caller's thread; NeoForge queues it on the receiving
            // side's main thread.
            deliver(reg, payload, local);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload) {
        registration(payload, false);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                sendToPlayer(player, payload);
            }
        }
    }

    /**
     * Client to server (called by ClientPacketDistributor.sendToServer): the handler gets the
     * ServerPlayer with the LocalPlayer's UUID; dropped when there is no such player or server.
     */
    public static void deliverToServer(CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> reg = registration(payload, true);
        LocalPlayer local = Minecraft.getInstance().player;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (local == null || server == null) {
            return;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(local.getUUID());
        if (player != null) {
            deliver(reg, payload, player);
        }
    }

    private static PayloadRegistrar.Registration<?> registration(CustomPacketPayload payload, boolean toServer) {
        PayloadRegistrar.Registration<?> reg = PayloadRegistrar.find(payload.type().id());
        if (reg == null) {
            throw new IllegalStateException("Unregistered payload " + payload.type().id());
        }
        if (reg.toServer() != toServer) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent "
                    + (toServer ? "to the server" : "to a client"));
        }
        return reg;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(PayloadRegistrar.Registration<T> reg,
            CustomPacketPayload payload, Player receiver) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        try {
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec = reg.codec();
            codec.encode(buf, (T) payload);
            T decoded = codec.decode(buf);
            if (buf.isReadable()) {
                throw new IllegalStateException("Payload " + reg.type().id() + " left " + buf.readableBytes() + " bytes unread");
            }
            IPayloadHandler<T> handler = reg.handler();
            handler.handle(decoded, new Context(receiver));
        } finally {
            buf.release();
        }
    }
}
