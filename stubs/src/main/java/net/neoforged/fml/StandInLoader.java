// Stand-in for the NeoForge/FML loader (host, not rebuilt): boots this mod once per JVM and logs what it registered.
package net.neoforged.fml;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.velrovel.VelroVelMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Does the loader's part: builds the mod bus, constructs the mod, creates the registry entries,
 * posts the mod-bus setup events and RegisterCommandsEvent on the game bus.
 */
public final class StandInLoader {
    private static final Logger LOGGER = LogManager.getLogger("StandInLoader");

    private static boolean booted;
    private static IEventBus modBus;
    private static ModContainer container;
    private static CommandDispatcher<CommandSourceStack> dispatcher;

    private StandInLoader() {
    }

    public static void main(String[] args) {
        Configurator.setRootLevel(Level.INFO);
        boot();
    }

    /** Boots the mod once per JVM; later calls do nothing. */
    public static synchronized void boot() {
        if (booted) {
            return;
        }
        booted = true;
        // One plain bus stands in for the mod bus; NeoForge.EVENT_BUS is used here only to post
        // command registration.
        IEventBus bus = BusBuilder.builder().build();
        container = new ModContainer(VelroVelMod.MOD_ID);
        new VelroVelMod(bus, container);
        modBus = bus;

        List<DeferredRegister<?>> registers = DeferredRegister.createEntries(bus);
        bus.post(new EntityAttributeModificationEvent());
        bus.post(new RegisterPayloadHandlersEvent());
        bus.post(new RegisterKeyMappingsEvent());
        bus.post(new RegisterMenuScreensEvent());
        bus.post(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.INGREDIENTS));
        bus.post(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS));
        FMLCommonSetupEvent common = bus.post(new FMLCommonSetupEvent());
        common.runEnqueuedWork();
        // Client setup is posted with no side check, because FMLEnvironment always reports CLIENT
        // in this host.
        bus.post(new FMLClientSetupEvent());

        dispatcher = new CommandDispatcher<>();
        // Commands are registered once, at boot, while NeoForge posts RegisterCommandsEvent each
        // time a server loads its commands.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));

        logRegistered(registers);
    }

    private static void logRegistered(List<DeferredRegister<?>> registers) {
        for (DeferredRegister<?> reg : registers) {
            List<String> ids = new ArrayList<>();
            for (DeferredHolder<?, ?> holder : reg.getEntries()) {
                ids.add(holder.getId().toString());
            }
            LOGGER.info("Registered {} {}: {}", ids.size(), reg.getRegistryKey().location().getPath(), ids);
        }
        List<String> payloads = new ArrayList<>();
        PayloadRegistrar.all().forEach((id, r) -> payloads.add(id + (r.toServer() ? " (to server)" : " (to client)")));
        payloads.sort(null);
        LOGGER.info("Registered {} payloads: {}", payloads.size(), payloads);
        List<String> commands = new ArrayList<>();
        for (ArgumentBuilder<CommandSourceStack, ?> root : dispatcher.getRoots()) {
            if (root instanceof LiteralArgumentBuilder<?> literal) {
                commands.add("/" + literal.getLiteral());
            }
        }
        LOGGER.info("Registered {} commands: {}", commands.size(), commands);
    }

    public static IEventBus modBus() {
        boot();
        return modBus;
    }

    public static ModContainer container() {
        boot();
        return container;
    }

    public static CommandDispatcher<CommandSourceStack> dispatcher() {
        boot();
        return dispatcher;
    }
}
