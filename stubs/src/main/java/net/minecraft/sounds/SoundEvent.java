// Stand-in for Minecraft's SoundEvent (host, not rebuilt): a named sound; sounds are accepted and dropped.
package net.minecraft.sounds;

public class SoundEvent {
    private final String name;

    public SoundEvent(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
