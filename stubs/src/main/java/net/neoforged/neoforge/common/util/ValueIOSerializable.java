// Stand-in for NeoForge's ValueIOSerializable (host, not rebuilt): only what this mod calls.
package net.neoforged.neoforge.common.util;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Data that saves itself to a ValueOutput and loads from a ValueInput (used by serializable attachments). */
public interface ValueIOSerializable {
    void serialize(ValueOutput output);

    void deserialize(ValueInput input);
}
