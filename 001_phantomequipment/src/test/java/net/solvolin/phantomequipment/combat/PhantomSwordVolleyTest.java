/*
 * Drives a GameHost server to check the sword volley that follows a player's melee hit, by reading
 * the damage each target logs. Each test sets rules through rules(), builds a fighter with the
 * advanced sword core and stored blades, places Dummy targets in front of them, lets attack
 * strength recharge, calls swing() and then ticks the host. A LivingDamageEvent.Post listener
 * writes each Dummy hit as "ticks since swingTick:damage". A LivingIncomingDamageEvent listener
 * cancels damage to shielded, but only while swinging is true, so only later phantom hits land on
 * that target. swingTick, swinging and shielded are static and shared by all tests.
 */
package net.solvolin.phantomequipment.combat;

import static net.solvolin.phantomequipment.armor.PhantomEquipmentKind.SWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.attachment.PhantomEquipmentAttachments;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import net.solvolin.phantomequipment.network.packet.PacketPhantomWeaponVisual;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/**
 * A charged melee hit launches the stored swords at the target (advanced sword core, 25%), whose hits are
 * shaped: scaled by the core, held to the strike's budget, without knockback or invulnerability frames unless allowed.
 * Each test plays 100 blocks from the others. Hits are listed as "ticks after the swing:damage".
 */
class PhantomSwordVolleyTest {
    /**
     * The one entity type behind every Dummy and Pet, registered as testmod:dummy in start().
     */
    private static final EntityType<Dummy> DUMMY = new EntityType<>(0.6F, 1.8F, 8);

    /**
     * JUnit fills this static field once for the class, and start() uses it as the game's run
     * directory.
     */
    @TempDir
    static Path run;
    /**
     * One server is shared by all tests, which is why each test places its player on its own
     * stretch of the X axis.
     */
    static GameHost host;
    /** Blades of two mods (by default a player's stored swords count one per mod). */
    static final Item[] blades = {blade(), blade()};
    /** The target that shrugs off the swings (a shield), so only phantom hits land on it. */
    static LivingEntity shielded;
    /**
     * True only for the length of the player.attack call in swing(). This lets the cancel listener
     * drop the melee hit while leaving phantom hits from later ticks alone.
     */
    static boolean swinging;
    /** The game time of the last swing. */
    static long swingTick;

