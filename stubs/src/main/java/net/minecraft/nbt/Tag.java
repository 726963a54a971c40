// Stand-in for Minecraft's Tag (host, not rebuilt): the common type of CompoundTag and ListTag.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
