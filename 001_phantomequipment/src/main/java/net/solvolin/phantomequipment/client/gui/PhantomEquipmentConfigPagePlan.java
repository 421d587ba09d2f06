/*
 * Decides which configuration pages a screen lists, which setting rows a page shows for each
 * equipment kind, and how many controls each row holds, without building any widgets. pagesFor
 * picks the page list from the preset and world flags, and pageFor maps an equipment kind to its
 * page. familyRows gives the display order of rows for a kind, and controlCount gives the size of
 * each row. Methods that take a kind treat null as ARMOR.
 */
package net.solvolin.phantomequipment.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;

final class PhantomEquipmentConfigPagePlan {
    /**
     * Each page carries translation keys for its title and subtitle; the declaration order matches
     * the order in which pagesFor lists the pages.
     */
    enum Page {
        OVERVIEW("screen.phantom_equipment.config.page.overview",
                "screen.phantom_equipment.config.page.overview.subtitle"),
        MANAGEMENT("screen.phantom_equipment.config.page.management",
                "screen.phantom_equipment.config.page.management.subtitle"),
        ARMOR("screen.phantom_equipment.config.page.armor",
                "screen.phantom_equipment.config.page.armor.subtitle"),
        SWORD("screen.phantom_equipment.config.page.sword",
                "screen.phantom_equipment.config.page.sword.subtitle"),
        BOW("screen.phantom_equipment.config.page.bow",
                "screen.phantom_equipment.config.page.bow.subtitle"),
        ADVANCED("screen.phantom_equipment.config.page.advanced",
                "screen.phantom_equipment.config.page.advanced.subtitle");

        private final String titleKey;
        private final String subtitleKey;

        Page(final String titleKey, final String subtitleKey) {
            this.titleKey = titleKey;
            this.subtitleKey = subtitleKey;
        }

        String titleKey() {
            return titleKey;
        }

        String subtitleKey() {
            return subtitleKey;
        }
    }

    /**
     * Declaration order is not the display order; familyRows decides which rows appear and in what
     * sequence.
     */
    enum FamilyRow {
        MASTER,
        OCCUPANCY,
        DURABILITY,
        IMPACT_FEEDBACK,
        ACTIVATION,
        PRIMARY_CORE,
        INTERMEDIATE_CORE,
        ADVANCED_CORE,
        DIRECT,
        BRANCH_OPTIONS,
        SWORD_OPTIONS,
        SWORD_TIMING,
        BOW_OPTIONS,
        QUOTA_POLICY,
        QUOTA_DETAILS
    }

    enum AdvancedEntry {
        MOD_ACCESS,
        ITEM_ACCESS,
        ITEM_LIMITS
    }

    /**
     * Holds only static helpers, so no instance is ever created.
     */
    private PhantomEquipmentConfigPagePlan() {
    }

    static List<Page> pagesFor(final boolean globalPreset,
                               final boolean playerCreateWorld,
                               final boolean displayPlayerAdvancedPage) {
        // A global preset gets all six pages, including MANAGEMENT, which no other case lists.
        if (globalPreset) {
            return List.of(Page.OVERVIEW,
                    Page.MANAGEMENT,
                    Page.ARMOR,
                    Page.SWORD,
                    Page.BOW,
                    Page.ADVANCED);
        }
        List<Page> pages = new ArrayList<>(List.of(Page.OVERVIEW,
                Page.ARMOR,
                Page.SWORD,
                Page.BOW));
        // ADVANCED is left out only for a player-created world with the display flag off; that
        // case yields OVERVIEW, ARMOR, SWORD, BOW.
        if (!playerCreateWorld || displayPlayerAdvancedPage) {
            pages.add(Page.ADVANCED);
        }
        // List.copyOf returns an unmodifiable list, so callers cannot alter the plan.
        return List.copyOf(pages);
    }

