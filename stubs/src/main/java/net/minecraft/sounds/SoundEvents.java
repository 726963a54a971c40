// Stand-in for Minecraft's SoundEvents (host, not rebuilt): the sounds this mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public class SoundEvents {
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = new SoundEvent("entity.experience_orb.pickup");
    /**
     * Holder.direct wraps unregistered events, unlike Minecraft's registry references, so these
     * holders carry no registry key.
     */
    public static final Holder<SoundEvent> ITEM_BREAK = Holder.direct(new SoundEvent("entity.item.break"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = Holder.direct(new SoundEvent("block.note_block.bass"));
    public static final Holder<SoundEvent> NOTE_BLOCK_HAT = Holder.direct(new SoundEvent("block.note_block.hat"));
    public static final SoundEvent PLAYER_LEVELUP = new SoundEvent("entity.player.levelup");
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(new SoundEvent("ui.button.click"));
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = new SoundEvent("ui.toast.challenge_complete");
    public static final SoundEvent UI_TOAST_IN = new SoundEvent("ui.toast.in");
}
