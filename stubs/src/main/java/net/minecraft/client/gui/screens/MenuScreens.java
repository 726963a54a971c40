// Stand-in for Minecraft's MenuScreens (host, not rebuilt): menu type -> screen constructor, and the client side of opening a menu.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    /** Filled through RegisterMenuScreensEvent. */
    public static <M extends AbstractContainerMenu, U extends Screen> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        // A second registration for a type replaces the first here; the game throws
        // IllegalStateException.
        SCREENS.put(type, constructor);
    }

    /**
     * What the client does when the server opens a menu: builds the client menu from the type's factory
     * with the local player's inventory, makes it the player's containerMenu, and shows the registered screen.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void open(MenuType<?> type, int containerId, Component title) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ScreenConstructor constructor = SCREENS.get(type);
        if (player == null || constructor == null) return;
        Inventory inventory = player.getInventory();
        AbstractContainerMenu menu = type.create(containerId, inventory);
        player.containerMenu = menu;
        mc.setScreen(constructor.create(menu, inventory, title));
    }

    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
