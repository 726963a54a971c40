/*
 * Covers features that have a client side: the recycle command's confirm overlay and its refusals,
 * phantom equipment slots drawn in the inventory screen and toggled by clicks under a combat lock,
 * config values sent to the client at login, and the logout event closing every overlay. It reuses
 * the frame, click and relic helpers from AsterTableFlowsTest, so here too server handling and
 * drawing only move forward on frame(). Tests that change shared config or sync state restore it
 * in finally blocks, because the boot and the config last for the whole JVM.
 */
package com.velrovel.client;

import static com.velrovel.client.AsterTableFlowsTest.click;
import static com.velrovel.client.AsterTableFlowsTest.clickAt;
import static com.velrovel.client.AsterTableFlowsTest.frame;
import static com.velrovel.client.AsterTableFlowsTest.relic;
import static com.velrovel.client.AsterTableFlowsTest.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itemrarity.rarity.ItemRarityTier;
import com.velrovel.TestHost;
import com.velrovel.config.RelicConfig;
import com.velrovel.handler.PhantomSlotHandler;
import com.velrovel.item.ModItems;
import com.velrovel.network.AsterCorePreviewPacket;
import com.velrovel.network.DustRerollPreviewPacket;
import com.velrovel.network.MilestoneUpgradePacket;
import com.velrovel.network.RecyclePreviewPacket;
import com.velrovel.network.ResonanceAscensionPreviewPacket;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.StandInLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** J5 recycle, J20 phantom slots (client side), J25 config sync, J26 disconnect. */
class ClientSyncJobsTest {
    private static final Minecraft MC = Minecraft.getInstance();

