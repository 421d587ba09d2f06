// Stand-in for NeoForge's hooks that post events from game code.
package net.neoforged.neoforge.common;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.EnderManAngerEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.entity.player.SweepAttackEvent;

public final class CommonHooks {
    private CommonHooks() {}

    /** Posts the attack event; false when a listener cancelled the attack. */
    public static boolean onPlayerAttackTarget(Player player, Entity target) {
        return !NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target)).isCanceled();
    }

    /** Whether the helmet the player wears keeps the enderman calm, or else a listener of the anger event cancels it. */
    public static boolean shouldSuppressEnderManAnger(EnderMan enderMan, Player player, ItemStack helmet) {
        return helmet.isEnderMask(player, enderMan) || NeoForge.EVENT_BUS.post(new EnderManAngerEvent(enderMan, player)).isCanceled();
    }

    /** Wears each armor piece in the slots by the damage, in whole points (a piece that breaks is gone). */
    public static void onArmorHurt(DamageSource source, EquipmentSlot[] slots, float damage, LivingEntity armoredEntity) {
        if (!(armoredEntity.level() instanceof ServerLevel level)) {
            return;
        }
        for (EquipmentSlot slot : slots) {
            ItemStack armor = armoredEntity.getItemBySlot(slot);
            if (armor.getItem() instanceof ArmorItem) {
                armor.hurtAndBreak((int) damage, level, armoredEntity, item -> { });
            }
        }
    }

    public static CriticalHitEvent fireCriticalHit(Player player, Entity target, boolean vanillaCritical, float damageModifier) {
        return NeoForge.EVENT_BUS.post(new CriticalHitEvent(player, damageModifier, vanillaCritical));
    }

    public static SweepAttackEvent fireSweepAttack(Player player, Entity target, boolean vanillaSweep) {
        return NeoForge.EVENT_BUS.post(new SweepAttackEvent(player, vanillaSweep));
    }
}
