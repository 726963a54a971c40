package com.velrovel.network;

import com.itemrarity.rarity.ItemRarityTier;
import com.itemrarity.rarity.RarityManager;
import com.velrovel.VelroVelMod;
import com.velrovel.core.RelicData;
import com.velrovel.core.RelicDataManager;
import com.velrovel.handler.AnvilHandler;
import com.velrovel.item.AsterCoreItem;
import com.velrovel.menu.AsterTableMenu;
import com.velrovel.util.RelicText;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server packet for Upgrade Again functionality.
 * Finds the last RELIC that received an upgrade and moves it to the Aster Table.
 */
public class UpgradeAgainPacket implements CustomPacketPayload {
    /**
     * The identifier must match on both sides for the request to route.
     */
    public static final Type<UpgradeAgainPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("solsrelicsystem", "upgrade_again"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UpgradeAgainPacket> STREAM_CODEC = NetworkCodecUtil.codec(UpgradeAgainPacket::decode, UpgradeAgainPacket::encode);
    
    /**
     * The packet has no fields, so decode returns one shared instance rather than allocating each
     * time.
     */
    private static final UpgradeAgainPacket INSTANCE = new UpgradeAgainPacket();
    
    private static void encode(RegistryFriendlyByteBuf buf, UpgradeAgainPacket pkt) {
        // No data to encode
    }
    
    private static UpgradeAgainPacket decode(RegistryFriendlyByteBuf buf) {
        return INSTANCE;
    }
    
    /**
     * Does nothing unless the sender is a server player with the Aster Table open, slot 0 empty
     * and Aster Cores in slot 1.
     */
    public static void handle(UpgradeAgainPacket pkt, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            if (!(player.containerMenu instanceof AsterTableMenu asterMenu)) {
                VelroVelMod.LOGGER.debug("UpgradeAgain: Player {} doesn't have Aster Table open", player.getName().getString());
                return;
            }
            
            // Check if we have Aster Cores in the right slot
            ItemStack leftSlot = asterMenu.getSlot(AsterTableMenu.RELIC_SLOT).getItem();
            ItemStack rightSlot = asterMenu.getSlot(AsterTableMenu.MATERIAL_SLOT).getItem();
            
            // Slot 0 is the destination of the move, so it has to be empty or its item would be
            // overwritten.
            if (!leftSlot.isEmpty()) {
                // Left slot must be empty for upgrade again
                VelroVelMod.LOGGER.debug("UpgradeAgain: Left slot not empty for {}", player.getName().getString());
                return;
            }
            
            if (rightSlot.isEmpty() || !(rightSlot.getItem() instanceof AsterCoreItem)) {
                VelroVelMod.LOGGER.debug("UpgradeAgain: No Aster Cores in right slot for {}", player.getName().getString());
                return;
            }
            
            // Find the last upgraded RELIC in player's inventory
            java.util.UUID playerId = player.getUUID();
            // Null when no upgrade is on record for this player; then no stack matches and the
            // missing-relic message is shown.
            Long targetSeed = AnvilHandler.getLastUpgradedSeed(playerId);
            
            ItemStack relicToMove = null;
            int relicSlot = -1;
            
            // Search main inventory and hotbar
            for (int i = 0; i < player.getInventory().getNonEquipmentItems().size(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (stack.isEmpty()) continue;
                
                if (RelicDataManager.hasRelicData(stack)) {
                    RelicData data = RelicDataManager.getRelicData(stack);
                    if (data == null) continue;
                    
                    ItemRarityTier rarity = RarityManager.getRarityForDisplay(stack);
                    // An item with no display rarity is treated as common when finding its level
                    // cap.
                    if (rarity == null) rarity = ItemRarityTier.COMMON;
                    int maxLevel = RelicData.getMaxLevel(rarity);
                    
                    // Check if this is upgradable and matches the last upgraded seed
                    if (data.getLevel() < maxLevel) {
                        // If we have a seed, check if it matches
                        if (targetSeed != null && data.getUpgradeSeed() == targetSeed) {
                            relicToMove = stack;
                            relicSlot = i;
                            break;
                        }
                    }
                }
            }
            
            // Covers both a null seed and no inventory relic carrying that seed.
            if (relicToMove == null) {
                player.displayClientMessage(RelicText.component("validation.upgraded_relic_missing"), true);
                return;
            }
            
            if (relicSlot < 0) {
                player.displayClientMessage(RelicText.component("validation.no_upgradable_relic"), true);
                return;
            }
            
            // Clear dedup to allow re-detection after moving item to slot
            AnvilHandler.clearDedup(playerId);
            
            // Queue skip confirmation for when item appears in slot
            AnvilHandler.addSkipConfirmation(playerId);
            
            // Move the relic to the Aster Table input slot
            player.getInventory().setItem(relicSlot, ItemStack.EMPTY);
            // A copy goes into the table slot, and the inventory slot was emptied just before, so
            // the relic is not duplicated.
            asterMenu.getSlot(AsterTableMenu.RELIC_SLOT).set(relicToMove.copy());
            asterMenu.getSlot(AsterTableMenu.RELIC_SLOT).setChanged();
            
            // Sync inventory changes to client immediately
            player.getInventory().setChanged();
            // Both the open table menu and the player inventory menu are broadcast and fully
            // resent, so the client shows the emptied slot and the filled table slot at once.
            player.containerMenu.broadcastChanges();
            player.inventoryMenu.broadcastChanges();
            player.containerMenu.sendAllDataToRemote();
            player.inventoryMenu.sendAllDataToRemote();
            
            VelroVelMod.LOGGER.debug("UpgradeAgain: Moved relic to Aster Table for {}", player.getName().getString());
        }
    }
    
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
