/*
 * Static bridge that common code calls for client-side Phantom state, forwarding each call to one
 * registered ClientStateAccess. Until register is called, a built-in fallback answers as if no
 * client exists: it owns no entity, reports zero flags, returns empty storage and visual settings,
 * and gives no rules or slot answer. That fallback also reports no armor appearance, keeps worn
 * armor visible and puts every viewer infinitely far away.
 */
package net.solvolin.phantomequipment;

import java.util.List;
import java.util.Objects;

import net.solvolin.phantomequipment.armor.PhantomEquipmentStorage;
import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public final class PhantomEquipmentClientStateBridge {
    private static final PhantomEquipmentStorage EMPTY_STORAGE = new PhantomEquipmentStorage();
    private static final PhantomEquipmentVisualSettings EMPTY_VISUAL_SETTINGS = new PhantomEquipmentVisualSettings();
    /**
     * Fallback used until a real client registers. Its answers are chosen so callers fall back to
     * vanilla behaviour instead of needing null checks on the bridge itself.
     */
    private static final ClientStateAccess NO_CLIENT = new ClientStateAccess() {
        @Override public boolean owns(LivingEntity entity) { return false; }
        @Override public int flags() { return 0; }
        @Override public PhantomEquipmentStorage storage() { return EMPTY_STORAGE; }

        @Override
        public PhantomEquipmentRules rulesView() {
            return null;
        }

        @Override
        public Boolean slotActive(LivingEntity entity, int absoluteSlot) {
            return null;
        }

        @Override public boolean hasArmorAppearance(LivingEntity entity) {
            return false;
        }

        @Override public List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> armorAppearanceView(
                LivingEntity entity) {
            return List.of();
        }

        @Override public boolean isWornArmorSlotVisible(LivingEntity entity, EquipmentSlot slot) {
            // True, so worn armor renders normally when there is no client state to hide it.
            return true;
        }

        @Override public PhantomEquipmentVisualSettings visualSettingsView() { return EMPTY_VISUAL_SETTINGS; }

        @Override public double viewerDistanceSquared(LivingEntity entity) {
            // Infinity makes any comparison against a finite distance threshold treat the viewer
            // as beyond it.
            return Double.POSITIVE_INFINITY;
        }
    };

    /**
     * Volatile so a register call on one thread is visible to reads on any other thread without
     * locking.
     */
    private static volatile ClientStateAccess access = NO_CLIENT;

    private PhantomEquipmentClientStateBridge() {}

    /**
     * Rejects null so the bridge can never lose its fallback. A later call replaces the previous
     * access.
     */
    public static void register(ClientStateAccess clientAccess) {
        access = Objects.requireNonNull(clientAccess, "clientAccess");
    }

    public static boolean owns(LivingEntity entity) {
        return access.owns(entity);
    }

    public static int flags() {
        return access.flags();
    }

    public static PhantomEquipmentStorage storage() {
        return access.storage();
    }

    /**
     * Rules are exposed only for an entity the client owns; any other entity gets null.
     */
    public static PhantomEquipmentRules rulesView(LivingEntity entity) {
        return owns(entity) ? access.rulesView() : null;
    }

    /**
     * A null result means "no answer" rather than false. It comes back for a null entity, a
     * server-side level or an entity the client does not own, before the access is consulted.
     */
    public static Boolean slotActive(LivingEntity entity, int absoluteSlot) {
        if (entity == null || !entity.level().isClientSide() || !owns(entity)) {
            return null;
        }
        return access.slotActive(entity, absoluteSlot);
    }

    public static boolean hasArmorAppearance(LivingEntity entity) {
        return access.hasArmorAppearance(entity);
    }

    public static List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> armorAppearanceView(
            LivingEntity entity) {
        return access.armorAppearanceView(entity);
    }

    public static boolean isWornArmorSlotVisible(LivingEntity entity, EquipmentSlot slot) {
        return access.isWornArmorSlotVisible(entity, slot);
    }

    public static PhantomEquipmentVisualSettings visualSettingsView() {
        return access.visualSettingsView();
    }

    public static double viewerDistanceSquared(LivingEntity entity) {
        return access.viewerDistanceSquared(entity);
    }

    /**
     * Contract a client implements. Every bridge method except register delegates to exactly one
     * of these.
     */
    public interface ClientStateAccess {
        boolean owns(LivingEntity entity);
        int flags();
        PhantomEquipmentStorage storage();
        PhantomEquipmentRules rulesView();
        Boolean slotActive(LivingEntity entity, int absoluteSlot);
        boolean hasArmorAppearance(LivingEntity entity);
        List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderEntry> armorAppearanceView(LivingEntity entity);
        boolean isWornArmorSlotVisible(LivingEntity entity, EquipmentSlot slot);
        PhantomEquipmentVisualSettings visualSettingsView();
        double viewerDistanceSquared(LivingEntity entity);
    }
}
