package com.velrovel.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velrovel.VelroVelMod;
import com.velrovel.config.RelicConfig;
import com.velrovel.util.RelicText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Manages armor set bonuses based on equipped armor pieces.
 * 
 * Set Bonus Duality System:
 * - Material Sets: Based on material type|2/4 pieces|ignores custom items
 * - Custom Named Sets: specific listed items only|configurable per-set bonuses|overrides material
 * 
 * Items that belong to a custom set never count towards their material set.
 */
public class SetBonusManager {

    /**
     * Only these four slots are counted, so held items never contribute to a set. At most four
     * pieces can match, which is why 4 is the highest tier checked.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
    };

    // Loaded set definitions from JSON
    private static final Map<String, LoadedSetData> loadedMaterialSets = new LinkedHashMap<>();
    private static final Map<String, LoadedSetData> loadedCustomSets = new LinkedHashMap<>();
    /**
     * Maps a lowercased item registry name such as "minecraft:iron_helmet" to the custom set ID it
     * belongs to. If two custom sets list the same item, the set parsed later replaces the earlier
     * one here.
     */
    private static final Map<String, String> itemRegistryToCustomSetId = new HashMap<>();
    /**
     * Stays false until the first loadFromJson call finishes. Until then getSetBonusData serves
     * only the built-in and hash-derived defaults.
     */
    private static boolean jsonLoaded = false;

    // Stores loaded data for a set (used for both material and custom sets)
    public static class LoadedSetData {
        public String name = "";
        public String lore = "";
        public String nameKey = "";
        public String loreKey = "";
        public List<String> items = new ArrayList<>();  // For custom sets
        /**
         * Bonus maps keep insertion order, so generated descriptions list stats in the order they
         * were defined.
         */
        public Map<StatType, Double> twoPieceBonuses = new LinkedHashMap<>();
        public Map<StatType, Double> fourPieceBonuses = new LinkedHashMap<>();

        public String getTwoPieceDesc() {
            return generateBonusDescription(twoPieceBonuses);
        }

        public String getFourPieceDesc() {
            return generateBonusDescription(fourPieceBonuses);
        }
    }

    /**
     * Represents a set configuration with bonuses for 2 and 4 piece.
     */
    static class SetBonusData {
        final String twoPieceDesc;
        final Map<StatType, Double> twoPieceBonuses;
        final double twoPieceCritRate;
        final double twoPieceCritDmg;

        final String fourPieceDesc;
        final Map<StatType, Double> fourPieceBonuses;
        final double fourPieceCritRate;
        final double fourPieceCritDmg;

        SetBonusData(String twoPieceDesc, Map<StatType, Double> twoPieceBonuses, double twoCr, double twoCd,
                      String fourPieceDesc, Map<StatType, Double> fourPieceBonuses, double fourCr, double fourCd) {
            this.twoPieceDesc = twoPieceDesc;
            this.twoPieceBonuses = twoPieceBonuses;
            this.twoPieceCritRate = twoCr;
            this.twoPieceCritDmg = twoCd;
            this.fourPieceDesc = fourPieceDesc;
            this.fourPieceBonuses = fourPieceBonuses;
            this.fourPieceCritRate = fourCr;
            this.fourPieceCritDmg = fourCd;
        }

        /** Convert a LoadedSetData to SetBonusData. */
        static SetBonusData fromLoaded(LoadedSetData loaded) {
            // The crit fields duplicate the CRIT_RATE and CRIT_DAMAGE entries of each map and
            // default to 0 when the map lacks them.
            return new SetBonusData(
                generateBonusDescription(loaded.twoPieceBonuses),
                loaded.twoPieceBonuses,
                loaded.twoPieceBonuses.getOrDefault(StatType.CRIT_RATE, 0.0),
                loaded.twoPieceBonuses.getOrDefault(StatType.CRIT_DAMAGE, 0.0),
                generateBonusDescription(loaded.fourPieceBonuses),
                loaded.fourPieceBonuses,
                loaded.fourPieceBonuses.getOrDefault(StatType.CRIT_RATE, 0.0),
                loaded.fourPieceBonuses.getOrDefault(StatType.CRIT_DAMAGE, 0.0)
            );
        }
    }

    // ==================== JSON LOADING ====================

