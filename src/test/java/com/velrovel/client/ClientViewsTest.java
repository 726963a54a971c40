/*
 * Drives the client views through the test host and checks the text they put on screen. Relic
 * stacks are built with a stored rarity and RelicData. They are then placed in the table menu's
 * slots or in the player's equipment. `frame()` flattens the drawn strings row by row, and
 * `tooltip()` joins the tooltip lines. Both fail if any text still holds the raw
 * "solsrelicsystem." key prefix. Each test calls `TestHost.player` first, and later steps read
 * `mc.player` and `mc.screen` from the state that leaves behind.
 */
package com.velrovel.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itemrarity.rarity.ItemRarityTier;
import com.itemrarity.rarity.RarityManager;
import com.velrovel.TestHost;
import com.velrovel.block.ModBlocks;
import com.velrovel.config.RelicConfig;
import com.velrovel.core.RelicData;
import com.velrovel.core.RelicDataManager;
import com.velrovel.core.StatType;
import com.velrovel.core.SubStat;
import com.velrovel.item.ModItems;
import com.velrovel.menu.AsterTableMenu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The Aster Table screen (J10), item tooltips (J23) and the stat summary screen (J24), as the client shows them. */
class ClientViewsTest {

    /** A relic with a fixed rarity, level, main stat and one sub-stat. */
    private static ItemStack relic(Item item, ItemRarityTier tier, int level, StatType main, double value) {
        ItemStack stack = new ItemStack(item);
        // Rarity goes on the stack before the relic data is saved, so the Rare cap of +9 and the
        // rarity name show in the views.
        RarityManager.storeRarity(stack, tier);
        RelicData data = new RelicData();
        data.setMainStat(main);
        data.setMainStatValue(value);
        data.setLevel(level);
        // The sub-stat's stored 3.5 is shown as +3.0% on an iron item, since 3.5 × 0.85 = 2.975
        // rounds to 3.0; the trailing 1 is its upgrade count, shown as +1.
        data.getSubStats().add(new SubStat(StatType.CRIT_RATE, 3.5, 1));
        RelicDataManager.saveRelicData(stack, data);
        return stack;
    }

    /** Everything the frame drew, one line per text row; strings at one y are joined in x order, touching ones without a gap. */
    private static String frame() {
        // A TreeMap keeps the rows in ascending y, so the lines come out top to bottom as drawn.
        Map<Integer, List<GuiGraphics.Text>> rows = new TreeMap<>();
        for (GuiGraphics.Text t : Minecraft.getInstance().renderFrame().texts()) {
            rows.computeIfAbsent(t.y(), y -> new ArrayList<>()).add(t);
        }
        StringBuilder out = new StringBuilder();
        for (List<GuiGraphics.Text> row : rows.values()) {
            row.sort(Comparator.comparingInt(GuiGraphics.Text::x));
            // The MIN_VALUE start makes the first string of every row get a leading space, which
            // is why the expected lines in the tests begin with " ".
            int end = Integer.MIN_VALUE;
            for (GuiGraphics.Text t : row) {
                // A string joins the previous one with no gap only when it starts exactly where
                // the previous one's font width ended. For example, a text at x=10 with width 20
                // ends at 30, so a text at x=30 is appended directly and one at x=35 gets a space.
                out.append(t.x() == end ? "" : " ").append(t.text());
                end = t.x() + Minecraft.getInstance().font.width(t.text());
            }
            out.append('\n');
        }
        // The whole frame is passed as the message, so a failing check prints what was drawn.
        assertFalse(out.toString().contains("solsrelicsystem."), out.toString());
        return out.toString();
    }

    private static String tooltip(ItemStack stack) {
        List<Component> lines = Screen.getTooltipFromItem(Minecraft.getInstance(), stack);
        // Joining with "\n" lets the assertions match pieces that span lines, such as "Main Stat\n
        // ⛨ DEF".
        String text = lines.stream().map(Component::getString).collect(Collectors.joining("\n"));
        assertFalse(text.contains("solsrelicsystem."), text);
        return text;
    }

