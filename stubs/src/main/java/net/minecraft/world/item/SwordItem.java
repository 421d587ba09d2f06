// Stand-in for Minecraft's sword item: it sweeps, and wears by one with each hit.
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

public class SwordItem extends Item {
    public SwordItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean canPerformAction(ItemStack stack, ItemAbility ability) {
        return ItemAbilities.SWORD_DIG.equals(ability) || ItemAbilities.SWORD_SWEEP.equals(ability);
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return true;
    }

    @Override
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        if (attacker.level() instanceof ServerLevel level) {
            // Breaking runs an empty callback here; vanilla tells the attacker its main-hand item
            // broke.
            stack.hurtAndBreak(1, level, attacker, item -> {});
        }
    }
}
