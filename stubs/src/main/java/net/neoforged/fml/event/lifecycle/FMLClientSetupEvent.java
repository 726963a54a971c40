// Stand-in for NeoForge FML's FMLClientSetupEvent (loader, not rebuilt): only what this mod calls.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
}
