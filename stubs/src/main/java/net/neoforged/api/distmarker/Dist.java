// Stand-in for NeoForge FML's Dist (loader, not rebuilt): only what this mod calls.
package net.neoforged.api.distmarker;

public enum Dist {
    /**
     * There is no DEDICATED_SERVER here, unlike FML.
     */
    CLIENT
}