    /**
     * Load set definitions from parsed JSON.
     * @param root The root object. If it contains a "material_sets" object, parses that;
     *             otherwise parses the flat root keys as material sets. "custom_sets" is parsed when present.
     */
    public static void loadFromJson(JsonObject root) {
        // All three maps are cleared before parsing, so a reload fully replaces the previous
        // definitions rather than merging with them.
        loadedMaterialSets.clear();
        loadedCustomSets.clear();
        itemRegistryToCustomSetId.clear();

        // Parse material_sets or root-level keys
        if (root.has("material_sets") && root.get("material_sets").isJsonObject()) {
            JsonObject materialSets = root.getAsJsonObject("material_sets");
            for (var entry : materialSets.entrySet()) {
                // Material keys are lowercased so lookups can lowercase their argument and match.
                // Custom set IDs below keep their case, so custom lookups must use the exact key.
                String material = entry.getKey().toLowerCase();
                // Keys starting with "_" are skipped, which lets the JSON carry comment or
                // metadata entries. Non-object values are ignored silently.
                if (material.startsWith("_") || !entry.getValue().isJsonObject()) continue;

                LoadedSetData data = parseSetData(entry.getValue().getAsJsonObject());
                // This fallback runs while the maps are still being filled, so it normally yields
                // the formatted key, e.g. "dark_steel" becomes "Dark Steel".
                if (data.name.isEmpty()) data.name = getDisplayName(material);
                loadedMaterialSets.put(material, data);
            }
        } else {
            // Flat format: root keys are material names
            for (var entry : root.entrySet()) {
                String key = entry.getKey().toLowerCase();
                // In the flat format the root also holds the sections themselves, so their names
                // are excluded from being read as materials.
                if (key.startsWith("_") || key.equals("custom_sets") || key.equals("material_sets")) continue;
                if (!entry.getValue().isJsonObject()) continue;

                LoadedSetData data = parseSetData(entry.getValue().getAsJsonObject());
                if (data.name.isEmpty()) data.name = getDisplayName(key);
                loadedMaterialSets.put(key, data);
            }
        }

        // Parse custom_sets
        if (root.has("custom_sets") && root.get("custom_sets").isJsonObject()) {
            JsonObject customSets = root.getAsJsonObject("custom_sets");
            for (var entry : customSets.entrySet()) {
                String setId = entry.getKey();
                if (setId.startsWith("_") || !entry.getValue().isJsonObject()) continue;

                LoadedSetData data = parseSetData(entry.getValue().getAsJsonObject());
                if (data.name.isEmpty()) data.name = getDisplayName(setId);
                loadedCustomSets.put(setId, data);

                // Map item registry names to this custom set ID
                for (String itemName : data.items) {
                    // The items were already lowercased in parseSetData. Lowercasing again keeps
                    // this map consistent with the lowercased lookup in getCustomSetIdForItem.
                    itemRegistryToCustomSetId.put(itemName.toLowerCase(), setId);
                }
            }
        }

        // This is set only after every map is filled, so the JSON data is used as soon as the flag
        // is true.
        jsonLoaded = true;
        VelroVelMod.LOGGER.info("Loaded {} material sets and {} custom sets from JSON",
                loadedMaterialSets.size(), loadedCustomSets.size());
    }

    /** Parse a single set definition object (shared by material and custom sets). */
    private static LoadedSetData parseSetData(JsonObject setJson) {
        LoadedSetData data = new LoadedSetData();

        if (setJson.has("name")) data.name = setJson.get("name").getAsString();
        if (setJson.has("lore")) data.lore = setJson.get("lore").getAsString();
        if (setJson.has("name_key")) data.nameKey = setJson.get("name_key").getAsString();
        if (setJson.has("lore_key")) data.loreKey = setJson.get("lore_key").getAsString();

        // Items list (custom sets only)
        if (setJson.has("items") && setJson.get("items").isJsonArray()) {
            for (var el : setJson.getAsJsonArray("items")) {
                // The value must be a JSON primitive; getAsString throws on objects or arrays.
                // Blank entries and "_"-prefixed entries are dropped.
                String item = el.getAsString().trim().toLowerCase();
                if (!item.isEmpty() && !item.startsWith("_")) {
                    data.items.add(item);
                }
            }
        }

        // A missing or non-object "2piece" leaves the empty map in place, which means no 2-piece
        // bonus.
        if (setJson.has("2piece") && setJson.get("2piece").isJsonObject()) {
            data.twoPieceBonuses = parseBonusMap(setJson.getAsJsonObject("2piece"));
        }
        if (setJson.has("4piece") && setJson.get("4piece").isJsonObject()) {
            data.fourPieceBonuses = parseBonusMap(setJson.getAsJsonObject("4piece"));
        }

        return data;
    }

