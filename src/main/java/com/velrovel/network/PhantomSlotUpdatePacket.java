/*
 * Receives a phantom slot index and the stack the client wants in it, and applies that change on
 * the server. handle rejects out-of-range indices, disabled phantom slots, combat-locked players
 * and items failing isValidPhantomItem, then passes a non-empty stack to handlePlacement and an
 * empty one to handleClear. Outside creative mode, placement takes the real item from the cursor
 * or from the first matching inventory slot rather than using the sent stack, and puts any
 * displaced item back. After a change, survival players get their inventory and cursor pushed
 * again, phantom slots are resent and relic attributes are recalculated.
 */
package com.velrovel.network;

import com.velrovel.VelroVelMod;
import com.velrovel.config.RelicConfig;
import com.velrovel.core.PhantomSlotCapability;
import com.velrovel.handler.PhantomCombatLockHandler;
import com.velrovel.handler.PhantomSlotHandler;
import com.velrovel.handler.RelicAttributeHandler;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PhantomSlotUpdatePacket implements CustomPacketPayload {
    public static final Type<PhantomSlotUpdatePacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("solsrelicsystem", "phantom_slot_update"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PhantomSlotUpdatePacket> STREAM_CODEC = NetworkCodecUtil.codec(
            PhantomSlotUpdatePacket::decode,
            PhantomSlotUpdatePacket::encode
    );

    private final int slotIndex;
    /**
     * May be empty, since the optional stack codec is used; an empty stack is treated as a request
     * to clear the slot.
     */
    private final ItemStack newStack;

    public PhantomSlotUpdatePacket(int slotIndex, ItemStack newStack) {
        this.slotIndex = slotIndex;
        this.newStack = newStack;
    }

    private static void encode(RegistryFriendlyByteBuf buf, PhantomSlotUpdatePacket pkt) {
        buf.writeVarInt(pkt.slotIndex);
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, pkt.newStack);
    }

    private static PhantomSlotUpdatePacket decode(RegistryFriendlyByteBuf buf) {
        return new PhantomSlotUpdatePacket(buf.readVarInt(), ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
    }

    public static void handle(PhantomSlotUpdatePacket pkt, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) { return; }
        // Only the two phantom slots (0 and 1) exist
        if (pkt.slotIndex < 0 || pkt.slotIndex > 1) {
            VelroVelMod.LOGGER.warn("Invalid phantom slot index {} from {}", pkt.slotIndex, player.getName().getString());
            return;
        }
        // From here on each rejection calls syncToClient before returning, while the bad-index
        // case above only logs.
        if (!RelicConfig.isPhantomSlotsEnabled()) {
            PhantomSlotHandler.syncToClient(player);
            return;
        }

        if (PhantomCombatLockHandler.denyPhantomInteractionIfCombatLocked(player)) {
            PhantomSlotHandler.syncToClient(player);
            return;
        }

        PhantomSlotCapability slots = PhantomSlotHandler.getSlots(player);
        ItemStack newStack = pkt.newStack;
        ItemStack oldStack = slots.getSlot(pkt.slotIndex);

        // An empty stack skips this check and goes to handleClear.
        if (!newStack.isEmpty() && !PhantomSlotCapability.isValidPhantomItem(newStack)) {
            VelroVelMod.LOGGER.warn("Invalid phantom slot item from {}: {}", player.getName().getString(),
                    BuiltInRegistries.ITEM.getKey(newStack.getItem()));
            PhantomSlotHandler.syncToClient(player);
            return;
        }

        if (!newStack.isEmpty()) {
            handlePlacement(player, slots, pkt.slotIndex, newStack, oldStack);
        } else {
            handleClear(player, slots, pkt.slotIndex, oldStack);
        }

        // In survival the menus, inventory and cursor are pushed to the client after the change;
        // the set-slot packet with container and slot -1 carries the cursor item, and
        // incrementStateId gives it a fresh state id.
        if (!player.isCreative()) {
            player.containerMenu.broadcastChanges();
            player.inventoryMenu.broadcastChanges();
            player.inventoryMenu.sendAllDataToRemote();
            player.connection.send(new ClientboundContainerSetSlotPacket(
                    -1, player.containerMenu.incrementStateId(), -1, player.containerMenu.getCarried()));
        }

        PhantomSlotHandler.syncToClient(player);
        // Recalculation runs last so it sees the slot contents just written.
        RelicAttributeHandler.triggerFullRecalc(player);
    }

    private static void handlePlacement(ServerPlayer player, PhantomSlotCapability slots, int slotIndex,
                                        ItemStack newStack, ItemStack oldStack) {
        // In creative the sent stack is copied in as given and nothing is removed from the
        // inventory; the old stack is not returned anywhere.
        if (player.isCreative()) {
            slots.setSlot(slotIndex, newStack.copy());
            player.containerMenu.setCarried(ItemStack.EMPTY);
            return;
        }

        // Decide whether the item comes from the cursor or the inventory
        ItemStack carried = player.containerMenu.getCarried();
        // Matching ignores count: a cursor holding 5 of the item matches a request for 1, and all
        // 5 go into the slot.
        boolean fromCursor = !carried.isEmpty() && ItemStack.isSameItemSameComponents(carried, newStack);

        if (fromCursor) {
            // Item is on the cursor — take from there
            slots.setSlot(slotIndex, carried.copy());
            player.containerMenu.setCarried(ItemStack.EMPTY);
        } else {
            // Item should be in player inventory — find and take specific count
            int invSlot = findMatchingSlot(player, newStack);
            if (invSlot == -1) {
                VelroVelMod.LOGGER.warn("Phantom slot item not found in {}'s inventory or cursor", player.getName().getString());
                PhantomSlotHandler.syncToClient(player);
                return;
            }
            // Takes newStack's count from that one slot only; matching stacks in other slots are
            // not drawn on.
            ItemStack taken = player.getInventory().removeItem(invSlot, newStack.getCount());
            slots.setSlot(slotIndex, taken);
        }

        // Return old item to where it came from (cursor or inventory)
        if (!oldStack.isEmpty()) {
            // A cursor source was just emptied, so the old stack can go there; otherwise it goes
            // into the inventory, or is dropped at the player if that is full.
            if (fromCursor) {
                player.containerMenu.setCarried(oldStack);
            } else if (!player.getInventory().add(oldStack)) {
                player.drop(oldStack, false);
            }
        }
    }

    private static void handleClear(ServerPlayer player, PhantomSlotCapability slots, int slotIndex, ItemStack oldStack) {
        slots.setSlot(slotIndex, ItemStack.EMPTY);

        if (!oldStack.isEmpty() && !player.isCreative()) {
            // The old stack goes on the cursor only if it is free, else into the inventory, else
            // on the ground; in creative it is discarded.
            if (player.containerMenu.getCarried().isEmpty()) {
                player.containerMenu.setCarried(oldStack);
            } else if (!player.getInventory().add(oldStack)) {
                player.drop(oldStack, false);
            }
        }
    }

    private static int findMatchingSlot(ServerPlayer player, ItemStack target) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            // The first index whose item and components match wins, whatever its count; -1 means
            // no match.
            if (ItemStack.isSameItemSameComponents(stack, target)) { return i; }
        }
        return -1;
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
