/*
 * Wires the mod's content and behaviour into NeoForge when the loader constructs this class. The
 * constructor runs first: it attaches lifecycle, creative-tab, attribute, key-mapping, screen and
 * network listeners to the mod event bus and binds the deferred registers. It then rewrites and
 * registers the common TOML config and loads the JSON configs. Later the loader fires common
 * setup, which registers the gameplay handler instances on the global game bus. On the physical
 * client only, client setup follows and registers the tooltip, overlay and key-binding handlers.
 */
package com.velrovel;

import com.velrovel.attribute.ModAttributes;
import com.velrovel.block.ModBlocks;
import com.velrovel.client.AsterCoreConfirmOverlay;
import com.velrovel.client.AsterTableScreen;
import com.velrovel.client.ClientDisconnectHandler;
import com.velrovel.client.DustRerollOverlay;
import com.velrovel.client.MilestoneUpgradeOverlay;
import com.velrovel.client.PhantomSlotOverlay;
import com.velrovel.client.RecycleConfirmOverlay;
import com.velrovel.client.RelicKeyBindings;
import com.velrovel.client.ResonanceAscensionOverlay;
import com.velrovel.command.RelicCommands;
import com.velrovel.config.RelicConfig;
import com.velrovel.core.DustRerollManager;
import com.velrovel.core.RelicRarityBridge;
import com.velrovel.handler.AnvilHandler;
import com.velrovel.handler.AsterCoreDropHandler;
import com.velrovel.handler.AsterTableAdvancementHandler;
import com.velrovel.handler.ChestLootHandler;
import com.velrovel.handler.CritDamageHandler;
import com.velrovel.handler.DustDropHandler;
import com.velrovel.handler.FixedRelicStackCleanupHandler;
import com.velrovel.handler.PhantomCombatLockHandler;
import com.velrovel.handler.PhantomSlotHandler;
import com.velrovel.handler.PhantomWeaponRestrictionHandler;
import com.velrovel.handler.RelicAssignmentHandler;
import com.velrovel.handler.RelicAttributeHandler;
import com.velrovel.handler.RelicDurabilityHandler;
import com.velrovel.handler.RelicNameHandler;
import com.velrovel.handler.RelicTooltipHandler;
import com.velrovel.handler.SetBonusHandler;
import com.velrovel.handler.UniversalDamageHandler;
import com.velrovel.item.ModItems;
import com.velrovel.menu.ModMenuTypes;
import com.velrovel.network.RelicNetworkHandler;

import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mod entry point: registers content, config, network and event handlers.
 */
@Mod("solsrelicsystem")
public class VelroVelMod {
    
    public static final String MOD_ID = "solsrelicsystem";
    public static final String MOD_NAME = "sols_relicsystem";
    public static final String VERSION = "1.57";
    
    /**
     * MOD_NAME names the logger and prefixes every setup log line below.
     */
    public static final Logger LOGGER = LogManager.getLogger(MOD_NAME);
    
    /**
     * Set once in the constructor, so getInstance returns null until the loader has built the mod.
     */
    private static VelroVelMod instance;
    
    public VelroVelMod(IEventBus modEventBus, ModContainer modContainer) {
        instance = this;
        
        // These method references are only queued; they run later, when the loader posts each
        // event on the mod bus.
        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(this::clientSetup);
        modEventBus.addListener(this::addCreativeTabItems);
        modEventBus.addListener(ModAttributes::onEntityAttributeModification);
        
        // Key mappings and screen registration are attached only on the physical client, so a
        // dedicated server never reaches these client listeners.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            modEventBus.addListener(RelicKeyBindings::onRegisterKeyMappings);
            modEventBus.addListener(AsterTableScreen::registerScreens);
        }
        
        // Deferred registers must be bound to the mod bus here in the constructor, before registry
        // events fire, or their holders never resolve and later get() calls fail.
        ModAttributes.ATTRIBUTES.register(modEventBus);
        ModBlocks.BLOCKS.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
        ModMenuTypes.MENUS.register(modEventBus);
        // PhantomSlotHandler is hooked to the mod bus here and, separately, registered as an
        // instance on the game bus in commonSetup.
        PhantomSlotHandler.register(modEventBus);
        ChestLootHandler.register(modEventBus);
        
        // Network registration is also a deferred listener and runs when the loader posts the
        // payload registration event.
        modEventBus.addListener(RelicNetworkHandler::register);
        
        // A legacy common toml is rewritten before the spec that reads it is registered.
        RelicConfig.migrateLegacyCommonConfig(FMLPaths.CONFIGDIR.get());
        