    private static Map<StatType, Double> parseBonusMap(JsonObject bonusJson) {
        Map<StatType, Double> map = new LinkedHashMap<>();
        for (var entry : bonusJson.entrySet()) {
            // Unrecognized stat names return null and are dropped without error. Non-numeric
            // values make getAsDouble throw and abort the whole load.
            StatType type = StatType.fromString(entry.getKey());
            if (type != null) {
                map.put(type, entry.getValue().getAsDouble());
            }
        }
        return map;
    }

    // ==================== SET IDENTIFICATION ====================

    /**
     * Gets material counts for ARMOR items only (excludes custom set pieces).
     * Weapons are handled separately for weapon effects.
     */
    public static Map<String, Integer> getArmorMaterialCounts(Player player) {
        Map<String, Integer> counts = new HashMap<>();

        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack stack = player.getItemBySlot(slot);
            if (stack.isEmpty()) continue;
            // Items without an armor material key are not material-set pieces. This includes
            // non-armor items placed in armor slots.
            if (RelicDataManager.getArmorMaterialKey(stack) == null) continue;
            // Pieces listed in any custom set are excluded here so they count only toward that
            // custom set, never toward their material.
            if (getCustomSetIdForItem(stack) != null) continue;

            String materialName = RelicDataManager.getArmorMaterialKey(stack);
            if (materialName != null) {
                // Strips the namespace so "minecraft:iron" and "othermod:iron" both count as
                // "iron". Everything up to the first colon is removed.
                if (materialName.contains(":")) {
                    materialName = materialName.substring(materialName.indexOf(":") + 1);
                }
                counts.merge(materialName, 1, Integer::sum);
            }
        }

