/*
 * Registers four swords under testmod and othermod and writes a data-pack tag before the host
 * starts. It then puts an advanced phantom sword core into the first phantom_equipment curios
 * slot. For each case, rules() replaces the world's rules wholesale and swords() stores the given
 * items side by side and asks the validator for each one's effectiveness reason. The host, player
 * and rules are shared across the tests. Because every rules() call starts from fresh default
 * rules, selectors from an earlier case never carry into a later one.
 */
package net.solvolin.phantomequipment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static net.solvolin.phantomequipment.armor.PhantomEquipmentValidator.EffectivenessReason.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentStorage;
import net.solvolin.phantomequipment.armor.PhantomEquipmentValidator;
import net.solvolin.phantomequipment.armor.PhantomEquipmentValidator.EffectivenessReason;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** Fault tests for the item rules: selectors (exact id, glob, #tag), malformed entries, mod allow/block lists and mod item rules. */
class PhantomEquipmentSelectorRulesTest {
    @TempDir
    static Path run;
    static GameHost host;
    static ServerPlayer player;
    /**
     * The ids registered below are testmod:blade, also tagged #testmod:cursed, testmod:long_blade,
     * testmod:edge and othermod:sword. Each case's expected list depends on how these names meet
     * globs, exact ids and the tag.
     */
    static final Item BLADE = new SwordItem(new Item.Properties());
    static final Item LONG_BLADE = new SwordItem(new Item.Properties());
    static final Item EDGE = new SwordItem(new Item.Properties());
    static final Item OTHER = new SwordItem(new Item.Properties());

    @BeforeAll
    static void start() throws IOException {
        // The world's data pack tags testmod:blade as #testmod:cursed.
        Path tag = run.resolve("world/datapacks/test/data/testmod/tags/item/cursed.json");
        Files.createDirectories(tag.getParent());
        Files.writeString(tag, "{\"values\": [\"testmod:blade\"]}");
        BuiltInRegistries.ITEM.register(ResourceLocation.parse("testmod:blade"), BLADE);
        BuiltInRegistries.ITEM.register(ResourceLocation.parse("testmod:long_blade"), LONG_BLADE);
        BuiltInRegistries.ITEM.register(ResourceLocation.parse("testmod:edge"), EDGE);
        BuiltInRegistries.ITEM.register(ResourceLocation.parse("othermod:sword"), OTHER);
        host = GameHost.start(run);
        player = host.joinPlayer("Steve");
        // Slot 0 of the phantom_equipment curios handler gets the advanced sword core. The tick
        // that follows runs before any test evaluates the sword slots.
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler("phantom_equipment").orElseThrow().getStacks()
                .setStackInSlot(0, new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_SWORD.get()));
        host.tick(1);
    }

    @Test
    void allowListTakesGlobsAndExactIdsAsWrittenAfterNormalizing() {
        rules(rules -> {
            rules.setItemFilterModeName("allow_listed");
            rules.setAllowedItemSelectors(List.of("testmod:*_blade", " TestMod:Edge "));
        });
        // "testmod:*_blade" matches long_blade but not blade, which has nothing before "blade". "
        // TestMod:Edge " is trimmed and lowercased to match edge. othermod:sword matches neither,
        // so the result is NOT_ALLOWED, ACTIVE, ACTIVE, NOT_ALLOWED.
        assertEquals(List.of(ITEM_NOT_ALLOWED, ACTIVE, ACTIVE, ITEM_NOT_ALLOWED), swords(BLADE, LONG_BLADE, EDGE, OTHER));
    }

    @Test
    void blockListTakesTagsAndIgnoresMalformedSelectors() {
        // An over-long glob (over 192 characters) would match all of testmod if it were kept.
        rules(rules -> rules.setBlockedItemSelectors(List.of("#testmod:cursed", "testmod:" + "*".repeat(190))));
        // Blade is blocked through the cursed tag. The glob is 8 + 190 = 198 characters, over the
        // limit, so it is discarded and long_blade and edge stay active.
        assertEquals(List.of(ITEM_NOT_ALLOWED, ACTIVE, ACTIVE), swords(BLADE, LONG_BLADE, EDGE));

        // One malformed selector drops the whole mod item rule, so testmod stays unrestricted.
        rules(rules -> rules.setModItemRules(List.of("testmod=testmod:edge|testmod:bad selector")));
        // The space makes "testmod:bad selector" malformed, so the whole testmod rule is
        // discarded. Blade is active again because this call replaced the earlier block list.
        assertEquals(List.of(ACTIVE, ACTIVE, ACTIVE), swords(BLADE, LONG_BLADE, EDGE));
    }

    @Test
    void modListsGateModsBeforeTheirItemRules() {
        rules(rules -> {
            rules.setAllowedModIds(List.of("TestMod"));
            rules.setModItemRules(List.of("testmod=testmod:edge|#testmod:cursed", "othermod=*"));
        });
        // Only testmod is allowed, written "TestMod" and matched after normalizing, so
        // othermod:sword is refused despite "othermod=*". Inside testmod, the rule admits edge and
        // the cursed tag, which holds blade, and leaves out long_blade.
        assertEquals(List.of(ACTIVE, ITEM_NOT_ALLOWED, ACTIVE, ITEM_NOT_ALLOWED), swords(BLADE, LONG_BLADE, EDGE, OTHER));

        rules(rules -> {
            rules.setBlockedModIds(List.of("testmod"));
            rules.setItemFilterModeName("allow_listed");
            rules.setModItemRules(List.of("othermod=othermod:*"));
        });
        // The testmod block refuses edge before any item rule applies. othermod:sword stays active
        // under allow_listed with no allowed item selectors set; its mod item rule is the only
        // setting that names it.
        assertEquals(List.of(ITEM_NOT_ALLOWED, ACTIVE), swords(EDGE, OTHER));
    }

    /** Replaces the world's rules with the default rules (swords of a mod not unique) plus the edit, as an operator's world edit does. */
    private static void rules(Consumer<PhantomEquipmentRules> edit) {
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        // Set before the edit runs, so a case could still change it. With the sword policy
        // unlimited, several testmod swords side by side are judged by the item filter alone.
        rules.setDuplicatePolicyName(PhantomEquipmentKind.SWORD, "unlimited");
        edit.accept(rules);
        // The rules replace the world's saved data directly. They start from the constructor
        // defaults, not the external file.
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
    }

    /** Stores the items in the first sword slots and returns each one's effectiveness reason. */
    private static List<EffectivenessReason> swords(Item... items) {
        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(player);
        // Clearing first keeps items from the previous case out of the evaluation.
        storage.clear();
        for (int i = 0; i < items.length; i++) {
            // Sword slots begin at storage index 480, so item i goes to slot 480 + i.
            storage.setStackInSlot(480 + i, new ItemStack(items[i]));
        }
        List<EffectivenessReason> reasons = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            // Evaluation runs only after every item is placed, so each result sees the full set.
            reasons.add(PhantomEquipmentValidator.evaluateEffectiveness(player, storage, 480 + i, storage.getStackInSlot(480 + i)).reason());
        }
        return reasons;
    }
}
