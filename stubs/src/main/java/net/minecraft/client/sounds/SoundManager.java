// Stand-in for Minecraft's SoundManager (host, not rebuilt): sounds are accepted and dropped.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    public void play(SimpleSoundInstance sound) {
    }
}
