/*
 * Checks how render profiles from a resource pack change the pose of a drawn phantom sword. Setup
 * registers a test sword, a sword under the id cataclysm:the_incinerator and a dummy type. The
 * striker wears the sword core with the test sword stored, and a target stands 6 blocks ahead of
 * it. The tests write JSON profiles through pack, which rewrites the pack folder and reloads
 * client resources. They then strike and read the drawn sword's pose, often as a scale multiplier,
 * to tell which profile was used. Each test ends by clearing the pack with pack(Map.of()) and,
 * where it changed them, by restoring default rules, since the host, striker and target are shared
 * by all tests.
 */
package net.solvolin.phantomequipment.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.Level;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.client.weapon.PhantomWeaponRenderProfile;
import net.solvolin.phantomequipment.client.weapon.PhantomWeaponRenderProfileManager;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.config.PhantomModSpecificCompatibility;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** A render profile in a resource pack turns a phantom sword as it is drawn; a malformed one is skipped. */
class PhantomWeaponRenderProfileTest {
    /**
     * The dummy's type, with a 0.6 by 1.8 block box; the one target spawned in start serves every
     * strike.
     */
    static final EntityType<Dummy> DUMMY = new EntityType<>(0.6F, 1.8F, 2);
    @TempDir
    static Path run;
    static GameHost host;
    static Item sword;
    static Item incinerator;
    static ServerPlayer striker;
    static Dummy target;

