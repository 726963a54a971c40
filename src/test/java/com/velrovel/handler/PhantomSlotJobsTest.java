/*
 * Drives the server side of the phantom weapon slots through real packets. send has the client
 * send a PhantomSlotUpdatePacket or PhantomSlotTogglePacket and flushes it so the server handles
 * it at once, and client() reads the client player's copy to show what the server synced back.
 * Tests cover placing a sword taken from the inventory, toggling, taking it onto the cursor,
 * refusing bad requests, the lock after taking mob damage, pushing a real weapon out of an active
 * phantom hand, and dropping phantom items on death unless keepInventory is on.
 */
package com.velrovel.handler;

import static com.velrovel.TestHost.DIAMOND_SWORD;
import static com.velrovel.TestHost.IRON_SWORD;
import static com.velrovel.TestHost.STICK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.velrovel.TestHost;
import com.velrovel.core.PhantomSlotCapability;
import com.velrovel.network.PhantomSlotTogglePacket;
import com.velrovel.network.PhantomSlotUpdatePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** J20 on the server: phantom slot packets from the client, the combat lock, the hand restriction, death drops. */
class PhantomSlotJobsTest {

    /** The client sends the payload; the server handles it when the connection is flushed. */
    private static void send(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
        // Without the flush the server would not yet have handled the payload when the next
        // assertion runs.
        ClientPacketDistributor.flush();
    }

    private static PhantomSlotCapability client() {
        return PhantomSlotHandler.getSlots(Minecraft.getInstance().player);
    }

    /** A player with an iron sword placed (from inventory slot 3) in the phantom main-hand slot. */
    private static ServerPlayer withPhantomSword() {
        ServerPlayer p = TestHost.player(false);
        // The update asks for this sword in slot 0; the server takes it from the inventory, which
        // is why slot 3 ends up empty.
        p.getInventory().setItem(3, new ItemStack(IRON_SWORD));
        send(new PhantomSlotUpdatePacket(0, new ItemStack(IRON_SWORD)));
        return p;
    }

    @Test
    void placeToggleAndTakeAreAppliedAndSyncedBack() {
        ServerPlayer p = withPhantomSword();
        PhantomSlotCapability slots = PhantomSlotHandler.getSlots(p);
        assertTrue(slots.getSlot(0).is(IRON_SWORD));
        assertTrue(p.getInventory().getItem(3).isEmpty());
        assertTrue(client().getSlot(0).is(IRON_SWORD));

        // Toggling slot 0 makes the phantom main hand active on the server and, once synced, on
        // the client.
        send(new PhantomSlotTogglePacket(0));
        assertTrue(slots.isSlotActive(0));
        assertTrue(client().isPhantomMainhandActive());

        // An empty stack in the update means take: the sword goes to the cursor, not back into the
        // inventory.
        send(new PhantomSlotUpdatePacket(0, ItemStack.EMPTY));
        assertTrue(slots.getSlot(0).isEmpty());
        assertTrue(p.containerMenu.getCarried().is(IRON_SWORD));
        assertTrue(client().getSlot(0).isEmpty());
    }

    @Test
    void nonWeaponsMissingItemsAndBadSlotsAreRefused() {
        ServerPlayer p = TestHost.player(false);
        p.getInventory().setItem(3, new ItemStack(STICK));
        p.getInventory().setItem(4, new ItemStack(IRON_SWORD));
        // Three refusals: a stick is no weapon, slot 2 is refused although the sword is in
        // inventory slot 4, and the diamond sword is neither in the inventory nor on the cursor.
        send(new PhantomSlotUpdatePacket(0, new ItemStack(STICK)));
        send(new PhantomSlotUpdatePacket(2, new ItemStack(IRON_SWORD)));
        send(new PhantomSlotUpdatePacket(1, new ItemStack(DIAMOND_SWORD))); // neither in the inventory nor on the cursor
        PhantomSlotCapability slots = PhantomSlotHandler.getSlots(p);
        assertTrue(slots.getSlot(0).isEmpty() && slots.getSlot(1).isEmpty());
        // Refused requests take nothing out of the inventory.
        assertTrue(p.getInventory().getItem(3).is(STICK) && p.getInventory().getItem(4).is(IRON_SWORD));
    }

    @Test
    void combatLockRefusesChanges() {
        ServerPlayer p = withPhantomSword();
        LivingEntity zombie = new LivingEntity(RelicServerJobsTest.mob("zombie"), p.level());
        // Damage from a mob puts the player in the combat lock before the two requests below.
        NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(p, new DamageSource("mob", zombie, zombie), 2f));

        send(new PhantomSlotTogglePacket(0));
        send(new PhantomSlotUpdatePacket(0, ItemStack.EMPTY));
        PhantomSlotCapability slots = PhantomSlotHandler.getSlots(p);
        assertFalse(slots.isPhantomMainhandActive());
        assertTrue(slots.getSlot(0).is(IRON_SWORD));
        // Neither the toggle nor the take went through: the slot still holds the sword and the
        // cursor stays empty.
        assertTrue(p.containerMenu.getCarried().isEmpty());
        assertTrue(client().getSlot(0).is(IRON_SWORD));
    }

    @Test
    void realWeaponLeavesAHandWhosePhantomSlotIsActive() {
        ServerPlayer p = withPhantomSword();
        send(new PhantomSlotTogglePacket(0));
        ItemStack real = new ItemStack(DIAMOND_SWORD);
        // A real diamond sword is put into the main hand after the phantom main hand was
        // activated; the change event lets the handler react.
        p.setItemSlot(EquipmentSlot.MAINHAND, real);
        NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(p, EquipmentSlot.MAINHAND, real));

        assertFalse(p.getMainHandItem().is(DIAMOND_SWORD));
        // The sword must land among non-equipment indices 9 to 35 (subList's end is exclusive),
        // and the player gets an overlay message as the latest one.
        assertTrue(p.getInventory().getNonEquipmentItems().subList(9, 36).stream().anyMatch(s -> s.is(DIAMOND_SWORD)));
        assertEquals("Your Phantom main-hand weapon is active: can't hold another weapon there",
                p.getOverlayMessages().get(p.getOverlayMessages().size() - 1).getString());
    }

    @Test
    void phantomItemsDropOnDeathUnlessKeepInventory() {
        ServerPlayer kept = withPhantomSword();
        // With keepInventory on, the phantom item stays and nothing is added to the level.
        kept.level().getGameRules().set(GameRules.KEEP_INVENTORY, true);
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(kept, new DamageSource("fall", null, null)));
        assertTrue(PhantomSlotHandler.getSlots(kept).getSlot(0).is(IRON_SWORD));
        assertEquals(List.of(), kept.level().getAddedEntities());

        ServerPlayer p = withPhantomSword();
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(p, new DamageSource("fall", null, null)));
        assertTrue(PhantomSlotHandler.getSlots(p).getSlot(0).isEmpty());
        // Without keepInventory the slot empties and the sword is spawned as an ItemEntity, the
        // first entity added.
        ItemEntity dropped = (ItemEntity) p.level().getAddedEntities().get(0);
        assertTrue(dropped.getItem().is(IRON_SWORD));
    }
}
