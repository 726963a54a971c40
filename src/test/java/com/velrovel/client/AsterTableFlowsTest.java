/*
 * Drives the Aster Table from end to end in one process. Each test places a relic and a material
 * in the menu slots, renders client frames so that the server's preview packets become overlays,
 * then clicks overlay buttons found by their drawn labels and checks the relic data, the slot
 * counts and what is drawn. frame() is the clock: each call lets the server handle what the client
 * sent and records the drawn texts, so changes only become visible after it. The sleeps wait out
 * the fade timings before buttons appear or the next panel shows. After each test the logout event
 * closes any overlay that is still open.
 */
package com.velrovel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itemrarity.rarity.ItemRarityTier;
import com.itemrarity.rarity.RarityManager;
import com.velrovel.TestHost;
import com.velrovel.block.ModBlocks;
import com.velrovel.config.RelicConfig;
import com.velrovel.core.DustRerollManager;
import com.velrovel.core.RelicData;
import com.velrovel.core.RelicDataManager;
import com.velrovel.core.StatType;
import com.velrovel.core.SubStat;
import com.velrovel.item.ModItems;
import com.velrovel.menu.AsterTableMenu;
import com.velrovel.network.MilestoneUpgradePacket;
import com.velrovel.util.RelicText;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/** J11-J13: relic and material in the Aster Table, the server's preview overlay, clicks, the result. */
class AsterTableFlowsTest {
    private static final Minecraft MC = Minecraft.getInstance();

    @AfterEach
    void closeOverlays() {
        // The logout event closes every overlay, as loggingOutClosesEveryOverlay checks, so no
        // overlay carries over into the next test.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(MC.player));
    }

    @Test
    void asterCoreUpgradeConfirmMilestoneAndUpgradeAgain() throws Exception {
        ServerPlayer player = TestHost.player(false);
        AsterTableMenu menu = openTable(player);
        // Tier-1 cores give 500 XP: two reach level 4 (the first milestone), the three left reach level 7.
        ItemStack relic = relic(ItemRarityTier.RARE, 0);
        // For this level-0 relic each of the three sub-stats counts 1 plus 0 upgrades, which gives
        // 3 points.
        int subPoints = subPoints(relic);
        menu.getSlot(AsterTableMenu.RELIC_SLOT).set(relic);
        menu.getSlot(AsterTableMenu.MATERIAL_SLOT).set(new ItemStack(ModItems.ASTER_CORE_TIER1.get(), 5));
        // Per the comment above, 2 of the 5 cores (1000 XP) reach level 4, so the preview shows +0
        // → +4 at a cost of 2.
        String shown = shown(frame());
        assertTrue(shown.contains("Aster Core Upgrade") && shown.contains(" +0 → +4") && shown.contains("Cost: 2 Aster Core(s)"), shown);

        Thread.sleep(220); // the buttons appear once the 200 ms fade-in is over
        // Answering No leaves both the level and the 5 cores unchanged.
        click("✘ No");
        frame();
        assertEquals(0, RelicDataManager.getRelicData(menu.getRelicStack()).getLevel());
        assertEquals(5, menu.getMaterialStack().getCount());

        // A preview made with Tier-3 cores is not applied once as many Tier-1 cores take their place.
        menu.getSlot(AsterTableMenu.MATERIAL_SLOT).set(new ItemStack(ModItems.ASTER_CORE_TIER3.get(), 5));
        frame();
        menu.getSlot(AsterTableMenu.MATERIAL_SLOT).set(new ItemStack(ModItems.ASTER_CORE_TIER1.get(), 5));
        Thread.sleep(220);
        click("✔ Yes");
        frame();
        // Yes on the preview that was made for Tier-3 cores applies nothing after the Tier-1 swap:
        // the level stays 0 and all 5 cores remain.
        assertEquals(0, RelicDataManager.getRelicData(menu.getRelicStack()).getLevel());
        assertEquals(5, menu.getMaterialStack().getCount());

        // Clearing the slot and then filling it again produces a preview for the Tier-1 cores, and
        // this time Yes applies it.
        menu.getSlot(AsterTableMenu.MATERIAL_SLOT).set(ItemStack.EMPTY);
        menu.getSlot(AsterTableMenu.MATERIAL_SLOT).set(new ItemStack(ModItems.ASTER_CORE_TIER1.get(), 5));
        frame();
        Thread.sleep(220);
        click("✔ Yes");
        frame();
        assertEquals(4, RelicDataManager.getRelicData(findSword(player)).getLevel());
        // The level-4 milestone adds exactly one sub-stat upgrade, so the 3 points become 4.
        assertEquals(subPoints + 1, subPoints(findSword(player)), "one sub-stat upgrade at the level-4 milestone");
        assertTrue(menu.getRelicStack().isEmpty());
        // 5 cores minus the 2 spent leaves 3.
        assertEquals(3, menu.getMaterialStack().getCount());

        Thread.sleep(1450); // fade-in, hold and flash of the milestone panel
        assertTrue(shown(frame()).contains("Milestone Reached!"));
        // Upgrade Again spends the 3 remaining cores, 1500 XP, which takes the relic from level 4
        // to 7 and empties the slot.
        click("Upgrade Again");
        shown = shown(frame());
        assertEquals(7, RelicDataManager.getRelicData(findSword(player)).getLevel());
        assertTrue(menu.getMaterialStack().isEmpty());
        // The result overlay shows Level Up! and the Aster Core preview is gone.
        assertTrue(shown.contains("Level Up!") && !shown.contains("Aster Core Upgrade"), shown);
    }