    static final class Dummy extends LivingEntity {
        Dummy(Level level) {
            super(DUMMY, level);
        }
    }

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        sword = new SwordItem(new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("testmod", "sword"), sword);
        incinerator = new SwordItem(new Item.Properties());
        // Registered under the cataclysm id, which lets the bundled incinerator profile select
        // this item.
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("cataclysm", "the_incinerator"), incinerator);
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("testmod", "dummy"), DUMMY);
        striker = host.joinPlayer("Striker");
        CuriosApi.getCuriosInventory(striker).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_SWORD.get()));
        PhantomEquipmentApi.storage(striker).setStackInSlot(PhantomEquipmentKind.SWORD.start(), new ItemStack(sword));
        target = new Dummy(striker.level());
        target.setPos(0.0, 0.0, 6.0);
        striker.level().addFreshEntity(target);
    }

    @Test
    void aResourcePacksProfileTurnsTheDrawnSwordAndAMalformedOneIsSkipped() {
        strike();
        RenderTarget.Item plain = swordDrawn();
        // Three profiles: upright turns the handle-to-tip axis to y, broken is cut-off JSON, and
        // too_eager has priority 20000 and the x axis.
        pack(Map.of(
                "packmod:upright", "{\"selector\": \"testmod:sword\", \"handle_to_tip_axis\": [0, 1, 0]}",
                "packmod:broken", "{\"selector\": ",
                "packmod:too_eager", "{\"selector\": \"testmod:sword\", \"priority\": 20000, \"handle_to_tip_axis\": [1, 0, 0]}"));
        // The sword drawn after the reload; the assertions below show it follows upright, so
        // neither broken nor too_eager decides the pose.
        RenderTarget.Item upright = swordDrawn();
        // The pack is cleared before the assertions run, so a failed assertion does not leave
        // these profiles for later tests.
        pack(Map.of());

        // The profile's handle-to-tip axis now lies along the path where the default diagonal lay.
        Vector3f blade = plain.pose().transformDirection(new Vector3f(1.0F, 1.0F, 0.0F).normalize()).normalize();
        // With upright, the y axis maps onto that same direction within 1e-4.
        assertEquals(0.0F, upright.pose().transformDirection(new Vector3f(0.0F, 1.0F, 0.0F)).normalize().distance(blade), 1.0E-4F);
        assertNotEquals(plain.pose(), upright.pose());
    }

    @Test
    void theFirstMatchGoesByPriorityThenSelectorThenRendererAndTheBundledIncineratorProfileObeysItsSwitch() {
        strike();
        // Each profile scales the sword by its own multiplier, which tells which one was taken.
        pack(Map.of("packmod:every", profile("*", 1, "any", 2.0F), "packmod:this", profile("testmod:sword", 0, "any", 3.0F)));
        assertEquals(2.0F, multiplierDrawn(), 1.0E-4F);
        // At equal priority 0, the exact selector testmod:sword beats the wildcard, giving 3.
        pack(Map.of("packmod:every", profile("*", 0, "any", 2.0F), "packmod:this", profile("testmod:sword", 0, "any", 3.0F)));
        assertEquals(3.0F, multiplierDrawn(), 1.0E-4F);
        // A baked model is not a custom renderer.
        pack(Map.of("packmod:any", profile("testmod:sword", 0, "any", 2.0F), "packmod:baked", profile("testmod:sword", 0, "baked", 3.0F),
                "packmod:custom", profile("testmod:sword", 5, "custom", 4.0F)));
        assertEquals(3.0F, multiplierDrawn(), 1.0E-4F);


        // The bundled incinerator profile is taken only while its compatibility switch is on (the rules reach the client
        // within 20 ticks).
        pack(Map.of("phantom_equipment:cataclysm_the_incinerator", profile("testmod:sword", 0, "any", 4.0F)));
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        rules.setModSpecificCompatibilityEnabled(PhantomModSpecificCompatibility.CATACLYSM_INCINERATOR_RENDER_PROFILE, false);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
        strike();
        // With the switch off no profile applies, and the sword is drawn at the default multiplier
        // of 1.
        assertEquals(1.0F, multiplierDrawn(), 1.0E-4F);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(new PhantomEquipmentRules());
        strike();
        // Default rules turn the switch back on, and the multiplier is 4 again.
        assertEquals(4.0F, multiplierDrawn(), 1.0E-4F);
        pack(Map.of());
    }

    @Test
    void theShippedIncineratorProfileIsTakenWhileItsSwitchIsOn() {
        // It holds the default orientation, so it is told from DEFAULT (no profile) by identity.
        ItemStack stack = new ItemStack(incinerator);
        // Under default rules the shipped profile resolves to something other than DEFAULT.
        assertNotSame(PhantomWeaponRenderProfile.DEFAULT, PhantomWeaponRenderProfileManager.INSTANCE.resolve(stack, null));
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        rules.setModSpecificCompatibilityEnabled(PhantomModSpecificCompatibility.CATACLYSM_INCINERATOR_RENDER_PROFILE, false);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
        // Twenty ticks give the changed rules time to reach the client before resolve is called
        // again.
        host.tick(20);
        assertSame(PhantomWeaponRenderProfile.DEFAULT, PhantomWeaponRenderProfileManager.INSTANCE.resolve(stack, null));
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(new PhantomEquipmentRules());
        // Restores default rules and waits, so later tests see the switch on.
        host.tick(20);
    }

    private static String profile(String selector, int priority, String rendererKind, float scaleMultiplier) {
        // Builds one profile as JSON; for example, profile("*", 1, "any", 2.0F) gives a selector
        // of "*", priority 1, renderer kind "any" and a scale multiplier of 2.0.
        return "{\"selector\": \"" + selector + "\", \"priority\": " + priority + ", \"renderer_kind\": \"" + rendererKind
                + "\", \"scale_multiplier\": " + scaleMultiplier + "}";
    }

    /** The drawn sword's scale over the default (half a block at 100 %). */
    private static float multiplierDrawn() {
        // Divides the pose's x scale by the default 0.5; for example, a drawn scale of 1.5 gives
        // 3.0.
        return swordDrawn().pose().getScale(new Vector3f()).x / 0.5F;
    }

    /** The swords of a charged hit, a tick into their flight. */
    private static void strike() {
        // Twenty ticks charge the attack, and the extra tick afterwards puts the swords in flight.
        host.tick(20);
        striker.attack(target);
        host.tick(1);
    }

    /** Replaces the test's resource pack with these profiles (by id) and reloads the client's resources. */
    private static void pack(Map<String, String> profiles) {
        // All profiles live in one pack folder under the run directory, named profiles.
        Path pack = run.resolve("resourcepacks").resolve("profiles");
        try {
            if (Files.exists(pack)) {
                try (Stream<Path> files = Files.walk(pack)) {
                    // Deletes in reverse path order, so files go before the folders that contain
                    // them.
                    for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                        Files.delete(file);
                    }
                }
            }
            for (Map.Entry<String, String> profile : profiles.entrySet()) {
                ResourceLocation id = ResourceLocation.parse(profile.getKey());
                // Places each profile by its id; for example, "packmod:upright" becomes
                // assets/packmod/phantom_weapon_render_profiles/upright.json.
                Path file = pack.resolve("assets/" + id.getNamespace() + "/phantom_weapon_render_profiles/" + id.getPath() + ".json");
                Files.createDirectories(file.getParent());
                Files.writeString(file, profile.getValue());
            }
        } catch (IOException e) {
            // Wraps the IOException so the caller needs no checked exception and a file error
            // still fails the test.
            throw new UncheckedIOException(e);
        }
        // The new profiles take effect only after the client reloads its resources.
        host.reloadResources();
    }

    private static RenderTarget.Item swordDrawn() {
        // Renders a new frame at partial tick 0.5 and expects exactly one draw of the test sword.
        host.input().renderFrame(0.5F);
        List<RenderTarget.Item> swords = host.minecraft().getMainRenderTarget().drawn().stream().filter(RenderTarget.Item.class::isInstance)
                .map(RenderTarget.Item.class::cast).filter(item -> item.stack().is(sword)).toList();
        assertEquals(1, swords.size(), "swords drawn");
        return swords.getFirst();
    }
}
