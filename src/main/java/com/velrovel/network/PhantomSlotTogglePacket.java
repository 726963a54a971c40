/*
 * Handles a client request to flip one phantom slot between active and inactive on the server;
 * index 0 is logged as mainhand and 1 as offhand. handle checks the sender, the index, the config
 * switch and the combat lock in that order. Config and combat-lock rejections still resync slot
 * state to the client; a bad index is only logged. A successful toggle is followed by a resync and
 * a full attribute recalculation.
 */
package com.velrovel.network;

import com.velrovel.VelroVelMod;
import com.velrovel.config.RelicConfig;
import com.velrovel.core.PhantomSlotCapability;
import com.velrovel.handler.PhantomCombatLockHandler;
import com.velrovel.handler.PhantomSlotHandler;
import com.velrovel.handler.RelicAttributeHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PhantomSlotTogglePacket implements CustomPacketPayload {

    public static final Type<PhantomSlotTogglePacket> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("solsrelicsystem", "phantom_slot_toggle"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PhantomSlotTogglePacket> STREAM_CODEC =
            NetworkCodecUtil.codec(PhantomSlotTogglePacket::decode, PhantomSlotTogglePacket::encode);

    /**
     * Sent as a VarInt; handle accepts only 0 and 1, and any other value is logged and ignored.
     */
    private final int slotIndex;

    public PhantomSlotTogglePacket(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    private static void encode(RegistryFriendlyByteBuf buf, PhantomSlotTogglePacket pkt) {
        buf.writeVarInt(pkt.slotIndex);
    }

    private static PhantomSlotTogglePacket decode(RegistryFriendlyByteBuf buf) {
        return new PhantomSlotTogglePacket(buf.readVarInt());
    }

    public static void handle(PhantomSlotTogglePacket pkt, IPayloadContext context) {
        // Ignores the packet unless the sender is a ServerPlayer, so the checks below can use
        // server-side state.
        if (!(context.player() instanceof ServerPlayer serverPlayer)) return;

        if (pkt.slotIndex < 0 || pkt.slotIndex > 1) {
            VelroVelMod.LOGGER.warn("Invalid phantom slot toggle index {} from {}", 
                pkt.slotIndex, serverPlayer.getName().getString());
            return;
        }

        if (!RelicConfig.isPhantomSlotsEnabled()) {
            // Resends slot state even though nothing changed, so the client gets the server's
            // unchanged value back.
            PhantomSlotHandler.syncToClient(serverPlayer);
            return;
        }

        if (PhantomCombatLockHandler.denyPhantomInteractionIfCombatLocked(serverPlayer)) {
            PhantomSlotHandler.syncToClient(serverPlayer);
            return;
        }

        PhantomSlotCapability slots = PhantomSlotHandler.getSlots(serverPlayer);
        // A flip, not a set: two identical packets return the slot to its first state.
        slots.toggleSlotActive(pkt.slotIndex);

        VelroVelMod.LOGGER.debug("Player {} toggled phantom {} to {}", 
            serverPlayer.getName().getString(),
            pkt.slotIndex == 0 ? "mainhand" : "offhand",
            slots.isSlotActive(pkt.slotIndex) ? "ACTIVE" : "INACTIVE");

        PhantomSlotHandler.syncToClient(serverPlayer);

        // Attributes are recomputed after every successful toggle because the set of active slots
        // has changed; rejected requests return earlier and leave attributes alone.
        RelicAttributeHandler.triggerFullRecalc(serverPlayer);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
