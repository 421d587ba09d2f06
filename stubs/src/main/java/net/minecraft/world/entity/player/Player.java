// Stand-in for Minecraft's player: a named living entity whose equipment lives in its inventory, with its open menu, its
// attack strength (recharging with the attack speed), its melee attack, the ammo it finds for a bow, its worn armor's wear
// when hurt, the turtle helmet's water breathing, the start of a glide and the entities it touches.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.world.InteractionHand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Team;

public class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    public Player(Level level, UUID uuid, String name) {
        super(EntityType.PLAYER, level);
        setUUID(uuid);
        this.name = name;
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    /** The armor slots that take wear when the player is hurt. */
    private static final EquipmentSlot[] ARMOR_SLOTS = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};

    public int totalExperience;

    public Inventory getInventory() {
        return inventory;
    }

    public GameProfile getGameProfile() {
        return new GameProfile(getUUID(), name);
    }

    /**
     * A melee hit, unless a listener of the attack event cancels it: the attack damage and the weapon's enchantment bonus,
     * scaled by the attack strength, which starts recharging; a critical hit (falling at full strength) multiplies it. The
     * target takes it through hurt; then come the knockback, the sweep over the entities around the target, the weapon's
     * hit hooks and its post-attack effects.
     */
    public void attack(Entity target) {
        if (!CommonHooks.onPlayerAttackTarget(this, target)) {
            return;
        }
        ItemStack weapon = getWeaponItem();
        DamageSource source = damageSources().playerAttack(this);
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        float bonus = (level() instanceof ServerLevel serverLevel ? EnchantmentHelper.modifyDamage(serverLevel, weapon, target, source, damage) : damage) - damage;
        float strength = getAttackStrengthScale(0.5F);
        damage *= 0.2F + strength * strength * 0.8F;
        bonus *= strength;
        attackStrengthTicker = 0;
        boolean strong = strength > 0.9F;
        boolean critical = strong && fallDistance > 0.0F && !onGround() && !isInWater() && !isPassenger() && !isSprinting() && target instanceof LivingEntity;
        CriticalHitEvent criticalHit = CommonHooks.fireCriticalHit(this, target, critical, critical ? 1.5F : 1.0F);
        if (criticalHit.isCriticalHit()) {
            damage *= criticalHit.getDamageMultiplier();
        }
        damage += weapon.getItem().getAttackDamageBonus(target, damage, source) + bonus;
        boolean sweep = strong && !criticalHit.disableSweep() && !isSprinting() && weapon.canPerformAction(ItemAbilities.SWORD_SWEEP);
        sweep = CommonHooks.fireSweepAttack(this, target, sweep).isSweeping();
        if (!target.hurt(source, damage)) {
            return;
        }
        double x = Math.sin(Math.toRadians(getYRot()));
        double z = -Math.cos(Math.toRadians(getYRot()));
        float knockback = (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK) + (isSprinting() && strong ? 1.0F : 0.0F);
        if (level() instanceof ServerLevel serverLevel) {
            knockback = EnchantmentHelper.modifyKnockback(serverLevel, weapon, target, source, knockback);
        }
        if (knockback > 0.0F && target instanceof LivingEntity living) {
            living.knockback(knockback * 0.5F, x, z);
        }
        if (sweep) {
            float sweepDamage = 1.0F + (float) getAttributeValue(Attributes.SWEEPING_DAMAGE_RATIO) * damage;
            for (LivingEntity near : level().getEntitiesOfClass(LivingEntity.class, weapon.getSweepHitBox(this, target),
                    near -> near != this && near != target && !isAlliedTo(near) && distanceToSqr(near) < 9.0)) {
                near.knockback(0.4F, x, z);
                near.hurt(source, sweepDamage);
            }
        }
        if (target instanceof LivingEntity living) {
            if (weapon.hurtEnemy(living, this)) {
                weapon.postHurtEnemy(living, this);
            }
            setLastHurtMob(target);
        }
        if (level() instanceof ServerLevel serverLevel) {
            EnchantmentHelper.doPostAttackEffectsWithItemSource(serverLevel, target, source, weapon);
        }
    }

    /** The worn armor takes a quarter of the hit, at least 1, as wear before the damage lands. */
    @Override
    protected void actuallyHurt(DamageSource source, float amount) {
        if (amount > 0.0F) {
            CommonHooks.onArmorHurt(source, ARMOR_SLOTS, Math.max(1.0F, amount / 4.0F), this);
        }
        super.actuallyHurt(source, amount);
    }

    /** A turtle helmet worn out of water gives water breathing. */
    private void turtleHelmetTick() {
        ItemStack helmet = getItemBySlot(EquipmentSlot.HEAD);
        if (helmet.is(Items.TURTLE_HELMET) && !isInWater()) {
            addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 200));
        }
    }

    /** A glide starts in the air, out of water, when the chest item can fly. */
    public boolean tryToStartFallFlying() {
        if (!onGround() && !isFallFlying() && !isInWater()) {
            ItemStack chest = getItemBySlot(EquipmentSlot.CHEST);
            if (chest.canElytraFly(this)) {
                fallFlying = true;
                return true;
            }
        }
        return false;
    }

    public void giveExperiencePoints(int points) {
        totalExperience += points;
    }

    /** Ticks for the attack strength to recharge fully: 20 divided by the attack speed. */
    public float getCurrentItemAttackStrengthDelay() {
        return (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0);
    }

    /** How far the attack strength has recharged since the last attack, 0 to 1, partial ticks ahead. */
    public float getAttackStrengthScale(float partialTick) {
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay()));
    }

    /** The ammo for the weapon: a supported stack in a hand, else the first in the inventory; a creative player always has an arrow. */
    public ItemStack getProjectile(ItemStack weapon) {
        if (!(weapon.getItem() instanceof ProjectileWeaponItem item)) {
            return ItemStack.EMPTY;
        }
        Predicate<ItemStack> supported = item.getAllSupportedProjectiles();
        for (InteractionHand hand : new InteractionHand[] {InteractionHand.OFF_HAND, InteractionHand.MAIN_HAND}) {
            if (supported.test(getItemInHand(hand))) {
                return getItemInHand(hand);
            }
        }
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (supported.test(inventory.getItem(slot))) {
                return inventory.getItem(slot);
            }
        }
        return isCreative() ? new ItemStack(Items.ARROW) : ItemStack.EMPTY;
    }

    /** Players on one team hurt each other only if the team allows friendly fire. */
    public boolean canHarmPlayer(Player other) {
        Team team = getTeam();
        return team == null || !other.isAlliedTo(team) || team.isAllowFriendlyFire();
    }

    /** The whole inventory drops, unless the keepInventory rule is on. */
    @Override
    protected void dropEquipment(Collection<ItemEntity> drops) {
        if (level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            return;
        }
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.removeItemNoUpdate(slot);
            if (!stack.isEmpty()) {
                drops.add(new ItemEntity(level(), position(), stack));
            }
        }
    }

    public String getScoreboardName() {
        return name;
    }

    /** Players of the stand-in host play in survival. */
    public boolean isCreative() {
        return false;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> slot == EquipmentSlot.MAINHAND ? inventory.getSelected() : inventory.offhand.get(0);
            case HUMANOID_ARMOR -> inventory.armor.get(slot.getIndex());
            case ANIMAL_ARMOR -> ItemStack.EMPTY;
        };
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return inventory.armor;
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot.getType()) {
            case HAND -> {
                if (slot == EquipmentSlot.MAINHAND) {
                    inventory.items.set(inventory.selected, stack);
                } else {
                    inventory.offhand.set(0, stack);
                }
            }
            case HUMANOID_ARMOR -> inventory.armor.set(slot.getIndex(), stack);
            case ANIMAL_ARMOR -> { }
        }
    }

    /** Drops the stack at the player's position; returns the new item entity, or null for an empty stack. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity entity = new ItemEntity(level(), position(), stack);
        level().addFreshEntity(entity);
        return entity;
    }

    /** Ticks the inventory and the turtle helmet; a living player on the server touches the entities next to it. */
    @Override
    public void tick() {
        super.tick();
        inventory.tick();
        turtleHelmetTick();
        if (!level().isClientSide() && isAlive()) {
            for (Entity touched : level().getEntitiesOfClass(Entity.class, getBoundingBox().inflate(1.0, 0.5, 1.0), entity -> entity != this && !entity.isRemoved())) {
                touched.playerTouch(this);
            }
        }
    }
}
