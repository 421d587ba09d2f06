// Stand-in for Minecraft's experience orb: a value of experience that a player who touches it picks up (listeners of
// the pickup event may cancel it). Its experience first repairs a damaged piece of equipment whose enchantments repair
// with experience; the rest goes to the player.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantedItemInUse;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;

public class ExperienceOrb extends Entity {
    public int value;

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        super(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    @Override
    public void playerTouch(Player player) {
        if (level().isClientSide() || NeoForge.EVENT_BUS.post(new PlayerXpEvent.PickupXp(player, this)).isCanceled()) {
            return;
        }
        int rest = repairPlayerItems(player, value);
        if (rest > 0) {
            player.giveExperiencePoints(rest);
        }
        discard();
    }

    /** Repairs random damaged pieces while experience is left; returns what is left. */
    private int repairPlayerItems(Player player, int experience) {
        Optional<EnchantedItemInUse> repaired = EnchantmentHelper.getRandomItemWith(EnchantmentEffectComponents.REPAIR_WITH_XP, player, ItemStack::isDamaged);
        if (repaired.isEmpty()) {
            return experience;
        }
        ItemStack stack = repaired.get().itemStack();
        int durability = EnchantmentHelper.modifyDurabilityToRepairFromXp((ServerLevel) level(), stack, (int) (experience * stack.getXpRepairRatio()));
        int repair = Math.min(durability, stack.getDamageValue());
        stack.setDamageValue(stack.getDamageValue() - repair);
        if (repair > 0) {
            int rest = experience - repair * experience / durability;
            return rest > 0 ? repairPlayerItems(player, rest) : 0;
        }
        return 0;
    }
}
