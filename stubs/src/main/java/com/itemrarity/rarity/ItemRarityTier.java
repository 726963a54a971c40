// Replacement for the Item Rarity mod's ItemRarityTier (outside code that can't be had): a small working version.
package com.itemrarity.rarity;

import java.awt.Color;
import java.util.Locale;

/** The seven tiers, lowest first; colours are opaque ARGB. */
public enum ItemRarityTier {
    COMMON(0xFFFFFFFF, false, false),
    UNCOMMON(0xFF55FF55, false, false),
    RARE(0xFF5599FF, false, false),
    EPIC(0xFFAA55FF, false, false),
    LEGENDARY(0xFFFFAA00, false, false),
    MYTHICAL(0xFFFF5555, true, false),
    SUPREME(0xFFFF55FF, true, true);

    private static final long CYCLE_MS = 3000L;

    private final int baseColor;
    private final boolean chroma;
    private final boolean animatedBorder;

    ItemRarityTier(int baseColor, boolean chroma, boolean animatedBorder) {
        this.baseColor = baseColor;
        this.chroma = chroma;
        this.animatedBorder = animatedBorder;
    }

    public int getBaseColor() {
        return baseColor;
    }

    /** Chroma tiers draw their name as a moving rainbow, one colour per character. */
    public boolean hasChroma() {
        return chroma;
    }

    public int getChromaColorForChar(int index, int length) {
        if (!chroma) return baseColor;
        float phase = (System.currentTimeMillis() % CYCLE_MS) / (float) CYCLE_MS;
        float hue = phase + (length <= 0 ? 0.0F : (float) index / length);
        return 0xFF000000 | (Color.HSBtoRGB(hue % 1.0F, 0.65F, 1.0F) & 0xFFFFFF);
    }

    public boolean hasAnimatedBorder() {
        return animatedBorder;
    }

    /** The border colour for this moment (a hue cycle); the base colour for tiers without one. */
    public int getAnimatedBorderColor() {
        if (!animatedBorder) return baseColor;
        float phase = (System.currentTimeMillis() % CYCLE_MS) / (float) CYCLE_MS;
        return 0xFF000000 | (Color.HSBtoRGB(phase, 0.7F, 1.0F) & 0xFFFFFF);
    }

    /** The tier with this name (any case), or null. */
    public static ItemRarityTier fromString(String name) {
        if (name == null) return null;
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