    @Test
    void milestoneStepFadesOutBeforeTheNextOneShows() throws Exception {
        ServerPlayer player = TestHost.player(false);
        // One snapshot is reused as both the before and the after sub-stat list of each step.
        MilestoneUpgradePacket.SubStatSnapshot atk = new MilestoneUpgradePacket.SubStatSnapshot("ATK_FLAT", "⚔", 1, 0);
        // The packet is sent straight to the player, with no table involved, and carries two
        // steps: 0 → 1 and 1 → 2.
        PacketDistributor.sendToPlayer(player, new MilestoneUpgradePacket(Component.literal("Blade"), 0xFFFFFF, List.of(
                new MilestoneUpgradePacket.MilestoneStep(0, 1, List.of(atk), List.of(atk), 0, false),
                new MilestoneUpgradePacket.MilestoneStep(1, 2, List.of(atk), List.of(atk), 0, false)), false, 2, 4));
        Thread.sleep(1450); // fade-in, hold and flash of the first step
        click("Next");
        String shown = shown(frame());
        // Right after Next, only the first step is drawn while it fades out.
        assertTrue(shown.contains("Blade +0 → +1") && !shown.contains("Blade +1 → +2"), shown);
        Thread.sleep(350); // the fade-out is over
        frame();
        // Only after the 350 ms fade-out has passed does a frame show the second step.
        assertTrue(shown(frame()).contains("Blade +1 → +2"));
    }

    @Test
    void dustRerollPityKeepNewAndKeepPrevious() throws Exception {
        // The shared config value is saved so that finally can restore it for later tests.
        int pity = RelicConfig.DUST_PITY_THRESHOLD.get();
        try {
            // With a threshold of 1 the very first reroll already grants pity, which the helper's
            // "Choose 2 sub-stats" check relies on.
            RelicConfig.DUST_PITY_THRESHOLD.set(1);
            ServerPlayer player = TestHost.player(false);
            AsterTableMenu menu = openTable(player);
            menu.getSlot(AsterTableMenu.RELIC_SLOT).set(relic(ItemRarityTier.LEGENDARY, 15));
            menu.getSlot(AsterTableMenu.MATERIAL_SLOT).set(new ItemStack(ModItems.DUST_OF_ENLIGHTENMENT.get(), 2));
            // Level 15 is below the max level (16 in rerollWithPity), so no reroll panel appears.
            assertFalse(shown(frame()).contains("Reroll this relic's sub-stats?"), "below max level: no reroll");

            List<List<String>> kept = rerollWithPity(player, menu);
            click("Keep New (R1)");
            frame();
            // Taking the sword out of the inventory makes sure that the next findSword cannot
            // return this older relic.
            ItemStack result = takeSword(player);
            // Keep New keeps the rerolled list the helper returned and raises the reroll count to
            // 1.
            assertEquals(kept.get(1), subs(result));
            assertEquals(1, RelicDataManager.getRelicData(result).getRerollCount());

            // The second round runs on a freshly opened table, and Keep Previous must bring back
            // the list from before the reroll.
            List<List<String>> restored = rerollWithPity(player, openTable(player));
            click("Keep Previous");
            frame();
            assertEquals(restored.get(0), subs(takeSword(player)));
        } finally {
            // Restored even when an assertion fails, so later tests see the original threshold.
            RelicConfig.DUST_PITY_THRESHOLD.set(pity);
        }
    }

