// Stand-in for NeoForge's PlayerTickEvent (host, not rebuilt): only what this mod calls.
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public abstract class PlayerTickEvent extends Event {
    private final Player player;

    protected PlayerTickEvent(Player player) {
        this.player = player;
    }

    /**
     * The ticking player. Generic so that both `Player p = event.getEntity()` and
     * `event.getEntity() instanceof Player p` compile on Java 17; the mod does both.
     */
    @SuppressWarnings("unchecked")
    public <T extends LivingEntity> T getEntity() {
        // Unchecked cast; NeoForge's getEntity simply returns Player.
        return (T) player;
    }

    public static class Post extends PlayerTickEvent {
        public Post(Player player) {
            super(player);
        }
    }
}
