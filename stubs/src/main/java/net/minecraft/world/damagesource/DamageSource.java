// Stand-in for Minecraft's DamageSource (host, not rebuilt): only what this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;

    /** @param msgId the damage type's message id, e.g. "player", "mob", "arrow" */
    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public String getMsgId() {
        return msgId;
    }

    /** The entity that hit (an arrow, or the attacker itself in melee). */
    public Entity getDirectEntity() {
        return directEntity;
    }

    /** The entity responsible (the shooter, or the attacker). */
    public Entity getEntity() {
        return causingEntity;
    }
}
