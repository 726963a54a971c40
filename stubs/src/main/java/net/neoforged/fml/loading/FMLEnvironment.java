// Stand-in for NeoForge FML's FMLEnvironment (loader, not rebuilt): only what this mod calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private FMLEnvironment() {
    }

    /** CLIENT: one process holds the integrated server and the client. */
    public static Dist getDist() {
        return Dist.CLIENT;
    }
}
