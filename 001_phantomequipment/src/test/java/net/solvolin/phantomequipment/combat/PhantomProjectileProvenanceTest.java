/*
 * Checks the provenance keys a mod-handled arrow carries in its persistent data in three cases: a
 * real shot with and without an effective stored bow, an arrow rebuilt only from its saved data,
 * and an arrow spawned by a phantom arrow's impact. Setup, rules, archers, shooting and hitting
 * come from the statically imported archery helpers, and only the keys and the two test item
 * classes are defined here.
 */
package net.solvolin.phantomequipment.combat;

import static net.solvolin.phantomequipment.combat.PhantomArcheryRange.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.network.packet.PacketPhantomProjectileVisual;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A projectile records in its persistent data the bow it came from, how far that was drawn, and whether it may retrigger. */
class PhantomProjectileProvenanceTest {
    /**
     * These strings must match the keys the mod writes exactly; a missing key reads back as an
     * empty compound, 0.0 or false, so a mismatch shows up as a wrong value rather than an
     * exception.
     */
    private static final String SOURCE_WEAPON = "phantom_equipment_source_weapon";
    private static final String CHARGE = "phantom_equipment_source_charge_power";
    private static final String LINEAGE = "phantom_equipment_captured_bow_lineage";
    private static final String SUPPRESS = "phantom_equipment_suppress_phantom_retrigger";

    @TempDir
    static Path run;
    static Item bow, splitbow;
    /**
     * Static and never cleared, so the count checked in the split test holds only because no other
     * test here shoots split arrows.
     */
    static final List<Arrow> splits = new ArrayList<>();

    /** An arrow that looses a second arrow where it hits. */
    static final class SplitArrow extends Arrow {
        SplitArrow(Level level, LivingEntity owner, ItemStack weapon) {
            super(level, owner, new ItemStack(Items.ARROW), weapon);
        }

        @Override
        protected void onHitEntity(EntityHitResult result) {
            super.onHitEntity(result);
            // The split gets the hit arrow's owner and a null weapon, so any source weapon or
            // suppress flag found on it later was not given by this constructor.
            Arrow split = new Arrow(level(), (LivingEntity) getOwner(), new ItemStack(Items.ARROW), null);
            splits.add(split);
            level().addFreshEntity(split);
        }
    }

    /** A bow that shoots split arrows. */
    static final class SplitBow extends BowItem {
        SplitBow() {
            super(new Item.Properties());
        }

        @Override
        public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
            SplitArrow arrow = new SplitArrow(level, entity, stack);
            // Straight along +Z at speed 3 with zero inaccuracy, so the flight toward the target
            // is deterministic.
            arrow.shoot(0.0, 0.0, 1.0, 3.0F, 0.0F);
            level.addFreshEntity(arrow);
        }
    }

    @BeforeAll
    static void start() {
        open(run);
        bow = item("testmod:bow", new BowItem(new Item.Properties()));
        splitbow = item("testmod:splitbow", new SplitBow());
    }

    @Test
    void aRealBowShotRecordsItsBowAndDrawOnlyWhileThePlayerHasAnEffectiveStoredBow() {
        rules(rules -> { });
        ServerPlayer player = archer("Ranger", List.of(bow));
        // The draw of 10 ticks gives a recorded charge of getPowerForTime(10): 10/20 = 0.5, then
        // (0.5² + 2·0.5)/3 ≈ 0.4167.
        CompoundTag data = shoot(player, 10).getPersistentData();
        assertEquals(longbow, ItemStack.parseOptional(player.registryAccess(), data.getCompound(SOURCE_WEAPON)).getItem());
        assertEquals(BowItem.getPowerForTime(10), data.getDouble(CHARGE), 1e-6);
        assertTrue(data.getBoolean(LINEAGE));
        assertFalse(data.contains(SUPPRESS));

        // With storage cleared and one tick to notice it, a full 20-tick shot must carry no keys
        // at all, not even the lineage flag.
        PhantomEquipmentApi.storage(player).clear();
        host.tick(1);
        assertEquals(Set.of(), shoot(player, 20).getPersistentData().getAllKeys());
    }

    @Test
    void anArrowLoadedFromItsSavedDataStillTriggersTheStoredBowsByItsRecordedBowAndCharge() {
        rules(rules -> { });
        ServerPlayer player = archer("Keeper", List.of(bow));
        Arrow shot = shoot(player, 20);
        // The save is taken and the original discarded before any hit, so only the rebuilt arrow
        // can trigger a volley.
        CompoundTag saved = shot.saveWithoutId(new CompoundTag());
        shot.discard();
        host.tick(1);
        // The arrow as a chunk load brings it back: nothing known of it but its saved data.
        Arrow loaded = new Arrow(player.level(), player, new ItemStack(Items.ARROW), null);
        loaded.load(saved);
        loaded.shoot(0.0, 0.0, 1.0, 3.0F, 0.0F);
        player.level().addFreshEntity(loaded);
        hit(loaded);
        host.tick(3);
        // The packet count covers everything the client ever received, so exactly one visual means
        // the loaded arrow's hit fired once and the discarded original fired nothing.
        assertEquals(1, host.client(player).received(PacketPhantomProjectileVisual.class).size());
    }

    @Test
    void anArrowLoosedByAPhantomArrowsImpactIsMarkedNeverToRetrigger() {
        rules(rules -> { });
        ServerPlayer player = archer("Splitter", List.of(splitbow));
        hit(shoot(player, 20));
        host.tick(5);
        // Only SplitArrow impacts add to the list, so one entry after 5 ticks means a single split
        // was loosed; its data must name splitbow and carry the suppress flag.
        assertEquals(1, splits.size());
        CompoundTag data = splits.getFirst().getPersistentData();
        assertTrue(data.getBoolean(SUPPRESS));
        assertEquals(splitbow, ItemStack.parseOptional(player.registryAccess(), data.getCompound(SOURCE_WEAPON)).getItem());
    }
}
