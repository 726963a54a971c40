package com.velrovel.handler;

import com.velrovel.config.RelicConfig;
import com.velrovel.core.PhantomSlotCapability;
import com.velrovel.network.PhantomSlotSyncPacket;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Handler dla systemu Phantom Slots.
 * Pozwala rejestrować slot phantom, z którego statystyki (damage, crit, atk_speed)
 * atrybutowane są do statystyk - tak jakby broń była w fizycznym mainhand/offhand.
 */
public class PhantomSlotHandler {

    // Attachment registry dla capability
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "solsrelicsystem");

    // Attachment type dla phantom slots
    public static final Supplier<AttachmentType<PhantomSlotCapability>> PHANTOM_SLOT_ATTACHMENT =
            ATTACHMENT_TYPES.register("phantom_slots", () -> AttachmentType
                    .serializable(PhantomSlotCapability::new)
                    .copyOnDeath()
                    .build());

    /**
     * Must be called with the mod event bus during setup, or PHANTOM_SLOT_ATTACHMENT cannot be
     * resolved.
     */
    public static void register(IEventBus modEventBus) {
        ATTACHMENT_TYPES.register(modEventBus);
    }

    /**
     * Pobiera phantom slot capability dla gracza.
     */
    public static PhantomSlotCapability getSlots(Player player) {
        // getData builds a default PhantomSlotCapability on first access, so the result is never
        // null.
        return player.getData(PHANTOM_SLOT_ATTACHMENT);
    }

    // === EVENT HANDLERS ===

    /**
     * Dropuje phantom items przy śmierci gracza (chyba że keepInventory).
     */
    @SubscribeEvent
    public void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // Szanuj gamerule keepInventory
        if (player.level().getGameRules().get(GameRules.KEEP_INVENTORY)) {
            return;
        }

        PhantomSlotCapability slots = getSlots(player);

        // Drop phantom items
        for (int i = 0; i < 2; i++) {
            ItemStack stack = slots.getSlot(i);
            if (!stack.isEmpty()) {
                ItemEntity itemEntity = new ItemEntity(
                        player.level(),
                        player.getX(), player.getY() + 0.5, player.getZ(),
                        stack.copy()
                );
                // 40 ticks, two seconds, before the item can be picked up.
                itemEntity.setPickUpDelay(40);
                player.level().addFreshEntity(itemEntity);
                slots.setSlot(i, ItemStack.EMPTY);
            }
        }
    }

    /**
     * Synchronizuje phantom slots do klienta przy logowaniu.
     */
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The client has no slot state of its own, so login, respawn and dimension change all
            // send it again.
            syncToClient(player);
        }
    }

    /**
     * Synchronizuje phantom slots do klienta przy respawnie.
     */
    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            syncToClient(player);
        }
    }

    /**
     * Synchronizuje przy zmianie wymiaru.
     */
    @SubscribeEvent
    public void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            syncToClient(player);
        }
    }

    // === NETWORK SYNC ===

    /**
     * Wysyła stan phantom slots do klienta.
     */
    public static void syncToClient(ServerPlayer player) {
        PhantomSlotCapability slots = getSlots(player);

        // The lock state is read before the enabled check, which may also remove a lock that has
        // just expired.
        boolean combatLocked = RelicConfig.isPhantomSlotsEnabled()
                && PhantomCombatLockHandler.isCombatLocked(player);
        int remainingCombatSeconds = combatLocked
                ? (int) PhantomCombatLockHandler.getRemainingSeconds(player)
                : 0;

        if (!RelicConfig.isPhantomSlotsEnabled()) {
            // When the feature is off, an empty, inactive, unlocked state is sent so the client
            // hides leftover slots.
            PacketDistributor.sendToPlayer(player, new PhantomSlotSyncPacket(
                    ItemStack.EMPTY,
                    ItemStack.EMPTY,
                    false,
                    false,
                    false,
                    0
            ));
            return;
        }

        PacketDistributor.sendToPlayer(player, new PhantomSlotSyncPacket(
                slots.getPhantomMainhand(),
                slots.getPhantomOffhand(),
                slots.isPhantomMainhandActive(),
                slots.isPhantomOffhandActive(),
                combatLocked,
                remainingCombatSeconds
        ));
    }

    /**
     * Zwraca efektywną broń dla mainhand/offhand.
     * Jeśli phantom jest aktywny i nie pusty - zwraca phantom.
     * W przeciwnym razie zwraca ItemStack.EMPTY.
     */
    public static ItemStack getEffectiveWeapon(Player player, boolean isMainhand) {
        if (!RelicConfig.isPhantomSlotsEnabled()) {
            return ItemStack.EMPTY;
        }

        PhantomSlotCapability slots = getSlots(player);

        if (isMainhand) {
            if (slots.isPhantomMainhandActive() && !slots.getPhantomMainhand().isEmpty()) {
                return slots.getPhantomMainhand();
            }
        } else {
            if (slots.isPhantomOffhandActive() && !slots.getPhantomOffhand().isEmpty()) {
                return slots.getPhantomOffhand();
            }
        }

        return ItemStack.EMPTY;
    }

    /**
     * Sprawdza czy phantom weapon jest aktywny dla danego slotu.
     */
    public static boolean isPhantomActiveFor(Player player, net.minecraft.world.entity.EquipmentSlot slot) {
        if (!RelicConfig.isPhantomSlotsEnabled()) {
            return false;
        }

        // Only hand slots have phantoms; armor slots are always false.
        if (slot != net.minecraft.world.entity.EquipmentSlot.MAINHAND
                && slot != net.minecraft.world.entity.EquipmentSlot.OFFHAND) {
            return false;
        }

        PhantomSlotCapability slots = getSlots(player);

        if (slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND) {
            return slots.isPhantomMainhandActive() && !slots.getPhantomMainhand().isEmpty();
        }

        return slots.isPhantomOffhandActive() && !slots.getPhantomOffhand().isEmpty();
    }

    /**
     * Zwraca efektywny item dla statystyk danego slotu.
     *
     * @param player Gracz
     * @param slot Slot ekwipunku
     * @return Phantom item jeśli aktywny i nie pusty, inaczej fizyczny item z ekwipunku
     */
    public static ItemStack getEffectiveItemForStats(Player player, net.minecraft.world.entity.EquipmentSlot slot) {
        // MAINHAND - sprawdź phantom
        if (slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND) {
            ItemStack phantom = getEffectiveWeapon(player, true);
            return phantom.isEmpty() ? player.getItemBySlot(slot) : phantom;
        }

        // OFFHAND - sprawdź phantom
        if (slot == net.minecraft.world.entity.EquipmentSlot.OFFHAND) {
            ItemStack phantom = getEffectiveWeapon(player, false);
            return phantom.isEmpty() ? player.getItemBySlot(slot) : phantom;
        }

        // Inne sloty - fizyczny item
        return player.getItemBySlot(slot);
    }
}
