/*
 * Follows the rules editor opened from the create-world screen and the new-world rules it queues.
 * `openCreateWorld` shows a `CreateWorldScreen` and draws it once so that the rules button is
 * placed. The editor, opened from that button, edits a draft that Save queues in
 * `PhantomEquipmentPendingWorldConfig` under the folder name "New World". Pressing Create then
 * starts a new server whose `PhantomEquipmentRulesSavedData` carries the override, while the
 * global rules stay as they were. The second test covers when the editor opens, when a draft is
 * queued, and when the queue is withdrawn or left empty.
 */
package net.solvolin.phantomequipment.client.gui;

import static net.solvolin.phantomequipment.client.gui.RulesScreenDriver.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.config.PhantomEquipmentPendingWorldConfig;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * The create-world screen's rules button opens the editor on the new world; the rules saved there are queued
 * for the world's folder and become the world's override when Create makes the world.
 */
class PhantomEquipmentCreateWorldRulesTest {
    /**
     * Keep-on-death is the one rule toggled here. Flipping it against the global value is what
     * makes a draft differ from the global rules.
     */
    private static final String KEEP_ON_DEATH = "screen.phantom_equipment.config.keep_on_death";
    private static final String RULES_BUTTON = "screen.phantom_equipment.config.button";
    private static final String SAVE = "screen.phantom_equipment.config.save_world";
    @TempDir
    static Path run;
    static GameHost host;
    static RulesScreenDriver client;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        client = new RulesScreenDriver(host);
    }

    @Test
    void rulesSavedForTheNewWorldBecomeItsOverrideWhenCreateMakesIt() {
        // The global value is recorded first, so that the override can be shown to be its opposite
        // and the global rule unchanged.
        boolean kept = PhantomEquipmentConfig.externalRules().keepPhantomEquipmentOnDeath();
        CreateWorldScreen create = openCreateWorld();
        AbstractWidget dataPacks = client.button("selectWorld.dataPacks");
        // The rules button sits 8 pixels below the bottom edge of the Data Packs button.
        assertEquals(dataPacks.getY() + dataPacks.getHeight() + 8, client.button(RULES_BUTTON).getY());
        client.click(RULES_BUTTON);
        // The editor is checked only after one tick.
        host.tick(1);
        assertInstanceOf(PhantomEquipmentRulesConfigScreen.class, client.screen());
        assertTrue(client.texts().contains(text("screen.phantom_equipment.config.title.create_world")));
        // The new-world target is already the one being edited, so its button is disabled.
        assertFalse(client.button("screen.phantom_equipment.config.target.new_world").active);
        client.click(client.toggle(KEEP_ON_DEATH));
        // After one toggle the draft differs from the global rules, and the scope text reads as an
        // override.
        assertTrue(client.texts().contains(text("screen.phantom_equipment.config.scope.new_world.override")));
        client.click(SAVE);
        // Save returns to the same create-world screen instance that opened the editor.
        assertSame(create, client.screen());

        MinecraftServer before = host.server();
        // A server object different from the one before shows that Create started the new world.
        client.click("selectWorld.create");
        assertNotSame(before, host.server());
        // The folder name must be "New World", the same key the pending config is queued under.
        assertEquals(run.resolve("saves/New World/."), host.server().getWorldPath(LevelResource.ROOT));
        PhantomEquipmentRulesSavedData world = PhantomEquipmentRulesSavedData.get(host.server());
        assertTrue(world.hasWorldOverride());
        assertEquals(!kept, world.rulesView().keepPhantomEquipmentOnDeath());
        // The override flips only the world's value. The global external rule keeps the value
        // recorded at the start.
        assertEquals(kept, PhantomEquipmentConfig.externalRules().keepPhantomEquipmentOnDeath());
    }

    @Test
    void theEditorOpensOnReleaseEnterQueuesAndLeavingOrAnInheritingDraftQueuesNothing() {
        CreateWorldScreen create = openCreateWorld();
        AbstractWidget rulesButton = client.button(RULES_BUTTON);
        // The press alone leaves the create screen showing. Only the release below opens the
        // editor.
        host.input().press(rulesButton.getX() + 2, rulesButton.getY() + 2, 0);
        host.tick(1);
        assertSame(create, client.screen());
        host.input().release(rulesButton.getX() + 2, rulesButton.getY() + 2, 0);
        host.tick(1);
        assertInstanceOf(PhantomEquipmentRulesConfigScreen.class, client.screen());
        client.click(client.toggle(KEEP_ON_DEATH));
        client.click(SAVE);

        // Enter on the screen queues the draft for the folder, as a Create press would.
        host.input().pressKey(GLFW.GLFW_KEY_ENTER);
        // `take` returns the queued draft, whose keep-on-death is the opposite of the global
        // value.
        assertEquals(!PhantomEquipmentConfig.externalRules().keepPhantomEquipmentOnDeath(),
                PhantomEquipmentPendingWorldConfig.take("New World").rules().keepPhantomEquipmentOnDeath());
        // Leaving for the title screen withdraws what the screen queued.
        host.input().pressKey(GLFW.GLFW_KEY_ENTER);
        client.click("gui.cancel");
        assertInstanceOf(TitleScreen.class, client.screen());
        assertNull(PhantomEquipmentPendingWorldConfig.take("New World"));

        // A draft edited back to the global rules inherits them: nothing is queued.
        openCreateWorld();
        client.click(RULES_BUTTON);
        host.tick(1);
        client.click(client.toggle(KEEP_ON_DEATH));
        // A second toggle puts keep-on-death back to the global value. The draft then matches the
        // global rules and reads as inheriting.
        client.click(client.toggle(KEEP_ON_DEATH));
        assertTrue(client.texts().contains(text("screen.phantom_equipment.config.scope.new_world.inherits")));
        client.click(SAVE);
        host.input().pressKey(GLFW.GLFW_KEY_ENTER);
        // Even after Save and Enter, a draft that inherits queues nothing.
        assertNull(PhantomEquipmentPendingWorldConfig.take("New World"));
        client.click("gui.cancel");
    }

    /** The create-world screen, drawn once (the rules button takes its place below Data Packs when drawn). */
    private static CreateWorldScreen openCreateWorld() {
        CreateWorldScreen create = new CreateWorldScreen(new TitleScreen());
        host.minecraft().setScreen(create);
        // Drawing one frame is what places the rules button, so the first test can measure it and
        // both tests can click it.
        host.input().render(0, 0);
        return create;
    }
}
