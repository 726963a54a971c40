// Stand-in for NeoForge's ItemAbility (host, not rebuilt): the type of ItemAbilities' constants.
package net.neoforged.neoforge.common;

/** A named action an item may perform; ItemStack.canPerformAction decides which items can. */
public record ItemAbility(String name) {
}