    /**
     * A max-level relic whose last sub-stat holds all four upgrades, and Dust, into the table; picks the
     * first two sub-stats for pity, confirms and waits for the comparison. Returns the sub-stats before
     * and after the reroll.
     */
    private static List<List<String>> rerollWithPity(ServerPlayer player, AsterTableMenu menu) throws InterruptedException {
        // Level 16 is the max level here, and the last sub-stat gets its four upgrades because the
        // level is above 0.
        ItemStack relic = relic(ItemRarityTier.LEGENDARY, 16);
        List<String> before = subs(relic);
        menu.getSlot(AsterTableMenu.RELIC_SLOT).set(relic);
        menu.getSlot(AsterTableMenu.MATERIAL_SLOT).set(new ItemStack(ModItems.DUST_OF_ENLIGHTENMENT.get(), 2));
        Thread.sleep(300); // the panel fades in over 300 ms
        GuiGraphics gfx = MC.renderFrame();
        assertTrue(shown(gfx.texts()).contains("Pity! Choose 2 sub-stats:"), shown(gfx.texts()));
        // The pity checkboxes are the drawn rectangles of exactly 10 by 10, one for each of the
        // three sub-stats.
        List<GuiGraphics.Rect> boxes = gfx.rects().stream().filter(r -> r.x2() - r.x1() == 10 && r.y2() - r.y1() == 10).toList();
        assertEquals(3, boxes.size());
        // Clicks 2 px inside the top-left corner of each of the first two boxes.
        clickAt(boxes.get(0).x1() + 2, boxes.get(0).y1() + 2, 0);
        clickAt(boxes.get(1).x1() + 2, boxes.get(1).y1() + 2, 0);
        click("Yes");
        frame();
        assertTrue(menu.getRelicStack().isEmpty());
        // The reroll takes the relic out of the slot and uses 1 of the 2 dust.
        assertEquals(1, menu.getMaterialStack().getCount());
        // The rerolled data is read from the per-player state that DustRerollManager keeps before
        // the player picks which result to keep.
        List<String> after = subs(DustRerollManager.getState(player.getUUID()).rerolledData);
        assertNotEquals(before, after, "the three pity points go to the first two sub-stats");
        // 1200 + 400 × 3 sub-stats + 350 = 2750 ms.
        Thread.sleep(1200 + 400 * 3 + 350); // the values lock one by one, then the comparison shows
        frame();
        // A further 300 ms lets the comparison panel fade in before its text is checked.
        Thread.sleep(300);
        assertTrue(shown(frame()).contains("Pity bonus applied!"));
        return List.of(before, after);
    }

