// Stand-in for Minecraft's EntityType (host, not rebuilt): only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;

/** A kind of entity, known by its id (e.g. "minecraft:zombie"); its attributes come from DefaultAttributes. */
public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>("minecraft:player");

    private final String id;

    public EntityType(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
