/*
 * Registers the Aster Table menu type under the solsrelicsystem namespace through a deferred
 * register, which must be attached to the mod event bus to take effect.
 */
package com.velrovel.menu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModMenuTypes {
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "solsrelicsystem");

    public static final DeferredHolder<MenuType<?>, MenuType<AsterTableMenu>> ASTER_TABLE =
            MENUS.register("aster_table", () -> new MenuType<>(AsterTableMenu::new, FeatureFlags.VANILLA_SET));
}
