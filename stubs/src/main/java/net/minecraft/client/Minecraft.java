// Stand-in for Minecraft's Minecraft (host, not rebuilt): the one client of this process.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

/** Holds the local player, level, open screen, font, options, window and mouse; tests set player and level. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Font font = new Font();
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler();
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** The old screen is told it was removed; the new one gets the GUI size and its init runs. */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        this.screen = screen;
        if (old != null) {
            old.removed();
        }
        // A null screen stays null here, whereas the game then shows the title screen when no
        // level is loaded, or the death screen for a dead player.
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /**
     * Draws one frame as the game does: first the server handles what the client sent since the last
     * frame (ClientPacketDistributor.flush), then the HUD (RenderGuiEvent.Post), then, with a screen open,
     * ScreenEvent.Render.Pre, the screen (unless Pre was cancelled) and ScreenEvent.Render.Post, at the
     * current mouse position. Returns what the frame recorded.
     */
    public GuiGraphics renderFrame() {
        ClientPacketDistributor.flush();
        GuiGraphics gfx = new GuiGraphics();
        int mouseX = (int) (mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
        int mouseY = (int) (mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(gfx));
        Screen current = screen;
        if (current != null
                && !NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(current, gfx, mouseX, mouseY, 0f)).isCanceled()) {
            current.render(gfx, mouseX, mouseY, 0f);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(current, gfx, mouseX, mouseY, 0f));
        }
        return gfx;
    }
}
