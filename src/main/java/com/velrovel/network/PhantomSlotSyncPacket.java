/*
 * Carries the server's view of the two phantom slots to the client: the item in each slot, whether
 * each slot is active, and the combat-lock state with its remaining seconds. On the client only,
 * the decoded fields are handed to PhantomSlotOverlay.handleSync.
 */
package com.velrovel.network;

import com.velrovel.client.PhantomSlotOverlay;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PhantomSlotSyncPacket implements CustomPacketPayload {

    public static final Type<PhantomSlotSyncPacket> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("solsrelicsystem", "phantom_slot_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PhantomSlotSyncPacket> STREAM_CODEC =
            NetworkCodecUtil.codec(PhantomSlotSyncPacket::decode, PhantomSlotSyncPacket::encode);

    private final ItemStack mainhandStack;
    private final ItemStack offhandStack;
    private final boolean mainhandActive;
    private final boolean offhandActive;
    private final boolean combatLocked;
    private final int combatLockRemainingSeconds;

    public PhantomSlotSyncPacket(ItemStack mainhand, ItemStack offhand,
                                  boolean mainhandActive, boolean offhandActive,
                                  boolean combatLocked, int combatLockRemainingSeconds) {
        this.mainhandStack = mainhand;
        this.offhandStack = offhand;
        this.mainhandActive = mainhandActive;
        this.offhandActive = offhandActive;
        this.combatLocked = combatLocked;
        // Negative remaining time is clamped to 0, for example -3 becomes 0. This runs on
        // construction and again on decode, so writeVarInt never gets a negative value, which
        // would take five bytes.
        this.combatLockRemainingSeconds = Math.max(0, combatLockRemainingSeconds);
    }

    private static void encode(RegistryFriendlyByteBuf buf, PhantomSlotSyncPacket pkt) {
        // The optional codec accepts empty stacks, so an empty slot can be sent as
        // ItemStack.EMPTY.
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, pkt.mainhandStack);
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, pkt.offhandStack);
        buf.writeBoolean(pkt.mainhandActive);
        buf.writeBoolean(pkt.offhandActive);
        buf.writeBoolean(pkt.combatLocked);
        buf.writeVarInt(pkt.combatLockRemainingSeconds);
    }

    private static PhantomSlotSyncPacket decode(RegistryFriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the two stacks, three flags and seconds are
        // read in the order encode wrote them.
        return new PhantomSlotSyncPacket(
            ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
            ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
            buf.readBoolean(),
            buf.readBoolean(),
            buf.readBoolean(),
            buf.readVarInt());
    }

    public static void handle(PhantomSlotSyncPacket pkt, IPayloadContext context) {
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            ClientAccess.handle(pkt);
        }
    }

    /**
     * Keeps the reference to the client-only overlay class in code that runs only after the client
     * check in handle.
     */
    private static final class ClientAccess {
        private static void handle(PhantomSlotSyncPacket pkt) {
            PhantomSlotOverlay.handleSync(
                    pkt.mainhandStack, pkt.offhandStack,
                    pkt.mainhandActive, pkt.offhandActive,
                    pkt.combatLocked, pkt.combatLockRemainingSeconds);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