        modContainer.registerConfig(ModConfig.Type.COMMON, RelicConfig.COMMON_SPEC, "solsrelicsystem-common.toml");
        
        // Load JSON config files from the config directory
        RelicConfig.loadJsonConfigs(FMLPaths.CONFIGDIR.get());
        
        LOGGER.info("{} v{} by kestrelworks - Loading...", MOD_NAME, VERSION);
    }
    
    /**
     * Fires once per creative tab; tab keys are compared by identity, so each item lands only in
     * its named tab, in call order.
     */
    private void addCreativeTabItems(BuildCreativeModeTabContentsEvent event) {
        // Add cores and dust to the Ingredients tab
        if (event.getTabKey() == CreativeModeTabs.INGREDIENTS) {
            event.accept(ModItems.ASTER_CORE_TIER1.get());
            event.accept(ModItems.ASTER_CORE_TIER2.get());
            event.accept(ModItems.ASTER_CORE_TIER3.get());
            event.accept(ModItems.DUST_OF_ENLIGHTENMENT.get());
            event.accept(ModItems.RESONANCE_CORE_LVL1.get());
            event.accept(ModItems.RESONANCE_CORE_LVL2.get());
            event.accept(ModItems.RESONANCE_CORE_LVL3.get());
            event.accept(ModItems.RESONANCE_CORE_LVL4.get());
            event.accept(ModItems.RESONANCE_CORE_LVL5.get());
            event.accept(ModItems.RESONANCE_CORE_LVL6.get());
        }
        // Add Aster Table to the Functional Blocks tab
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            event.accept(ModItems.ASTER_TABLE.get());
        }
    }
    
    /**
     * Runs on the mod bus after registries are built. enqueueWork defers rarity registration to
     * the main thread, while the handler registrations below run immediately on the setup thread.
     */
    private void commonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("{} - Common Setup", MOD_NAME);
        
        // Register custom Rarity entries for fixed relic tiers
        event.enqueueWork(RelicRarityBridge::registerFixedRarities);
        
        // Each handler is registered as an instance, so its non-static event methods receive
        // game-bus events. A handler class registered twice would receive every event twice.
        NeoForge.EVENT_BUS.register(new CritDamageHandler());
        NeoForge.EVENT_BUS.register(new UniversalDamageHandler());
        NeoForge.EVENT_BUS.register(new RelicAssignmentHandler());
        NeoForge.EVENT_BUS.register(new AnvilHandler());
        NeoForge.EVENT_BUS.register(new AsterCoreDropHandler());
        NeoForge.EVENT_BUS.register(new AsterTableAdvancementHandler());
        NeoForge.EVENT_BUS.register(new DustDropHandler());
        NeoForge.EVENT_BUS.register(new FixedRelicStackCleanupHandler());
        NeoForge.EVENT_BUS.register(new DustRerollManager());
        NeoForge.EVENT_BUS.register(new SetBonusHandler());
        NeoForge.EVENT_BUS.register(new RelicAttributeHandler());
        NeoForge.EVENT_BUS.register(new RelicDurabilityHandler());
        NeoForge.EVENT_BUS.register(new PhantomSlotHandler());
        NeoForge.EVENT_BUS.register(new PhantomCombatLockHandler());
        NeoForge.EVENT_BUS.register(new PhantomWeaponRestrictionHandler());
        NeoForge.EVENT_BUS.register(new RelicCommands());
        
        LOGGER.info("{} - Common setup complete", MOD_NAME);
    }
    
    /**
     * Fires only on the physical client, so these render-side handlers are never registered on a
     * dedicated server.
     */
    private void clientSetup(FMLClientSetupEvent event) {
        LOGGER.info("{} - Client Setup", MOD_NAME);
        
        NeoForge.EVENT_BUS.register(new RelicTooltipHandler());
        NeoForge.EVENT_BUS.register(new RelicNameHandler());
        NeoForge.EVENT_BUS.register(new MilestoneUpgradeOverlay());
        NeoForge.EVENT_BUS.register(new DustRerollOverlay());
        NeoForge.EVENT_BUS.register(new AsterCoreConfirmOverlay());
        NeoForge.EVENT_BUS.register(new ResonanceAscensionOverlay());
        NeoForge.EVENT_BUS.register(new RecycleConfirmOverlay());
        NeoForge.EVENT_BUS.register(new PhantomSlotOverlay());
        NeoForge.EVENT_BUS.register(new ClientDisconnectHandler());
        NeoForge.EVENT_BUS.register(new RelicKeyBindings());
        
        LOGGER.info("{} - Client setup complete", MOD_NAME);
    }
    
    public static VelroVelMod getInstance() {
        return instance;
    }
}