    @Test
    void resonanceAscensionRefusesWrongCoreCancelsAndAscends() {
        ServerPlayer player = TestHost.player(false);
        AsterTableMenu menu = openTable(player);
        // A Common relic at level 4, with its main stat and sub-stats replaced below so that the
        // colour checks have known stat names.
        ItemStack relic = relic(ItemRarityTier.COMMON, 4);
        RelicData data = RelicDataManager.getRelicData(relic);
        data.setMainStat(StatType.LUCK_PERCENT);
        data.recalculateMainStatValue();
        data.getSubStats().clear();
        data.getSubStats().add(new SubStat(StatType.MOVEMENT_SPEED, 2.0, 0));
        data.getSubStats().add(new SubStat(StatType.DURABILITY_PERCENT, 3.0, 0));
        RelicDataManager.saveRelicData(relic, data);
        menu.getSlot(AsterTableMenu.RELIC_SLOT).set(relic);
        // A level-2 resonance core on a Common relic is refused: the newest overlay message names
        // the required rarity, and no preview opens.
        menu.getSlot(AsterTableMenu.MATERIAL_SLOT).set(new ItemStack(ModItems.RESONANCE_CORE_LVL2.get()));
        assertEquals("Requires an Uncommon relic", player.getOverlayMessages().get(player.getOverlayMessages().size() - 1).getString());
        assertFalse(shown(frame()).contains("Resonance Ascension"));

        // The level-1 core is accepted; it matches the UNCOMMON target that StartTest checks for
        // level-1 cores.
        menu.getSlot(AsterTableMenu.MATERIAL_SLOT).set(new ItemStack(ModItems.RESONANCE_CORE_LVL1.get()));
        List<GuiGraphics.Text> texts = frame();
        String shown = shown(texts);
        // The level reads +4/+4 now and +0/+4 after, so ascension resets the level to 0.
        assertTrue(shown.contains("Resonance Ascension") && shown.contains("Current") && shown.contains("After")
                && shown.contains("Level +4/+4") && shown.contains("Level +0/+4"), shown);
        // Stat colours follow the StatType names the server sends.
        assertColour(texts, RelicText.statShort("LUCK_PERCENT"), 0xAA55FF);
        assertColour(texts, StatType.MOVEMENT_SPEED.getIcon(), 0x55FFFF);
        assertColour(texts, StatType.DURABILITY_PERCENT.getIcon(), 0xAAAA55);

        // Cancel leaves the rarity at Common and the core in its slot.
        click("Cancel");
        frame();
        assertEquals(ItemRarityTier.COMMON, RarityManager.getRarityForDisplay(menu.getRelicStack()));
        assertEquals(1, menu.getMaterialStack().getCount());

        // The slot is emptied and filled again to get a new preview before Ascend.
        menu.getSlot(AsterTableMenu.MATERIAL_SLOT).set(ItemStack.EMPTY);
        menu.getSlot(AsterTableMenu.MATERIAL_SLOT).set(new ItemStack(ModItems.RESONANCE_CORE_LVL1.get()));
        frame();
        click("Ascend");
        assertTrue(shown(frame()).contains("Ascension Complete!"));
        // The ascended relic ends up in the inventory, and both slots end up empty.
        ItemStack ascended = findSword(player);
        RelicData after = RelicDataManager.getRelicData(ascended);
        assertEquals(ItemRarityTier.UNCOMMON, RarityManager.getRarityForDisplay(ascended));
        assertTrue(after.isAscended());
        assertEquals(1, after.getAscensionLevel());
        assertEquals(0, after.getLevel());
        assertTrue(menu.getRelicStack().isEmpty() && menu.getMaterialStack().isEmpty());
    }

    /** The player uses an Aster Table placed in their level; the server opens its menu and the client its screen. */
    static AsterTableMenu openTable(ServerPlayer player) {
        BlockPos pos = new BlockPos(0, 64, 0);
        BlockState table = ModBlocks.ASTER_TABLE.get().defaultBlockState();
        player.level().setBlock(pos, table, 3);
        // The use happens on the server level, which opens the menu that the cast on the next line
        // depends on.
        table.useWithoutItem(player.level(), pos, player, new BlockHitResult());
        return (AsterTableMenu) player.containerMenu;
    }

