/*
 * Carries the client's answer to a dust reroll confirmation to the server, along with up to two
 * pity selections. Encoding writes the boolean and then both ints in a fixed order. The handler
 * forwards all three values, with the sending ServerPlayer, to DustRerollManager.handleConfirm.
 */
package com.velrovel.network;

import com.velrovel.core.DustRerollManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class DustRerollConfirmPacket implements CustomPacketPayload {

    public static final Type<DustRerollConfirmPacket> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("solsrelicsystem", "dust_reroll_confirm"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DustRerollConfirmPacket> STREAM_CODEC = NetworkCodecUtil
            .codec(DustRerollConfirmPacket::decode, DustRerollConfirmPacket::encode);

    private final boolean confirmed;
    private final int pitySelection1; // -1 = no pity selection
    private final int pitySelection2; // -1 = no pity selection

    /**
     * Used when no pity choice applies. For example, new DustRerollConfirmPacket(false) encodes as
     * false, -1, -1.
     */
    public DustRerollConfirmPacket(boolean confirmed) { this(confirmed, -1, -1); }
    public DustRerollConfirmPacket(boolean confirmed, int pitySelection1, int pitySelection2) {
        this.confirmed = confirmed;
        this.pitySelection1 = pitySelection1;
        this.pitySelection2 = pitySelection2;
    }

    public boolean isConfirmed() { return confirmed; }
    public int getPitySelection1() { return pitySelection1; }
    public int getPitySelection2() { return pitySelection2; }

    private static void encode(RegistryFriendlyByteBuf buf, DustRerollConfirmPacket pkt) {
        buf.writeBoolean(pkt.confirmed);
        // The selections are fixed 4-byte ints rather than VarInts, so the -1 sentinel costs four
        // bytes each instead of the five a VarInt would need.
        buf.writeInt(pkt.pitySelection1);
        buf.writeInt(pkt.pitySelection2);
    }

    private static DustRerollConfirmPacket decode(RegistryFriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the first readInt fills pitySelection1 and
        // the second fills pitySelection2, matching encode.
        return new DustRerollConfirmPacket(buf.readBoolean(), buf.readInt(), buf.readInt());
    }

    public static void handle(DustRerollConfirmPacket pkt, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer serverPlayer)) return;
        // Both selections are forwarded unchanged, including -1, so the manager must treat -1 as
        // no selection.
        DustRerollManager.handleConfirm(serverPlayer, pkt.confirmed, pkt.pitySelection1, pkt.pitySelection2);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