    static Page pageFor(final PhantomEquipmentKind kind) {
        // This switch has no default, so it compiles only because it covers every
        // PhantomEquipmentKind constant; a new kind needs a case here.
        return switch (kind == null ? PhantomEquipmentKind.ARMOR : kind) {
            case ARMOR -> Page.ARMOR;
            case SWORD -> Page.SWORD;
            case BOW -> Page.BOW;
        };
    }

    static List<AdvancedEntry> advancedEntries() {
        return List.of(AdvancedEntry.MOD_ACCESS,
                AdvancedEntry.ITEM_ACCESS,
                AdvancedEntry.ITEM_LIMITS);
    }

    static List<FamilyRow> familyRows(final PhantomEquipmentKind kind, final boolean requiresCore) {
        PhantomEquipmentKind resolvedKind = kind == null ? PhantomEquipmentKind.ARMOR : kind;
        List<FamilyRow> rows = new ArrayList<>();
        rows.add(FamilyRow.MASTER);
        rows.add(FamilyRow.OCCUPANCY);
        rows.add(FamilyRow.DURABILITY);
        // Armor gets no IMPACT_FEEDBACK row; swords add two option rows and bows add one.
        if (resolvedKind != PhantomEquipmentKind.ARMOR) {
            rows.add(FamilyRow.IMPACT_FEEDBACK);
        }
        if (resolvedKind == PhantomEquipmentKind.SWORD) {
            rows.add(FamilyRow.SWORD_OPTIONS);
            rows.add(FamilyRow.SWORD_TIMING);
        } else if (resolvedKind == PhantomEquipmentKind.BOW) {
            rows.add(FamilyRow.BOW_OPTIONS);
        }
        rows.add(FamilyRow.QUOTA_POLICY);
        rows.add(FamilyRow.QUOTA_DETAILS);
        // For example, a sword without a core requirement lists MASTER, OCCUPANCY, DURABILITY,
        // IMPACT_FEEDBACK, SWORD_OPTIONS, SWORD_TIMING, QUOTA_POLICY, QUOTA_DETAILS,
        // BRANCH_OPTIONS, ACTIVATION, DIRECT.
        rows.add(FamilyRow.BRANCH_OPTIONS);
        rows.add(FamilyRow.ACTIVATION);
        // The three tiered core rows and the DIRECT row never appear together.
        if (requiresCore) {
            rows.add(FamilyRow.PRIMARY_CORE);
            rows.add(FamilyRow.INTERMEDIATE_CORE);
            rows.add(FamilyRow.ADVANCED_CORE);
        } else {
            rows.add(FamilyRow.DIRECT);
        }
        return List.copyOf(rows);
    }

    /**
     * For armor with requiresCore, the rows from familyRows add up to 1+1+2+2+2+1+1+2+2+2 = 16
     * controls.
     */
    static int controlCount(final PhantomEquipmentKind kind, final FamilyRow row) {
        PhantomEquipmentKind resolvedKind = kind == null ? PhantomEquipmentKind.ARMOR : kind;
        return switch (row) {
            case MASTER, OCCUPANCY, IMPACT_FEEDBACK, ACTIVATION -> 1;
            case DURABILITY -> 2;
            case PRIMARY_CORE, INTERMEDIATE_CORE, ADVANCED_CORE, DIRECT, QUOTA_POLICY -> 2;
            // BRANCH_OPTIONS and QUOTA_DETAILS are the only rows whose size depends on the kind,
            // and they swap: armor has 1 and 2, swords and bows have 2 and 1.
            case BRANCH_OPTIONS -> resolvedKind == PhantomEquipmentKind.ARMOR ? 1 : 2;
            case SWORD_OPTIONS -> 1;
            case SWORD_TIMING -> 3;
            case BOW_OPTIONS -> 3;
            case QUOTA_DETAILS -> resolvedKind == PhantomEquipmentKind.ARMOR ? 2 : 1;
        };
    }
}