        return counts;
    }

    /**
     * Counts how many pieces of a given material are equipped (armor only).
     * Excludes custom set pieces which use separate bonus system.
     */
    public static int countSetPieces(Player player, String material) {
        int count = 0;

        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack stack = player.getItemBySlot(slot);
            if (stack.isEmpty()) continue;
            if (RelicDataManager.getArmorMaterialKey(stack) == null) continue;
            // Uses the same exclusions as getArmorMaterialCounts, so the two methods agree on
            // which pieces count.
            if (getCustomSetIdForItem(stack) != null) continue;

            String matName = RelicDataManager.getArmorMaterialKey(stack);
            if (matName != null) {
                if (matName.contains(":")) {
                    matName = matName.substring(matName.indexOf(":") + 1);
                }
                // The stored name keeps its case while the argument is lowercased, so the
                // comparison matches only when the material key is lowercase.
                if (matName.equals(material.toLowerCase())) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Counts how many pieces of a custom named set are equipped in the armor slots.
     */
    public static int countCustomSetPieces(Player player, String setId) {
        LoadedSetData data = loadedCustomSets.get(setId);
        // An unknown set ID yields 0 rather than an error.
        if (data == null) return 0;

        int count = 0;

        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack stack = player.getItemBySlot(slot);
            if (!stack.isEmpty()) {
                String regName = getRegistryName(stack);
                // Membership is by exact registry name, so all variants of an item (enchantments,
                // durability) count the same.
                if (regName != null && data.items.contains(regName.toLowerCase())) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Checks if an item belongs to any custom set definition.
     */
    public static String getCustomSetIdForItem(ItemStack stack) {
        if (stack.isEmpty()) return null;
        String regName = getRegistryName(stack);
        if (regName == null) return null;
        return itemRegistryToCustomSetId.get(regName.toLowerCase());
    }

    /**
     * Gets active set bonuses combining both armor material sets and custom sets.
     * Returns empty map if set bonuses are disabled in config.
     */
    public static Map<String, String> getActiveSetBonuses(Player player) {
        // A fresh empty map is returned, so callers may mutate the result.
        if (!RelicConfig.areSetBonusesEnabled()) return new HashMap<>();

        Map<String, String> bonuses = new HashMap<>();

        // Process material sets (armor only)
        Map<String, Integer> counts = getArmorMaterialCounts(player);
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            String material = entry.getKey();
            int count = entry.getValue();
            SetBonusData data = getSetBonusData(material);
            if (data == null) continue;

            // Only the highest reached tier is listed for display. Stat totals in getSetStatBonus,
            // by contrast, add both tiers.
            if (count >= 4) {
                // The key is built from the raw material name, e.g. "iron" gives "Iron (4-Piece)",
                // not the JSON display name.
                bonuses.put(capitalize(material) + " (4-Piece)", data.fourPieceDesc);
            } else if (count >= 2) {
                bonuses.put(capitalize(material) + " (2-Piece)", data.twoPieceDesc);
            }
        }

        // Process custom sets (overrides material bonuses for those items)
        for (Map.Entry<String, LoadedSetData> entry : loadedCustomSets.entrySet()) {
            int count = countCustomSetPieces(player, entry.getKey());
            // Custom sets show a tier only when it defines bonuses. With four pieces and an empty
            // 4-piece map, nothing is shown here.
            if (count >= 4 && !entry.getValue().fourPieceBonuses.isEmpty()) {
                bonuses.put(entry.getValue().name + " (4-Piece)", entry.getValue().getFourPieceDesc());
            } else if (count >= 2 && !entry.getValue().twoPieceBonuses.isEmpty()) {
                bonuses.put(entry.getValue().name + " (2-Piece)", entry.getValue().getTwoPieceDesc());
            }
        }

        return bonuses;
    }

    /**
     * Gets the total crit rate bonus from all active set bonuses.
     */
    public static double getCritRateBonus(Player player) {
        return getSetStatBonus(player, StatType.CRIT_RATE);
    }

    /**
     * Gets the total crit damage bonus from all active set bonuses.
     */
    public static double getCritDamageBonus(Player player) {
        return getSetStatBonus(player, StatType.CRIT_DAMAGE);
    }

    /**
     * Generic method to get total set bonus for any StatType.
     * Sums armor material sets and custom sets.
     * Returns 0 if set bonuses are disabled in config.
     */
    public static double getSetStatBonus(Player player, StatType type) {
        // This check comes first so no inventory scanning happens when set bonuses are off.
        if (!RelicConfig.areSetBonusesEnabled()) return 0;

        double total = 0;

        Map<String, Integer> counts = getArmorMaterialCounts(player);
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            SetBonusData data = getSetBonusData(entry.getKey());
            if (data == null) continue;

            int count = entry.getValue();
            // The tiers stack. At 4 pieces both the 2-piece and 4-piece values are added. For
            // example, four default netherite pieces give ATK_PERCENT 10 + 15 = 25.
            if (count >= 2 && data.twoPieceBonuses.containsKey(type)) {
                total += data.twoPieceBonuses.get(type);
            }
            if (count >= 4 && data.fourPieceBonuses.containsKey(type)) {
                total += data.fourPieceBonuses.get(type);
            }
        }

        // Add custom set bonuses (override material bonuses for those items)
        for (Map.Entry<String, LoadedSetData> entry : loadedCustomSets.entrySet()) {
            int count = countCustomSetPieces(player, entry.getKey());
            LoadedSetData data = entry.getValue();

            if (count >= 2 && data.twoPieceBonuses.containsKey(type)) {
                total += data.twoPieceBonuses.get(type);
            }
            if (count >= 4 && data.fourPieceBonuses.containsKey(type)) {
                total += data.fourPieceBonuses.get(type);
            }
        }

        return total;
    }

    /**
     * Gets the material key of an item, including any namespace prefix.
     */
    public static String getMaterialName(ItemStack stack) {
        if (stack.isEmpty()) return null;
        return RelicDataManager.getArmorMaterialKey(stack);
    }

    /**
     * Gets the clean material name of an item, stripping namespace.
     */
    public static String getCleanMaterialName(ItemStack stack) {
        if (stack.isEmpty()) return null;
        String name = RelicDataManager.getArmorMaterialKey(stack);
        if (name == null) return null;
        if (name.contains(":")) {
            name = name.substring(name.indexOf(":") + 1);
        }
        return name;
    }

    // ==================== UNIFIED SET IDENTIFICATION ====================

    /** Type of set: material or custom named set. */
    public enum SetType {
        MATERIAL,   // Based on equipped armor material type
        CUSTOM      // Based on specific named items (explicitly configured in JSON)
    }

    /**
     * Represents a unique set identifier.
     */
    public static class SetIdentifier {
        public final SetType type;
        public final String id;  // Material name or custom set ID

        public SetIdentifier(SetType type, String id) {
            this.type = type;
            this.id = id;
        }
    }

    /**
     * Identifies which set an item belongs to.
     * Custom sets take priority over material sets.
     */
    public static SetIdentifier getSetForItem(ItemStack stack) {
        // Check for custom set first (higher priority)
        String customSetId = getCustomSetIdForItem(stack);
        if (customSetId != null) {
            return new SetIdentifier(SetType.CUSTOM, customSetId);
        }

        // Fallback to material set
        String material = getCleanMaterialName(stack);
        if (material != null) {
            return new SetIdentifier(SetType.MATERIAL, material);
        }

        return null;
    }

    // ==================== SET DATA ACCESSORS ====================

    /**
     * Description for a specific set and piece count. Thin wrapper delegating to
     * {@link #getSetBonusValues(String, int)} + {@link com.velrovel.util.RelicText#bonusDescription(Map)}.
     */
    public static String getSetBonusDescription(String materialOrSetId, int pieces) {
        // Fewer than two pieces never grants a bonus, so the lookup is skipped.
        if (pieces < 2) return RelicText.get("label.none");
        return RelicText.bonusDescription(getSetBonusValues(materialOrSetId, pieces));
    }

    public static String getDisplayName(String materialOrSetId) {
        // A null or empty ID gives the localized unknown label instead of throwing.
        if (materialOrSetId == null || materialOrSetId.isEmpty()) return RelicText.get("label.unknown");

        // Priority 1: Custom set name (highest priority)
        if (loadedCustomSets.containsKey(materialOrSetId)) {
            return loadedCustomSets.get(materialOrSetId).name;
        }

        // Priority 2: Material set name from JSON
        if (loadedMaterialSets.containsKey(materialOrSetId.toLowerCase())) {
            String name = loadedMaterialSets.get(materialOrSetId.toLowerCase()).name;
            // An empty JSON name falls through to the formatted key.
            if (!name.isEmpty()) return name;
        }

        // Priority 3: Format the material name nicely
        String name = materialOrSetId;
        if (name.contains(":")) {
            name = name.substring(name.indexOf(":") + 1);
        }
        // Underscores become spaces, so "minecraft:rose_gold" turns into "Rose Gold". Consecutive
        // underscores leave empty words, which are kept as extra spaces.
        name = name.replace("_", " ");

        StringBuilder sb = new StringBuilder();
        for (String word : name.split(" ")) {
            if (sb.length() > 0) sb.append(" ");
            if (!word.isEmpty()) {
                sb.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) sb.append(word.substring(1));
            }
        }
        return sb.toString();
    }

    /**
     * Lore/description for a set.
     */
    public static String getSetLore(String materialOrSetId) {
        if (loadedCustomSets.containsKey(materialOrSetId)) {
            return loadedCustomSets.get(materialOrSetId).lore;
        }
        // materialOrSetId must be non-null here, because toLowerCase is called on it.
        if (loadedMaterialSets.containsKey(materialOrSetId.toLowerCase())) {
            return loadedMaterialSets.get(materialOrSetId.toLowerCase()).lore;
        }
        return "";
    }

    /**
     * Raw bonus values for a material/custom set at the given piece count.
     *
     * @param materialOrSetId Material name or custom set ID
     * @param pieces          Set piece count (4 or more = 4-piece bonuses, anything else = 2-piece)
     */
    public static Map<StatType, Double> getSetBonusValues(String materialOrSetId, int pieces) {
        if (loadedCustomSets.containsKey(materialOrSetId)) {
            LoadedSetData data = loadedCustomSets.get(materialOrSetId);
            // Returns a read-only view over the stored map. It is not a copy, so a later reload
            // that replaces the map is not reflected in it.
            return Collections.unmodifiableMap(pieces >= 4 ? data.fourPieceBonuses : data.twoPieceBonuses);
        }

        SetBonusData data = getSetBonusData(materialOrSetId);
        if (data == null) return Collections.emptyMap();
        // Any piece count below 4, including 0 or 1, selects the 2-piece map. Callers that need
        // "no bonus" must check the count themselves, as getSetBonusDescription does.
        return Collections.unmodifiableMap(pieces >= 4 ? data.fourPieceBonuses : data.twoPieceBonuses);
    }

    /**
     * Translation key for the set's localized display name, or "" when none is configured.
     * Checks custom sets first, then material sets.
     */
    public static String getSetNameKey(String materialOrSetId) {
        // getOrDefault evaluates its default eagerly, so the material lookup and toLowerCase
        // always run. A null ID throws here.
        LoadedSetData data = loadedCustomSets.getOrDefault(materialOrSetId, loadedMaterialSets.get(materialOrSetId.toLowerCase(Locale.ROOT)));
        return data != null ? data.nameKey : "";
    }

    /** Translation key for the set's localized description, or "" when none is configured. */
    public static String getSetLoreKey(String materialOrSetId) {
        LoadedSetData data = loadedCustomSets.getOrDefault(materialOrSetId, loadedMaterialSets.get(materialOrSetId.toLowerCase(Locale.ROOT)));
        return data != null ? data.loreKey : "";
    }

    /**
     * Max pieces this set supports: inferred from the custom item list (at most 4), defaulting to 4
     * for material sets (which cap at wearing a full armor set).
     */
    public static int getMaxPieces(String materialOrSetId) {
        if (loadedCustomSets.containsKey(materialOrSetId)) {
            // This is capped at the four armor slots. A custom set listing six items reports 4,
            // and one with no items reports 0.
            return Math.min(loadedCustomSets.get(materialOrSetId).items.size(), 4);
        }
        return 4;
    }

    /** Whether the set defines a 4-piece bonus. */
    public static boolean hasFourPieceBonus(String materialOrSetId) {
        if (loadedCustomSets.containsKey(materialOrSetId)) {
            return !loadedCustomSets.get(materialOrSetId).fourPieceBonuses.isEmpty();
        }
        SetBonusData data = getSetBonusData(materialOrSetId);
        return data != null && !data.fourPieceBonuses.isEmpty();
    }

    public static List<SetDisplayInfo> getAllActiveSets(Player player) {
        List<SetDisplayInfo> result = new ArrayList<>();

        // Material sets (armor only)
        Map<String, Integer> materialCounts = getArmorMaterialCounts(player);
        for (Map.Entry<String, Integer> entry : materialCounts.entrySet()) {
            int count = entry.getValue();
            if (count < 2) continue;

            String material = entry.getKey();
            SetBonusData data = getSetBonusData(material);
            if (data == null) continue;

            String name = getDisplayName(material);
            String lore = getSetLore(material);
            boolean has4pc = !data.fourPieceBonuses.isEmpty();
            // Material sets always report 4, regardless of how many armor pieces exist for that
            // material.
            int maxPieces = 4;

            result.add(new SetDisplayInfo(name, lore, getSetNameKey(material), getSetLoreKey(material), count, maxPieces,
                    has4pc, data.twoPieceDesc, data.fourPieceDesc,
                    data.twoPieceBonuses, data.fourPieceBonuses));
        }

        // Custom sets - counted from the armor slots
        for (Map.Entry<String, LoadedSetData> entry : loadedCustomSets.entrySet()) {
            int count = countCustomSetPieces(player, entry.getKey());
            // Sets below the 2-piece threshold are omitted from the display list entirely.
            if (count < 2) continue;

            LoadedSetData data = entry.getValue();
            boolean has4pc = !data.fourPieceBonuses.isEmpty();
            int maxPieces = getMaxPieces(entry.getKey());
            result.add(new SetDisplayInfo(data.name, data.lore, data.nameKey, data.loreKey, count, maxPieces, has4pc,
                    data.getTwoPieceDesc(), data.getFourPieceDesc(),
                    data.twoPieceBonuses, data.fourPieceBonuses));
        }

        return result;
    }

    public static class SetDisplayInfo {
        public final String name;
        public final String lore;
        public final String nameKey;  // JSON-provided localization keys; "" when none configured
        public final String loreKey;
        public final int count;
        public final int maxPieces;
        public final boolean hasFourPiece;
        public final String desc2pc;
        public final String desc4pc;
        public final Map<StatType, Double> bonuses2pc;
        public final Map<StatType, Double> bonuses4pc;

        public SetDisplayInfo(String name, String lore, String nameKey, String loreKey, int count, int maxPieces, boolean hasFourPiece,
                              String desc2pc, String desc4pc,
                              Map<StatType, Double> bonuses2pc, Map<StatType, Double> bonuses4pc) {
            this.name = name;
            this.lore = lore != null ? lore : "";
            this.nameKey = nameKey != null ? nameKey : "";
            this.loreKey = loreKey != null ? loreKey : "";
            this.count = count;
            this.maxPieces = maxPieces;
            this.hasFourPiece = hasFourPiece;
            this.desc2pc = desc2pc;
            this.desc4pc = desc4pc;
            // Copies the maps at construction, so the display info is not affected by a later
            // reload.
            this.bonuses2pc = Collections.unmodifiableMap(new LinkedHashMap<>(bonuses2pc));
            this.bonuses4pc = Collections.unmodifiableMap(new LinkedHashMap<>(bonuses4pc));
        }
    }

    // ==================== SET BONUS DATA ====================

    private static SetBonusData getSetBonusData(String material) {
        // JSON-loaded data always takes priority
        if (jsonLoaded && loadedMaterialSets.containsKey(material.toLowerCase())) {
            // A new SetBonusData is built on every call, regenerating descriptions. It wraps the
            // loaded maps rather than copying them.
            return SetBonusData.fromLoaded(loadedMaterialSets.get(material.toLowerCase()));
        }

        // Built-in defaults for materials not defined in JSON
        return switch (material.toLowerCase()) {
            case "leather" -> new SetBonusData(
                    "+5% HP%",
                    mapOf(StatType.HP_PERCENT, 5.0),
                    0, 0,
                    "+10% HP%, +5% DEF%",
                    mapOf(StatType.HP_PERCENT, 10.0, StatType.DEF_PERCENT, 5.0),
                    0, 0
            );
            case "iron" -> new SetBonusData(
                    "+10% DEF%",
                    mapOf(StatType.DEF_PERCENT, 10.0),
                    0, 0,
                    "+15% DEF%, +5% ATK%",
                    mapOf(StatType.DEF_PERCENT, 15.0, StatType.ATK_PERCENT, 5.0),
                    0, 0
            );
            case "gold" -> new SetBonusData(
                    "+15% LUCK%",
                    mapOf(StatType.LUCK_PERCENT, 15.0),
                    0, 0,
                    "+20% LUCK%, +10% Crit DMG",
                    mapOf(StatType.LUCK_PERCENT, 20.0, StatType.CRIT_DAMAGE, 10.0),
                    0, 10
            );
            case "diamond" -> new SetBonusData(
                    "+8% ATK%",
                    mapOf(StatType.ATK_PERCENT, 8.0),
                    0, 0,
                    "+12% ATK%, +8% Crit Rate",
                    mapOf(StatType.ATK_PERCENT, 12.0, StatType.CRIT_RATE, 8.0),
                    8, 0
            );
            case "netherite" -> new SetBonusData(
                    "+10% ATK%",
                    mapOf(StatType.ATK_PERCENT, 10.0),
                    0, 0,
                    "+15% ATK%, +5% Crit Rate, +10% Crit DMG",
                    mapOf(StatType.ATK_PERCENT, 15.0, StatType.CRIT_RATE, 5.0, StatType.CRIT_DAMAGE, 10.0),
                    5, 10
            );
            case "chainmail" -> new SetBonusData(
                    "+8% DEF%",
                    mapOf(StatType.DEF_PERCENT, 8.0),
                    0, 0,
                    "+12% DEF%, +3% SPD",
                    mapOf(StatType.DEF_PERCENT, 12.0, StatType.MOVEMENT_SPEED, 3.0),
                    0, 0
            );
            case "turtle" -> new SetBonusData(
                    "+10% HP%",
                    mapOf(StatType.HP_PERCENT, 10.0),
                    0, 0,
                    "+15% HP%, +5% DEF%",
                    mapOf(StatType.HP_PERCENT, 15.0, StatType.DEF_PERCENT, 5.0),
                    0, 0
            );
            // Any material not listed above gets a generated bonus, so getSetBonusData never
            // returns null on this path.
            default -> getModdedSetBonus(material);
        };
    }

    /**
     * Generates deterministic balanced bonuses for modded/custom materials based on name hash.
     */
    private static SetBonusData getModdedSetBonus(String material) {
        // String.hashCode is defined by the language, so a given material name maps to the same
        // archetype (0 to 5) on every run and on every machine. This formula must stay identical
        // to the one in getModdedSetArchetype so that labels match bonuses.
        int archetype = Math.abs(material.hashCode()) % 6;

        return switch (archetype) {
            // The crit fields mirror the map values: 8 rate at 2 pieces, and 12 rate with 20
            // damage at 4 pieces.
            case 0 -> new SetBonusData(
                    "+8% Crit Rate",
                    mapOf(StatType.CRIT_RATE, 8.0),
                    8, 0,
                    "+12% Crit Rate, +20% Crit DMG",
                    mapOf(StatType.CRIT_RATE, 12.0, StatType.CRIT_DAMAGE, 20.0),
                    12, 20
            );
            case 1 -> new SetBonusData(
                    "+10% ATK%",
                    mapOf(StatType.ATK_PERCENT, 10.0),
                    0, 0,
                    "+15% ATK%, +8% Crit Rate",
                    mapOf(StatType.ATK_PERCENT, 15.0, StatType.CRIT_RATE, 8.0),
                    8, 0
            );
            case 2 -> new SetBonusData(
                    "+8% DEF%, +5% HP%",
                    mapOf(StatType.DEF_PERCENT, 8.0, StatType.HP_PERCENT, 5.0),
                    0, 0,
                    "+12% DEF%, +10% HP%",
                    mapOf(StatType.DEF_PERCENT, 12.0, StatType.HP_PERCENT, 10.0),
                    0, 0
            );
            case 3 -> new SetBonusData(
                    "+8% ATK%, +2% SPD",
                    mapOf(StatType.ATK_PERCENT, 8.0, StatType.MOVEMENT_SPEED, 2.0),
                    0, 0,
                    "+12% ATK%, +4% SPD, +10% Crit DMG",
                    mapOf(StatType.ATK_PERCENT, 12.0, StatType.MOVEMENT_SPEED, 4.0, StatType.CRIT_DAMAGE, 10.0),
                    0, 10
            );
            case 4 -> new SetBonusData(
                    "+10% HP%",
                    mapOf(StatType.HP_PERCENT, 10.0),
                    0, 0,
                    "+15% HP%, +5% DEF%, +5% Crit Rate",
                    mapOf(StatType.HP_PERCENT, 15.0, StatType.DEF_PERCENT, 5.0, StatType.CRIT_RATE, 5.0),
                    5, 0
            );
            default -> new SetBonusData(
                    "+5% ATK%, +5% DEF%",
                    mapOf(StatType.ATK_PERCENT, 5.0, StatType.DEF_PERCENT, 5.0),
                    0, 0,
                    "+8% ATK%, +8% DEF%, +12% Crit DMG",
                    mapOf(StatType.ATK_PERCENT, 8.0, StatType.DEF_PERCENT, 8.0, StatType.CRIT_DAMAGE, 12.0),
                    0, 12
            );
        };
    }

    /**
     * Returns a human-readable archetype label for a modded material set.
     * @return localized archetype name, e.g. "Crit Slayer", "Berserker", etc.
     */
    public static String getModdedSetArchetype(String material) {
        // This must use exactly the same formula and case order as getModdedSetBonus, or the label
        // will describe a different bonus set.
        int archetype = Math.abs(material.hashCode()) % 6;
        return switch (archetype) {
            case 0 -> RelicText.get("set.archetype.crit_slayer");
            case 1 -> RelicText.get("set.archetype.berserker");
            case 2 -> RelicText.get("set.archetype.guardian");
            case 3 -> RelicText.get("set.archetype.swift_striker");
            case 4 -> RelicText.get("set.archetype.vitality");
            default -> RelicText.get("set.archetype.balanced");
        };
    }

    // ==================== HELPER METHODS ====================

    private static String getRegistryName(ItemStack stack) {
        if (stack.isEmpty()) return null;
        Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // The full "namespace:path" form is returned, matching the format expected in the custom
        // set item lists.
        if (key == null) return null;
        return key.toString();
    }

    public static String generateBonusDescription(Map<StatType, Double> bonuses) {
        return RelicText.bonusDescription(bonuses);
    }

    private static String formatCompact(double val) {
        // Whole numbers print without decimals: 5.0 gives "5", 2.5 gives "2.5". String.format
        // follows the default locale, so the decimal separator may be a comma.
        if (val == (int) val) return String.valueOf((int) val);
        return String.format("%.1f", val);
    }

    private static Map<StatType, Double> mapOf(StatType t1, double v1) {
        // A LinkedHashMap keeps the argument order, which fixes the order of stats in
        // descriptions.
        Map<StatType, Double> map = new LinkedHashMap<>();
        map.put(t1, v1);
        return map;
    }

    private static Map<StatType, Double> mapOf(StatType t1, double v1, StatType t2, double v2) {
        Map<StatType, Double> map = new LinkedHashMap<>();
        map.put(t1, v1);
        map.put(t2, v2);
        return map;
    }

    private static Map<StatType, Double> mapOf(StatType t1, double v1, StatType t2, double v2, StatType t3, double v3) {
        Map<StatType, Double> map = new LinkedHashMap<>();
        map.put(t1, v1);
        map.put(t2, v2);
        map.put(t3, v3);
        return map;
    }

    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        // Only the first character is uppercased, e.g. "netherite" gives "Netherite". Underscores
        // are left as they are.
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }
}