    /** A press of a mapped key as the keyboard handler passes it on: the mapping's click, then InputEvent.Key. */
    private static void pressMapped(int key) {
        // The mapping's click comes before the event, in the same order the keyboard handler uses;
        // the screen-opening logic sees both.
        KeyMapping.click(key);
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key, GLFW.GLFW_PRESS));
    }

    @Test
    void asterTableScreenShowsPlaceholderRelicPreviewAndCoreXp() {
        ServerPlayer player = TestHost.player(false);
        BlockPos pos = new BlockPos(0, 64, 0);
        BlockState state = ModBlocks.ASTER_TABLE.get().defaultBlockState();
        // The block must be in the level before `useWithoutItem` is called on it at the same
        // position.
        player.level().setBlockAndUpdate(pos, state);
        state.useWithoutItem(player.level(), pos, player, new BlockHitResult());

        // `assertInstanceOf` returns the screen already cast, so its menu and scroll methods can
        // be called afterwards.
        AsterTableScreen screen = assertInstanceOf(AsterTableScreen.class, Minecraft.getInstance().screen);
        assertInstanceOf(AsterTableMenu.class, player.containerMenu);
        // With both slots empty, the frame shows only the title and the two placeholder hints.
        String empty = frame();
        assertTrue(empty.contains(" Aster Table\n"), empty);
        assertTrue(empty.contains(" Place a weapon or armor\n in the relic slot.\n"), empty);
        assertTrue(empty.contains(" Add an upgrade\n material here\n"), empty);

        // The client menu's table slots as the server's sync fills them.
        AsterTableMenu menu = screen.getMenu();
        // The client menu's slots are set directly, as the sync would set them, without any player
        // click.
        menu.slots.get(AsterTableMenu.RELIC_SLOT).set(relic(TestHost.IRON_SWORD, ItemRarityTier.RARE, 3, StatType.ATK_FLAT, 4.0));
        menu.slots.get(AsterTableMenu.MATERIAL_SLOT).set(new ItemStack(ModItems.ASTER_CORE_TIER3.get(), 4));
        String shown = frame();
        // A Rare relic at level 3 shows its +9 cap next to the level and starts at 0 of 300 EXP.
        assertTrue(shown.contains(" Rare +3/+9\n EXP 0/300 Rerolls 0\n"), shown);
        assertTrue(shown.contains(" Main Stat\n"), shown);
        assertTrue(shown.contains(" \u2694 ATK +1.7\n"), shown);
        // The per-core XP comes from config, and "(x4)" reflects the stack count of four cores in
        // the material slot.
        assertTrue(shown.contains(" +" + RelicConfig.ASTER_CORE_T3_XP.get() + " EXP each (x4)\n"), shown);
        assertFalse(shown.contains("Place a weapon"), shown);

        // The sub-stat rows lie below the nine visible lines; the wheel over the preview brings them up.
        for (int i = 0; i < 5; i++) {
            // Five downward wheel notches (delta -1) are sent at a point inside the preview area,
            // measured from the screen's left and top edges.
            screen.mouseScrolled(screen.getGuiLeft() + 60, screen.getGuiTop() + 80, 0, -1);
        }
        String scrolled = frame();
        assertTrue(scrolled.contains(" \u2726 Crit Rate +3.0% +1\n"), scrolled);
    }

    @Test
    void tooltipsShowRelicBlockNameLevelAndMaterialLines() {
        TestHost.player(false);
        Minecraft mc = Minecraft.getInstance();
        // A chestplate and a helmet are equipped so the tooltip counts 2 of the 4 iron set pieces.
        ItemStack chest = relic(TestHost.IRON_CHESTPLATE, ItemRarityTier.RARE, 3, StatType.DEF_FLAT, 2.0);
        ItemStack helmet = relic(TestHost.IRON_HELMET, ItemRarityTier.RARE, 9, StatType.HP_FLAT, 2.0);
        mc.player.setItemSlot(EquipmentSlot.CHEST, chest);
        mc.player.setItemSlot(EquipmentSlot.HEAD, helmet);
        // The bare item's hover name is the plain name that the tooltip's first line prefixes with
        // "+3 ".
        String chestName = new ItemStack(TestHost.IRON_CHESTPLATE).getHoverName().getString();

        String text = tooltip(chest);
        assertTrue(text.startsWith("+3 " + chestName + "\n"), text);
        for (String part : List.of("Relic +3/+9", "Main Stat\n   \u26e8 DEF", "Sub-Stats\n   \u2726 Crit Rate",
                "EXP \u2591", "0/300 (0%)", "Iron Set (2/4)", "\u2714 2-Piece: +10% DEF%")) {
            assertTrue(text.contains(part), part + " in\n" + text);
        }
        // Level 9 equals the Rare cap of +9, so the EXP bar is ten full blocks followed by MAX.
        assertTrue(tooltip(helmet).contains("EXP \u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588 MAX"));

        // With the relic tooltip turned off, the "+3" name prefix stays but the relic section
        // goes.
        RelicConfig.SHOW_RELIC_TOOLTIP.set(false);
        try {
            text = tooltip(chest);
            assertTrue(text.startsWith("+3 " + chestName), text);
            assertFalse(text.contains("Relic +3/+9") || text.contains("Main Stat"), text);
        } finally {
            // The setting is restored in `finally` so later tests see the default even if an
            // assertion fails.
            RelicConfig.SHOW_RELIC_TOOLTIP.set(true);
        }

        // Each material's tooltip opens with its own star-framed title, followed by what it does.
        text = tooltip(new ItemStack(ModItems.ASTER_CORE_TIER1.get()));
        assertTrue(text.startsWith("\u2726\u2726\u2726 Aster Core \u2726\u2726\u2726\n"), text);
        assertTrue(text.contains("Tier 1") && text.contains("Relic EXP  +" + RelicConfig.ASTER_CORE_T1_XP.get()), text);
        text = tooltip(new ItemStack(ModItems.DUST_OF_ENLIGHTENMENT.get()));
        assertTrue(text.startsWith("\u2726\u2726\u2726 Dust of Enlightenment \u2726\u2726\u2726\n"), text);
        assertTrue(text.contains("Effect  Reroll Sub-Stats"), text);
        text = tooltip(new ItemStack(ModItems.RESONANCE_CORE_LVL1.get()));
        assertTrue(text.startsWith("\u2726 Resonance Core I \u2726\n"), text);
        assertTrue(text.contains("Ascends  Common \u2192 Uncommon"), text);
    }

    @Test
    void keyIOpensStatSummaryAndIOrEscapeClosesIt() {
        TestHost.player(false);
        Minecraft mc = Minecraft.getInstance();
        mc.player.setItemSlot(EquipmentSlot.CHEST, relic(TestHost.IRON_CHESTPLATE, ItemRarityTier.RARE, 3, StatType.DEF_FLAT, 2.0));
        mc.player.setItemSlot(EquipmentSlot.HEAD, relic(TestHost.IRON_HELMET, ItemRarityTier.RARE, 9, StatType.HP_FLAT, 2.0));

        // The helmet's HP main stat adds 1.2 to the base 20, so the summary's HP row totals 21.2.
        pressMapped(GLFW.GLFW_KEY_I);
        assertInstanceOf(StatSummaryScreen.class, mc.screen);
        String shown = frame();
        for (String part : List.of("Relic Stat Summary", "Base Relic Set Total", " \u26e8 DEF \u2014 +1.2 \u2014 1.2",
                " \u26e8 DEF% \u2014 \u2014 +10% 10%", " \u2764 HP 20 +1.2 \u2014 21.2", "Equipped Relics",
                "\u2617 +3 item.minecraft.iron_", "\u2616 +9 ", "Set Bonuses", "Iron Set (2/4)", "\u2714 2-Piece: +10% DEF%")) {
            assertTrue(shown.contains(part), part + " in\n" + shown);
        }

        mc.screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_I, 0, 0));
        assertNull(mc.screen);
        // The screen is reopened first, then closed with Escape instead.
        pressMapped(GLFW.GLFW_KEY_I);
        mc.screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        assertNull(mc.screen);

        // With another screen open the press is used up and opens nothing, now or later.
        Screen other = new Screen(Component.literal("Other")) {
        };
        mc.setScreen(other);
        pressMapped(GLFW.GLFW_KEY_I);
        assertSame(other, mc.screen);
        mc.setScreen(null);
        // The release after that screen closes must not open the summary either, so the earlier
        // press was not kept for later.
        NeoForge.EVENT_BUS.post(new InputEvent.Key(GLFW.GLFW_KEY_I, GLFW.GLFW_RELEASE));
        assertNull(mc.screen);
    }
}