    @AfterEach
    void closeOverlays() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(MC.player));
    }

    @Test
    void recycleConfirmCancelAndRefusals() throws Exception {
        ServerPlayer player = TestHost.player(false);
        player.getInventory().setItem(0, relic(ItemRarityTier.COMMON, 4));
        StandInLoader.dispatcher().execute("srs recycle", TestHost.source(player));
        Thread.sleep(220); // the buttons appear once the 200 ms fade-in is over
        String shown = shown(frame()); // 850 XP invested up to level 4, 60 % back, 80 XP per Tier-3 core
        assertTrue(shown.contains("Recycle Relic") && shown.contains("Refund: 6 Aster Core(s)"), shown);
        // After confirming, the sword leaves the main hand and 6 Tier-3 cores arrive.
        click("✔ Recycle");
        frame();
        assertFalse(player.getMainHandItem().is(TestHost.IRON_SWORD));
        assertEquals(6, cores(player));
        // The confirmation is the first chat message this new player gets.
        assertEquals("Relic recycled into 6 Aster Core(s).", player.getChatMessages().get(0).getString());

        // Selecting slot 2 makes the relic placed there the main-hand item that the command acts
        // on.
        player.getInventory().setSelectedSlot(2);
        player.getInventory().setItem(2, relic(ItemRarityTier.COMMON, 4));
        StandInLoader.dispatcher().execute("srs recycle", TestHost.source(player));
        Thread.sleep(220);
        click("✘ Cancel");
        frame();
        // Cancel leaves the sword in hand and the core count at 6.
        assertTrue(player.getMainHandItem().is(TestHost.IRON_SWORD));
        assertEquals(6, cores(player));

        player.getInventory().setItem(2, relic(ItemRarityTier.COMMON, 0));
        // A level-0 relic has nothing to refund, so the command is refused.
        assertEquals("This relic has no levels to recycle.", recycleFailure(player));
        player.getInventory().setItem(2, relic(ItemRarityTier.COMMON, 4));
        player.setCreative(true);
        // Creative mode is refused even for a relic that has levels.
        assertEquals("Recycling is disabled in Creative mode.", recycleFailure(player));
    }

    private static int cores(ServerPlayer player) {
        // The refund is paid in Tier-3 cores, so only those are added up, across the non-equipment
        // slots.
        return player.getInventory().getNonEquipmentItems().stream()
                .filter(s -> s.is(ModItems.ASTER_CORE_TIER3.get())).mapToInt(ItemStack::getCount).sum();
    }

    private static String recycleFailure(ServerPlayer player) throws Exception {
        CommandSourceStack source = TestHost.source(player);
        StandInLoader.dispatcher().execute("srs recycle", source);
        // Each call builds a new source, so failure 0 belongs to this command.
        return source.getFailures().get(0).getString();
    }

    @Test
    void phantomSlotsPlaceToggleSyncAndCombatLockBadge() {
        ServerPlayer player = TestHost.player(false);
        try {
            PhantomSlotHandler.syncToClient(player); // the client starts from the server's state, as on login
            MC.setScreen(new InventoryScreen(MC.player));
            GuiGraphics gfx = MC.renderFrame();
            // The two phantom slot backgrounds are found by their exact fill colour; the first one
            // drawn is treated as the main-hand slot.
            List<GuiGraphics.Rect> slots = gfx.rects().stream().filter(r -> r.color() == 0xFF373737).toList();
            assertEquals(2, slots.size());
            assertTrue(shown(gfx.texts()).contains("⚔") && shown(gfx.texts()).contains("⛏"));
            GuiGraphics.Rect main = slots.get(0);

            // The player picked the sword up onto the cursor (both ends see it there) and left-clicks the slot.
            player.containerMenu.setCarried(new ItemStack(TestHost.IRON_SWORD));
            MC.player.containerMenu.setCarried(new ItemStack(TestHost.IRON_SWORD));
            // A left click places the carried sword into the phantom slot and empties both
            // cursors.
            clickAt(main.x1() + 2, main.y1() + 2, 0);
            gfx = MC.renderFrame();
            assertTrue(PhantomSlotHandler.getSlots(player).getPhantomMainhand().is(TestHost.IRON_SWORD));
            assertTrue(player.containerMenu.getCarried().isEmpty() && MC.player.containerMenu.getCarried().isEmpty());
            // The sword must be drawn at the slot's top-left corner.
            assertTrue(gfx.items().stream().anyMatch(i -> i.stack().is(TestHost.IRON_SWORD) && i.x() == main.x1() && i.y() == main.y1()));

            // A right click turns the slot on; the active state shows as a border starting 1 px
            // left of the slot.
            clickAt(main.x1() + 2, main.y1() + 2, 1);
            gfx = MC.renderFrame();
            assertTrue(PhantomSlotHandler.getSlots(player).isPhantomMainhandActive());
            assertTrue(gfx.rects().stream().anyMatch(r -> r.color() == 0xFF00CC00 && r.x1() == main.x1() - 1), "active border");

            ServerPlayer attacker = new ServerPlayer(player.level(), UUID.randomUUID(), "Alex");
            // Taking damage from a player attacker starts the combat lock, so the right click that
            // follows must not turn the slot off.
            NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(player, new DamageSource("mob", attacker, attacker), 2f));
            clickAt(main.x1() + 2, main.y1() + 2, 1);
            // With no screen open, the frame draws the HUD, where the lock badge appears.
            MC.setScreen(null);
            assertTrue(shown(frame()).contains("30s"), "combat-lock badge on the HUD");
            assertTrue(PhantomSlotHandler.getSlots(player).isPhantomMainhandActive(), "no toggle while locked");
        } finally {
            boolean enabled = RelicConfig.PHANTOM_SLOTS_ENABLED.get();
            RelicConfig.PHANTOM_SLOTS_ENABLED.set(false);
            // Syncing with the feature turned off clears the client state; only after that is the
            // original flag put back.
            PhantomSlotHandler.syncToClient(player); // clears the client's slots and lock
            RelicConfig.PHANTOM_SLOTS_ENABLED.set(enabled);
        }
    }

    @Test
    void loginSendsServerConfigToClient() throws Exception {
        // Each row holds a config value, the value to push, and the client getter that must return
        // that value.
        Object[][] values = {
            {RelicConfig.BASE_CRIT_RATE, 11.5, (Supplier<Object>) RelicConfig::getBaseCritRate},
            {RelicConfig.BASE_CRIT_DAMAGE, 77.5, (Supplier<Object>) RelicConfig::getBaseCritDamage},
            {RelicConfig.CRIT_SYSTEM_ENABLED, false, (Supplier<Object>) RelicConfig::isCritSystemEnabled},
            {RelicConfig.SET_BONUSES_ENABLED, false, (Supplier<Object>) RelicConfig::areSetBonusesEnabled},
            {RelicConfig.SHOW_LEVEL_IN_NAME, false, (Supplier<Object>) RelicConfig::shouldShowLevelInName},
            {RelicConfig.RECYCLE_ENABLED, false, (Supplier<Object>) RelicConfig::isRecyclingEnabled},
            {RelicConfig.PHANTOM_SLOTS_ENABLED, false, (Supplier<Object>) RelicConfig::isPhantomSlotsEnabled},
            {RelicConfig.BASE_XP_PER_LEVEL, 61, (Supplier<Object>) RelicConfig::getBaseXpPerLevel},
            {RelicConfig.XP_SCALING_FACTOR, 0.35, (Supplier<Object>) RelicConfig::getXpScalingFactor},
            {RelicConfig.SUB_STAT_UPGRADE_INTERVAL, 3, (Supplier<Object>) RelicConfig::getSubStatUpgradeInterval},
            {RelicConfig.MAX_SUB_STATS, 2, (Supplier<Object>) RelicConfig::getMaxSubStats},
            {RelicConfig.OFFHAND_STAT_EFFICIENCY, 0.65, (Supplier<Object>) RelicConfig::getOffhandStatEfficiency},
            {RelicConfig.HP_FLAT_SCALING, 0.81, (Supplier<Object>) RelicConfig::getHpFlatScaling},
            {RelicConfig.HP_PERCENT_SCALING, 0.82, (Supplier<Object>) RelicConfig::getHpPercentScaling},
            {RelicConfig.DEF_FLAT_SCALING, 0.83, (Supplier<Object>) RelicConfig::getDefFlatScaling},
            {RelicConfig.DEF_PERCENT_SCALING, 0.84, (Supplier<Object>) RelicConfig::getDefPercentScaling},
            {RelicConfig.ATK_FLAT_SCALING, 0.85, (Supplier<Object>) RelicConfig::getAtkFlatScaling},
            {RelicConfig.ATK_PERCENT_SCALING, 0.86, (Supplier<Object>) RelicConfig::getAtkPercentScaling},
        };
        List<Object> old = new ArrayList<>();
        // The private static flag is opened by reflection so that it can be reset in finally.
        Field synced = RelicConfig.class.getDeclaredField("hasSyncData");
        synced.setAccessible(true);
        try {
            for (Object[] v : values) {
                // Each old value is recorded before it is overwritten, so finally restores exactly
                // the ones that were changed.
                old.add(config(v).get());
                config(v).set(v[1]);
            }
            ServerPlayer player = TestHost.player(false);
            // The login event sends the server's current values to the client.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            // Back to the old values on the server; the client keeps what the server sent at login.
            for (int i = 0; i < values.length; i++) {
                config(values[i]).set(old.get(i));
            }
            for (int i = 0; i < values.length; i++) {
                // Each getter must still return the value sent at login, even though the server
                // has gone back to the old one.
                assertEquals(values[i][1], ((Supplier<?>) values[i][2]).get(), "value " + i);
            }
        } finally {
            for (int i = 0; i < old.size(); i++) {
                config(values[i]).set(old.get(i));
            }
            synced.setBoolean(null, false); // this JVM's later tests read the local config again
        }
    }

    @SuppressWarnings("unchecked")
    private static ModConfigSpec.ConfigValue<Object> config(Object[] row) {
        // The unchecked cast lets set accept the plain Object values from the rows.
        return (ModConfigSpec.ConfigValue<Object>) row[0];
    }

    @Test
    void loggingOutClosesEveryOverlay() throws Exception {
        ServerPlayer player = TestHost.player(false);
        Component name = Component.literal("Blade");
        MilestoneUpgradePacket.SubStatSnapshot atk = new MilestoneUpgradePacket.SubStatSnapshot("ATK_FLAT", "⚔", 1, 0);
        // One preview packet is sent for each overlay kind, so all five are open at once.
        PacketDistributor.sendToPlayer(player, new AsterCorePreviewPacket(name, 0xFFFFFF, 0, 1, 4, "ATK_FLAT", "⚔", 1, 2, List.of(), 1, 500, 0, false));
        PacketDistributor.sendToPlayer(player, new MilestoneUpgradePacket(name, 0xFFFFFF,
                List.of(new MilestoneUpgradePacket.MilestoneStep(0, 1, List.of(atk), List.of(atk), 0, false)), false, 1, 4));
        PacketDistributor.sendToPlayer(player, new DustRerollPreviewPacket(name, 0xFFFFFF, "ATK_FLAT", "⚔", 1, 12, 12, List.of(atk), 0, false, 0));
        PacketDistributor.sendToPlayer(player, new ResonanceAscensionPreviewPacket(name, "COMMON", 0xFFFFFF, "UNCOMMON", 0x55FF55, 4, 4, 1, List.of(), List.of()));
        PacketDistributor.sendToPlayer(player, new RecyclePreviewPacket(name, "weapon", 0xFFFFFF, "COMMON", 4, 4, "ATK_FLAT", "⚔", 1, List.of(), 6, 0));
        Thread.sleep(300); // every overlay is fully faded in
        // Level Up! comes from the milestone overlay, which proves that the overlays are drawing.
        assertTrue(shown(frame()).contains("Level Up!"));

        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(MC.player));
        // After logout no screen is open, the frame draws nothing, and a click is no longer
        // cancelled by any overlay.
        assertNull(MC.screen);
        assertEquals(List.of(), frame());
        assertFalse(NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(MC.screen, 320, 180, 0)).isCanceled(),
                "no overlay takes the click any more");
    }
}
