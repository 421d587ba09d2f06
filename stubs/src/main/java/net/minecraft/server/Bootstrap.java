// Stand-in for Minecraft's bootstrap: initialises the vanilla content classes, which register their entries.
package net.minecraft.server;

import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Only loads these classes so their fields register; Minecraft's does far more setup.
 */
public final class Bootstrap {
    private Bootstrap() {}

    public static void bootStrap() {
        List.of(DataComponents.DAMAGE, EnchantmentEffectComponents.ITEM_DAMAGE, Attributes.ARMOR, SoundEvents.ARMOR_EQUIP_GENERIC,
                Items.AIR, EntityType.PLAYER, MobEffects.BLINDNESS, NeoForgeRegistries.ATTACHMENT_TYPES);
    }
}
