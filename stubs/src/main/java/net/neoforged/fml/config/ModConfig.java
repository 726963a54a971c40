// Stand-in for NeoForge FML's ModConfig (loader, not rebuilt): only what this mod calls.
package net.neoforged.fml.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** A config registered by a mod: its type, spec and file name (no file is read or written). */
public record ModConfig(Type type, ModConfigSpec spec, String fileName) {
    public enum Type {
        COMMON
    }
}