    /**
     * Runs once before any test, so the registrations and the two listeners hold for the whole
     * class.
     */
    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        // The type must be registered before dummy() or Pet spawns anything with it.
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("testmod", "dummy"), DUMMY);
        // The two blades go under different namespaces so the player's stored swords count as
        // coming from two mods.
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("testmod", "blade"), blades[0]);
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("othermod", "blade"), blades[1]);
        // The listener reads getNewDamage in the Post event, so the logged value is what the
        // target actually took after all changes. For example, "8:4.0" means 4 damage eight ticks
        // after the swing.
        NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Post.class, event -> {
            if (event.getEntity() instanceof Dummy dummy) {
                dummy.hits.add((dummy.level().getGameTime() - swingTick) + ":" + event.getNewDamage());
            }
        });
        // Cancelling here stops the melee hit on the shielded target before any damage is applied,
        // so it never reaches the Post listener or the log.
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, event -> {
            if (swinging && event.getEntity() == shielded) {
                event.setCanceled(true);
            }
        });
    }

    @Test
    void aChargedHitLaunchesTheStoredSwordsAndAWeakOneNone() {
        // An empty edit sets the default rules and clears anything an earlier test changed.
        rules(rules -> { });
        ServerPlayer player = fighter("Swinger", 0, 2);
        Dummy target = dummy(player, 0, 2);
        // The ten ticks let attack strength recharge, so the next swing counts as charged.
        host.tick(10); // the attack strength recharges

        // This charged swing both lands the melee hit and launches the volley.
        swing(player, target);
        // This second attack follows with no ticks in between, so it is weak and must not launch
        // another volley.
        player.attack(target); // right after: weak
        PacketPhantomWeaponVisual visual = host.client(player).received(PacketPhantomWeaponVisual.class).getFirst();
        // The visual packet names the target and counts both stored swords as in flight.
        assertEquals(List.of(1, target.getId(), 2), List.of(visual.kindId(), visual.targetId(), visual.totalWeaponCount()));
        host.tick(7);
        // After seven ticks only the melee hit at tick 0 has landed; the swords have not arrived
        // yet.
        assertEquals(List.of("0:2.0"), target.hits);
        host.tick(20);
        // Mid-flight both swords (8 damage each, at 25%) land as one hit; the weak hit sent none.
        assertEquals(List.of("0:2.0", "8:4.0"), target.hits);
        // Only one visual packet was sent, which confirms the weak hit launched nothing.
        assertEquals(1, host.client(player).received(PacketPhantomWeaponVisual.class).size());
    }

    @Test
    void inFullStackModeTheHitIsScaledByTheCoreAndLeavesNoKnockbackOrInvulnerabilityUnlessAllowed() {
        // Full stack mode is on, but impact feedback stays at its default; this run expects no
        // knockback and no invulnerability frames.
        rules(rules -> rules.setUseFullStackEnhancementsSword(true));
        ServerPlayer player = fighter("Duellist", 100, 1);
        Dummy target = dummy(player, 0, 2);
        shielded = target;
        host.tick(10);
        swing(player, target);
        host.tick(8);
        // One sword's 8 damage at the core's 25% gives the single 2.0 hit at tick 8.
        assertEquals(List.of("8:2.0"), target.hits);
        assertEquals(Vec3.ZERO, target.getDeltaMovement());
        assertEquals(0, target.invulnerableTime);

        // rules() starts from fresh defaults, so full stack mode has to be set again next to the
        // feedback flag.
        rules(rules -> {
            rules.setUseFullStackEnhancementsSword(true);
            rules.setAllowPhantomSwordImpactFeedback(true);
        });
        target.hits.clear();
        // Ten ticks recharge the attack and let the target's state settle before the second swing.
        host.tick(10);
        swing(player, target);
        host.tick(8);
        assertEquals(List.of("8:2.0"), target.hits);
        // The attacker faces +Z and the target stands at z+2, so the knockback pushes it along +Z.
        assertEquals(0.4, target.getDeltaMovement().z, 1e-6); // pushed away from the attacker
        assertEquals(20, target.invulnerableTime);
    }

    @Test
    void singleModeSettlesAllSwordsAtMidFlightAndMultiModeOneHitPerSwordAtTheShotInterval() {
        // Shots are five ticks apart; this only matters once the player switches to MULTI mode
        // below.
        rules(rules -> rules.setPhantomSwordShotIntervalTicks(5));
        ServerPlayer player = fighter("Settler", 200, 2);
        Dummy target = dummy(player, 0, 2);
        shielded = target;
        host.tick(10);
        swing(player, target);
        host.tick(20);
        // In single mode both swords settle as one hit at mid-flight: 2 × (8 × 25%) = 4.0 at tick
        // 8.
        assertEquals(List.of("8:4.0"), target.hits);

        // The damage mode comes from the player's own combat settings attachment, not from the
        // server rules.
        player.getData(PhantomEquipmentAttachments.PHANTOM_COMBAT_SETTINGS).setSwordDamageMode(PhantomEquipmentRules.SwordDamageMode.MULTI);
        target.hits.clear();
        // The host.tick(20) above already recharged the attack, so this swing is charged as well.
        swing(player, target);
        host.tick(20);
        // In MULTI mode there is one 2.0 hit per sword, the first at tick 8 and the second 5 ticks
        // later at tick 13.
        assertEquals(List.of("8:2.0", "13:2.0"), target.hits);
    }

    @Test
    void aStrikeDealsNoMoreThanItsBudgetAndOtherHurtsDuringItAreCancelled() {
        rules(rules -> { });
        ServerPlayer player = fighter("Budgeted", 300, 2);
        Dummy target = dummy(player, 0, 2);
        // The linked dummy stands 10 blocks to the side, away from the swords' path.
        Dummy linked = dummy(player, 10, 0);
        // Other mods double the damage the target is dealt, then again the damage it takes, and pass 3 of each hit to a
        // linked entity.
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, event -> {
            // Each incoming hit on the target is doubled and also triggers a separate 3-damage
            // hurt on the linked dummy.
            if (event.getEntity() == target) {
                event.setAmount(event.getAmount() * 2.0F);
                linked.hurt(player.damageSources().playerAttack(player), 3.0F);
            }
        });
        // The damage is doubled a second time in the Pre event.
        NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Pre.class, event -> {
            if (event.getEntity() == target) {
                event.setNewDamage(event.getNewDamage() * 2.0F);
            }
        });
        host.tick(10);
        swing(player, target);
        host.tick(20);
        // The melee hit grows from 2 to 8 (2 × 2 × 2), but the phantom hit stays at the strike's
        // 4.0.
        assertEquals(List.of("0:8.0", "8:4.0"), target.hits);
        // The linked dummy is hurt only once, at the melee hit; its hurt during the phantom strike
        // at tick 8 is cancelled.
        assertEquals(List.of("0:3.0"), linked.hits);
    }

    @Test
    void theSwordsCutTheEnemiesOnTheirPathButSpareAlliesAndWhatTheAttackerOrAnAllyOwns() {
        rules(rules -> { });
        ServerPlayer player = fighter("Captain", 400, 1);
        Dummy target = dummy(player, 0, 2);
        // The foe, the mate and both pets all stand where the target is, on the swords' path.
        Dummy foe = dummy(player, 0, 2);
        Dummy mate = dummy(player, 0, 2);
        // Pet reports its owner through OwnableEntity: one is owned by the attacker, the other by
        // the teammate.
        Dummy pet = new Pet(player.level(), player);
        Dummy matesPet = new Pet(player.level(), mate);
        for (Dummy owned : List.of(pet, matesPet)) {
            owned.setPos(target.position());
            player.level().addFreshEntity(owned);
        }
        // The team holds the player and the mate Dummy, identified by its scoreboard name, so the
        // mate counts as an ally.
        PlayerTeam crew = host.server().getScoreboard().addPlayerTeam("crew");
        host.server().getScoreboard().addPlayerToTeam(player.getScoreboardName(), crew);
        host.server().getScoreboard().addPlayerToTeam(mate.getScoreboardName(), crew);
        shielded = target;
        host.tick(10);
        swing(player, target);
        host.tick(20);
        // Only the shielded target's phantom hit is logged for it; its melee hit was cancelled.
        assertEquals(List.of("8:2.0"), target.hits);
        assertEquals(1, foe.hits.size());
        // Only the damage is checked for the foe, not when the hit lands along the path.
        assertTrue(foe.hits.getFirst().endsWith(":2.0"));
        // Neither the ally nor the pets owned by the attacker or the ally take any hit.
        assertEquals(List.of(List.of(), List.of(), List.of()), List.of(mate.hits, pet.hits, matesPet.hits));
    }

    /** A player at (x, 0, 0) facing +Z, with an advanced sword core worn and the first blades stored. */
    private static ServerPlayer fighter(String name, double x, int swords) {
        ServerPlayer player = host.joinPlayer(name);
        player.setPos(x, 0.0, 0.0);
        // The core goes into the first stack of the mod's curio slot.
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_SWORD.get()));
        // Each sword comes from blades, so asking for more than two swords would index past that
        // two-element array.
        for (int sword = 0; sword < swords; sword++) {
            PhantomEquipmentApi.storage(player).setStackInSlot(SWORD.start() + sword, new ItemStack(blades[sword]));
        }
        return player;
    }

    /**
     * Places the dummy relative to the given player and spawns it in the same level.
     */
    private static Dummy dummy(ServerPlayer near, double dx, double dz) {
        Dummy dummy = new Dummy(DUMMY, near.level());
        dummy.setPos(near.position().add(dx, 0.0, dz));
        near.level().addFreshEntity(dummy);
        return dummy;
    }

    /** The server handles the client's attack: the player attacks the target; hits are counted from now. */
    private static void swing(ServerPlayer player, LivingEntity target) {
        // The tick is recorded before the attack, so the melee hit logs as tick 0.
        swingTick = player.level().getGameTime();
        // The flag is set only around the attack call, so the cancel listener drops just this
        // melee hit.
        swinging = true;
        player.attack(target);
        swinging = false;
    }

    private static void rules(Consumer<PhantomEquipmentRules> edit) {
        // Each call starts from a new PhantomEquipmentRules, so any setting not made in edit goes
        // back to its default.
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        edit.accept(rules);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
    }

    static class Dummy extends LivingEntity {
        /**
         * Each entry is written by start()'s Post listener in the form "ticks since
         * swingTick:damage".
         */
        final List<String> hits = new ArrayList<>();

        Dummy(EntityType<? extends Dummy> type, Level level) {
            super(type, level);
        }
    }

    /**
     * Pet gives the path-cutting test entities whose owner is the attacker or an ally.
     */
    static final class Pet extends Dummy implements OwnableEntity {
        private final LivingEntity owner;

        Pet(Level level, LivingEntity owner) {
            super(DUMMY, level);
            this.owner = owner;
        }

        @Override
        public UUID getOwnerUUID() {
            return owner.getUUID();
        }

        @Override
        public LivingEntity getOwner() {
            return owner;
        }
    }

    /** A sword of 8 attack damage (1 + 7). */
    private static Item blade() {
        // Each call builds a new SwordItem, so the two blades are distinct items that can be
        // registered under different ids.
        return new SwordItem(new Item.Properties().component(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(List.of(new ItemAttributeModifiers.Entry(
                Attributes.ATTACK_DAMAGE, new AttributeModifier(ResourceLocation.fromNamespaceAndPath("testmod", "blade"), 7.0, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlot.MAINHAND)))));
    }
}
