/*
 * Checks that a stored staff which sends out another mod's cursed sandstorm is fired by the
 * phantom bow volley, and that the sandstorm is removed once the adapter is turned off. start
 * registers the held bow, the staff and both entity types, and adds a damage listener that feeds
 * hurtBy. Each test then sets the compatibility bit through adapter and makes an archer at its own
 * x (0, 100 or 200). It places a dummy 3 blocks ahead, shoots the held bow and looks for
 * sandstorms in a box around that x. host and hurtBy are static and shared by both tests, and
 * hurtBy is never cleared.
 */
package net.solvolin.phantomequipment.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.L_Ender.cataclysm.entity.projectile.Cursed_Sandstorm_Entity;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import net.solvolin.phantomequipment.network.packet.PacketPhantomProjectileVisual;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/**
 * Another mod's cursed sandstorm, sent out by a stored staff, is launched by the phantom bow volley through its
 * own power fields and homing target, and fails closed when its adapter (compatibility bit 0) is turned off in flight.
 */
class PhantomCataclysmSandstormTest {
    /**
     * JUnit fills this static field with a fresh temporary directory before start runs, and the
     * game host runs there.
     */
    @TempDir
    static Path run;
    static GameHost host;
    static Item bow, staff;
    static EntityType<Dummy> dummyType;
    static EntityType<Cursed_Sandstorm_Entity> sandstorm;
    /** The direct entity of every hurt in the game. */
    static final List<Entity> hurtBy = new ArrayList<>();

    /**
     * Takes its type as a parameter because dummyType is only assigned in start.
     */
    static final class Dummy extends LivingEntity {
        Dummy(EntityType<Dummy> type, Level level) {
            super(type, level);
        }
    }

    /** Another mod's staff: drawn like a bow; letting go sends a cursed sandstorm where its user looks. */
    static final class SandstormStaff extends Item {
        SandstormStaff() {
            super(new Item.Properties().stacksTo(1));
        }

        /**
         * Starts using the item and consumes the click, so the staff stays drawn until
         * releaseUsing is called.
         */
        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(player.getItemInHand(hand));
        }

        @Override
        public int getUseDuration(ItemStack stack, LivingEntity entity) {
            // A draw this long never runs out during a test, so the shot always comes from
            // releaseUsingItem.
            return 72000;
        }

        @Override
        public UseAnim getUseAnimation(ItemStack stack) {
            return UseAnim.BOW;
        }

