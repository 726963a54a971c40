/*
 * Registers one key mapping under its own category and, on each key input event, opens
 * StatSummaryScreen when that key was clicked. The mapping field stays null until
 * onRegisterKeyMappings runs, so key events before registration do nothing.
 */
package com.velrovel.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public class RelicKeyBindings {

    public static final KeyMapping.Category CATEGORY = new KeyMapping.Category(
            Identifier.fromNamespaceAndPath("solsrelicsystem", "main"));

    public static KeyMapping OPEN_STAT_SCREEN;

    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // The category must be registered before any KeyMapping that references it.
        event.registerCategory(CATEGORY);

        // Default to I.
        OPEN_STAT_SCREEN = new KeyMapping(
                "key.solsrelicsystem.stat_screen",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_I,
                CATEGORY);
        event.register(OPEN_STAT_SCREEN);
    }

    @SubscribeEvent
    public void onKeyInput(InputEvent.Key event) {
        Minecraft mc = Minecraft.getInstance();
        // Ignores keys while no player exists, such as on the title screen.
        if (mc.player == null) return;

        // consumeClick takes one queued press, so each press opens at most one screen.
        if (OPEN_STAT_SCREEN != null && OPEN_STAT_SCREEN.consumeClick()) {
            // Presses made while any other screen is open are consumed but ignored.
            if (mc.screen == null) {
                mc.setScreen(new StatSummaryScreen());
            }
        }
    }
}
