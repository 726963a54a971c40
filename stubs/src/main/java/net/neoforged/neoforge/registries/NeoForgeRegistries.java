// Stand-in for NeoForge's NeoForgeRegistries (host, not rebuilt): only what this mod calls.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.attachment.AttachmentType;

/** The registry is BuiltInRegistries.registry(ATTACHMENT_TYPES), made on first request. */
public final class NeoForgeRegistries {
    /**
     * Unlike NeoForge, where ATTACHMENT_TYPES is the registry itself and this key lives in
     * NeoForgeRegistries.Keys.
     */
    public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES =
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", "attachment_types"));

    private NeoForgeRegistries() {
    }
}