        /**
         * Sets the power fields rather than the velocity. The look vector has length 1, so each
         * power vector has length 0.1, the length the first test expects after the volley's
         * launch.
         */
        @Override
        public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
            Cursed_Sandstorm_Entity storm = new Cursed_Sandstorm_Entity(sandstorm, level);
            storm.setOwner(entity);
            storm.setPos(entity.getX(), entity.getEyeY(), entity.getZ());
            Vec3 power = entity.getLookAngle().scale(0.1);
            storm.xPower = power.x;
            storm.yPower = power.y;
            storm.zPower = power.z;
            level.addFreshEntity(storm);
        }
    }

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        bow = new BowItem(new Item.Properties().durability(384));
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("testmod", "bow"), bow);
        staff = new SandstormStaff();
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("staffmod", "sandstorm_staff"), staff);
        dummyType = new EntityType<>(0.6F, 1.8F, 8);
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("testmod", "dummy"), dummyType);
        sandstorm = new EntityType<>(0.5F, 0.5F, 4);
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("staffmod", "cursed_sandstorm"), sandstorm);
        // Records the direct entity of every incoming damage event. The list is shared by both
        // tests and only grows, so checks against it go by entity identity.
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent event) -> hurtBy.add(event.getSource().getDirectEntity()));
    }

    @Test
    void theStoredStaffsSandstormIsLaunchedAtTheTargetAndDiscardedWhenTheAdapterIsTurnedOffInFlight() throws ReflectiveOperationException {
        adapter(true);
        ServerPlayer player = archer("Alex", 0.0);
        Dummy target = dummy(0.0);

        Cursed_Sandstorm_Entity storm = volley(player);
        assertSame(player, storm.getOwner());
        Vec3 power = new Vec3(storm.xPower, storm.yPower, storm.zPower);
        assertEquals(0.1, power.length(), 1.0e-9);
        // Aims at the target's centre: its position raised by half its height. A dot product above
        // 0.99 allows an angle of about 8 degrees between the power and that line.
        Vec3 toTarget = target.position().add(0.0, target.getBbHeight() / 2.0, 0.0).subtract(storm.position()).normalize();
        assertTrue(power.normalize().dot(toTarget) > 0.99, power + " toward " + toTarget);
        // The launch moves the storm only through its power fields, so its velocity stays zero.
        assertEquals(Vec3.ZERO, storm.getDeltaMovement());
        // Reads the entity's private homing fields by reflection, because the test has no other
        // access to them.
        assertSame(target, field(storm, "finalTarget"));
        assertEquals(target.getUUID(), field(storm, "targetId"));

        adapter(false);
        // Captures stderr while the storm flies for 20 ticks, so the log can be checked for the
        // reason it was removed.
        String log = stderrOf(() -> host.tick(20));
        assertTrue(storm.isRemoved());
        assertTrue(log.contains("during cataclysm-adapter-disabled"), log);
        assertFalse(hurtBy.contains(storm));
    }

    @Test
    void withTheAdapterOffNoSandstormIsLaunchedAndOnlyPhantomOnesAreStoppedInFlight() {
        adapter(false);
        // Uses lane 100 so that storms(100.0) only sees this lane, since it looks 10 blocks each
        // way along x.
        ServerPlayer player = archer("Steve", 100.0);
        dummy(100.0);
        shoot(player);
        host.tick(10);
        assertEquals(List.of(), storms(100.0));
        // With no visual packet sent, no phantom projectile was made for this player.
        assertEquals(List.of(), host.client(player).received(PacketPhantomProjectileVisual.class));

        // A sandstorm the player sends out himself is no phantom projectile: it hits as the other mod means it to.
        ServerPlayer caster = host.joinPlayer("Caster");
        caster.setPos(200.0, 0.0, 0.0);
        caster.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(staff));
        dummy(200.0);
        // Uses the item directly and then releases it, so the staff's own releaseUsing sends the
        // storm without any phantom volley.
        caster.getMainHandItem().use(caster.level(), caster, InteractionHand.MAIN_HAND);
        caster.releaseUsingItem();
        // getFirst throws if the staff sent out no storm.
        Cursed_Sandstorm_Entity own = storms(200.0).getFirst();
        host.tick(20);
        assertTrue(own.isRemoved());
        assertTrue(hurtBy.contains(own));
    }

    /** A player with a bow core, the staff stored, a bow in hand and arrows. */
    private static ServerPlayer archer(String name, double x) {
        ServerPlayer player = host.joinPlayer(name);
        player.setPos(x, 0.0, 0.0);
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_BOW.get()));
        // Puts the staff in the first bow slot of the phantom storage, the only stored item.
        PhantomEquipmentApi.storage(player).setStackInSlot(PhantomEquipmentKind.BOW.start(), new ItemStack(staff));
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(bow));
        player.getInventory().add(new ItemStack(Items.ARROW, 16));
        return player;
    }

    private static Dummy dummy(double x) {
        Dummy target = new Dummy(dummyType, host.server().overworld());
        target.setPos(x, 0.0, 3.0);
        host.server().overworld().addFreshEntity(target);
        return target;
    }

    /** A full draw of the held bow, released: the arrow hits the target in front. */
    private static void shoot(ServerPlayer player) {
        // A 20-tick draw gives a vanilla bow full power, so the arrow counts as fully charged.
        host.tick(1);
        player.getMainHandItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        host.tick(20);
        player.releaseUsingItem();
    }

    /** Shoots, then ticks until the volley's sandstorm is out. */
    private static Cursed_Sandstorm_Entity volley(ServerPlayer player) {
        shoot(player);
        // Waits at most 10 ticks for the storm. After that, getFirst throws NoSuchElementException
        // if none appeared.
        for (int tick = 0; tick < 10 && storms(player.getX()).isEmpty(); tick++) {
            host.tick(1);
        }
        return storms(player.getX()).getFirst();
    }

    private static List<Cursed_Sandstorm_Entity> storms(double x) {
        // The box spans 20 blocks in x and z around the lane and from -10 to 10 in y, so it covers
        // both the archer and the dummy 3 blocks ahead.
        return host.server().overworld().getEntitiesOfClass(Cursed_Sandstorm_Entity.class, new AABB(x - 10, -10, -10, x + 10, 10, 10));
    }

    private static void adapter(boolean enabled) {
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        // Starts from default rules and only sets or clears bit 0, keeping the other bits.
        // replaceRules then swaps out the world's whole rule set, so earlier rule edits do not
        // carry over.
        rules.setModSpecificCompatibilityMask(enabled ? rules.modSpecificCompatibilityMask() | 1 : rules.modSpecificCompatibilityMask() & ~1);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
    }

    private static Object field(Cursed_Sandstorm_Entity storm, String name) throws ReflectiveOperationException {
        Field field = Cursed_Sandstorm_Entity.class.getDeclaredField(name);
        // Needed because the fields are private. getDeclaredField throws if the other mod's class
        // has no field with that name.
        field.setAccessible(true);
        return field.get(storm);
    }

    private static String stderrOf(Runnable action) {
        // Keeps the real stderr so the finally block restores it even when the action throws. The
        // capturing stream flushes automatically, so nothing is left buffered.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }
}
