// Stand-in for Minecraft's FeatureFlagSet (host, not rebuilt): a set of feature flags (only vanilla here).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    FeatureFlagSet() {
    }
}
