// Stand-in for NeoForge's ItemAbilities (host, not rebuilt): only what this mod calls.
package net.neoforged.neoforge.common;

public final class ItemAbilities {
    public static final ItemAbility SWORD_SWEEP = new ItemAbility("sword_sweep");
    public static final ItemAbility TRIDENT_THROW = new ItemAbility("trident_throw");

    private ItemAbilities() {
    }
}
