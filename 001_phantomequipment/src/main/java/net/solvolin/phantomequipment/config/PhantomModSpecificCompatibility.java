/*
 * Lists the switchable compatibility behaviours, each with a stable string id and a single bit in
 * an int mask. Lookup by id trims and lowercases the input before matching, and mask normalization
 * keeps only the bits assigned to constants.
 */
package net.solvolin.phantomequipment.config;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 针对具体 Mod 的兼容逻辑的独立开关。
 *
 * <p>每项对应位掩码中的一个 bit，并带有稳定的字符串标识。</p>
 */
public enum PhantomModSpecificCompatibility {
    CATACLYSM_SANDSTORM_PROJECTILE("cataclysm_sandstorm_projectile", 1 << 0),
    APOTHIC_ATTRIBUTES_INVENTORY_BUTTON("apothic_attributes_inventory_button", 1 << 1),
    CURIOS_95_PRIVATE_CLIENT_UI("curios_95_private_client_ui", 1 << 2),
    APOTHEOSIS_ENHANCEMENT_COMPONENTS("apotheosis_enhancement_components", 1 << 3),
    APOTHIC_ATTRIBUTES_ENHANCEMENT_COMPONENTS("apothic_attributes_enhancement_components", 1 << 4),
    CATACLYSM_INCINERATOR_RENDER_PROFILE("cataclysm_incinerator_render_profile", 1 << 5),
    IRONS_SPELLBOOKS_UPGRADE_ORB_ATTRIBUTES("irons_spellbooks_upgrade_orb_attributes", 1 << 7),
    SLASHBLADE_SWORD_ADMISSION_GUARD("slashblade_sword_admission_guard", 1 << 8);

    /**
     * The OR of every constant's bit, 447 (0x1BF): bit 6 and all bits above 8 are not assigned to
     * any constant.
     */
    private static final int ALL_ENABLED_MASK = Arrays.stream(values())
            .mapToInt(PhantomModSpecificCompatibility::bit)
            .reduce(0, (left, right) -> left | right);
    /**
     * toUnmodifiableMap throws when the class initializes if two constants share an id, so ids
     * must stay unique.
     */
    private static final Map<String, PhantomModSpecificCompatibility> BY_ID = Arrays.stream(values())
            .collect(Collectors.toUnmodifiableMap(PhantomModSpecificCompatibility::id, Function.identity()));

    private final String id;
    private final int bit;

    PhantomModSpecificCompatibility(String id, int bit) {
        this.id = id;
        this.bit = bit;
    }

    public String id() {
        return this.id;
    }

    public int bit() {
        return this.bit;
    }

    public static Optional<PhantomModSpecificCompatibility> fromId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        // For example, " Slashblade_Sword_Admission_Guard " matches after trimming and
        // lowercasing; unknown or null ids give an empty Optional.
        return Optional.ofNullable(BY_ID.get(id.trim().toLowerCase(Locale.ROOT)));
    }

    public static int allEnabledMask() {
        return ALL_ENABLED_MASK;
    }

    /**
     * Clears the bits that belong to no constant, so normalizeMask(0x1FF) gives 0x1BF.
     */
    public static int normalizeMask(int mask) {
        return mask & ALL_ENABLED_MASK;
    }
}