    /** An iron sword relic of the rarity at the level (capped by the rarity), with three sub-stats, the last one upgraded four times. */
    static ItemStack relic(ItemRarityTier rarity, int level) {
        ItemStack stack = new ItemStack(TestHost.IRON_SWORD);
        RarityManager.storeRarity(stack, rarity);
        RelicDataManager.assignRelicData(stack);
        RelicData data = RelicDataManager.getRelicData(stack);
        data.setMainStat(StatType.ATK_FLAT);
        // The level is capped at the rarity's max. The last sub-stat still gets 4 upgrades
        // whenever the requested level is above 0, even if that level was capped.
        data.setLevel(Math.min(level, RelicData.getMaxLevel(rarity)));
        data.recalculateMainStatValue();
        data.getSubStats().clear();
        data.getSubStats().add(new SubStat(StatType.CRIT_RATE, 3.0, 0));
        data.getSubStats().add(new SubStat(StatType.CRIT_DAMAGE, 6.0, 0));
        data.getSubStats().add(new SubStat(StatType.ATK_PERCENT, 20.0, level > 0 ? 4 : 0));
        RelicDataManager.saveRelicData(stack, data);
        return stack;
    }

    static ItemStack findSword(ServerPlayer player) {
        // Looks only at the non-equipment slots and returns the first iron sword; if there is
        // none, the test fails.
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (stack.is(TestHost.IRON_SWORD)) {
                return stack;
            }
        }
        throw new AssertionError("no sword in the inventory");
    }

    private static ItemStack takeSword(ServerPlayer player) {
        ItemStack sword = findSword(player);
        // Empties the slot where the sword was found, so later lookups see only other swords.
        player.getInventory().setItem(player.getInventory().getNonEquipmentItems().indexOf(sword), ItemStack.EMPTY);
        return sword;
    }

    private static int subPoints(ItemStack relic) {
        // Each sub-stat counts 1 plus its upgrades; for example, relic(RARE, 4) gives 1 + 1 + (1 +
        // 4) = 7.
        return RelicDataManager.getRelicData(relic).getSubStats().stream().mapToInt(s -> 1 + s.getUpgradeCount()).sum();
    }

    private static List<String> subs(ItemStack relic) {
        return subs(RelicDataManager.getRelicData(relic));
    }

    private static List<String> subs(RelicData data) {
        // Writes each sub-stat as type=value/upgrades, in list order, so comparisons also catch a
        // reordering.
        return data.getSubStats().stream().map(s -> s.getType() + "=" + s.getValue() + "/" + s.getUpgradeCount()).toList();
    }

    private static void assertColour(List<GuiGraphics.Text> texts, String stat, int rgb) {
        List<GuiGraphics.Text> drawn = texts.stream().filter(t -> t.text().contains(stat)).toList();
        // Each stat must be drawn exactly twice, once in the current column and once in the after
        // column.
        assertEquals(2, drawn.size(), stat + " in the current and the after column");
        // The alpha byte is masked off, so only the RGB part is compared.
        drawn.forEach(t -> assertEquals(rgb, t.color() & 0xFFFFFF, t.text()));
    }

    /** One frame of the client (the server first handles what the client sent); its recorded strings. */
    static List<GuiGraphics.Text> frame() {
        return MC.renderFrame().texts();
    }

    /** What the frame shows, with no raw translation key of the mod among it. */
    static String shown(List<GuiGraphics.Text> texts) {
        // The texts are joined with " | " so that a contains check cannot match across two
        // separate texts.
        String shown = texts.stream().map(GuiGraphics.Text::text).collect(Collectors.joining(" | "));
        // A raw key that shows up in the drawn text means its translation did not resolve.
        assertFalse(shown.contains("solsrelicsystem."), shown);
        return shown;
    }

    /** Left-clicks the button whose label the next frame draws. */
    static void click(String label) {
        // Looks the button up by exact label in a fresh frame and clicks 1 px inside the text's
        // origin.
        GuiGraphics.Text text = frame().stream().filter(t -> t.text().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + label));
        clickAt(text.x() + 1, text.y() + 1, 0);
    }

    static void clickAt(double x, double y, int button) {
        // The click is posted as a screen pre-event, which is where overlays pick up clicks.
        NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(MC.screen, x, y, button));
    }
}
