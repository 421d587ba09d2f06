// Stand-in for Minecraft's living entity: the equipment it wears and holds, its attributes, health, effects, the item it is
// using and its attack strength. Hurting it posts the damage events and lowers its health; at none it dies and drops its loot
// (its type's item, one plus the killer's Looting level) and equipment.
// Each server tick it posts its equipment changes, swaps the changed stacks' attribute modifiers and sends them to its watchers; while gliding, the
// chest item keeps the glide going.
package net.minecraft.world.entity;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

public abstract class LivingEntity extends Entity {
    /** The mob heads that hide their wearer from a mob of that kind. */
    private static final Map<EntityType<?>, Item> DISGUISE_HEADS = Map.of(EntityType.ZOMBIE, Items.ZOMBIE_HEAD);
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /** The equipment as the last tick saw it. */
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    public int hurtTime;
    public int hurtDuration;
    protected float lastHurt;
    protected DamageSource lastDamageSource;
    protected long lastDamageStamp;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    protected int attackStrengthTicker;
    /** Bit 1: using an item; bit 2: with the off hand. */
    private byte livingEntityFlags;
    private float health = 20.0F;
    private Entity lastHurtMob;
    private int deathTime;
    private boolean dead;
    protected boolean fallFlying;
    private int fallFlyTicks;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    @Override
    public ItemStack getWeaponItem() {
        return getMainHandItem();
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    /** Access to one equipment slot (as commands use it): the body slot takes only an item worn there; the others take any. */
    public static SlotAccess createEquipmentSlotAccess(LivingEntity entity, EquipmentSlot slot) {
        if (slot == EquipmentSlot.BODY) {
            return SlotAccess.forEquipmentSlot(entity, slot, stack -> stack.isEmpty() || entity.getEquipmentSlotForItem(stack) == slot);
        }
        return SlotAccess.forEquipmentSlot(entity, slot);
    }

    /** The slots whose stack changed since the last tick, with their new stacks (null if none); posts each change. */
    private Map<EquipmentSlot, ItemStack> collectEquipmentChanges() {
        Map<EquipmentSlot, ItemStack> changes = null;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack last = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack current = getItemBySlot(slot);
            if (!ItemStack.matches(current, last)) {
                NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, last, current));
                if (changes == null) {
                    changes = new EnumMap<>(EquipmentSlot.class);
                }
                changes.put(slot, current);
            }
        }
        return changes;
    }

    /**
     * Takes the attribute modifiers of each changed slot's old stack off and puts the new stack's on, and tells the
     * entity's watchers what it now wears.
     */
    private void detectEquipmentUpdates() {
        Map<EquipmentSlot, ItemStack> changes = collectEquipmentChanges();
        if (changes == null) {
            return;
        }
        List<Pair<EquipmentSlot, ItemStack>> packetSlots = new ArrayList<>();
        changes.forEach((slot, stack) -> packetSlots.add(Pair.of(slot, stack.copy())));
        ClientboundSetEquipmentPacket packet = new ClientboundSetEquipmentPacket(getId(), packetSlots);
        ((ServerLevel) level()).getChunkSource().chunkMap.getPlayersWatching(this).forEach(watcher -> watcher.connection.send(packet));
        changes.forEach((slot, stack) -> {
            lastEquipment.getOrDefault(slot, ItemStack.EMPTY).forEachModifier(slot, (attribute, modifier) -> getAttribute(attribute).removeModifier(modifier.id()));
            stack.forEachModifier(slot, (attribute, modifier) -> getAttribute(attribute).addTransientModifier(modifier));
            lastEquipment.put(slot, stack.copy());
        });
    }

    /** The four armor stacks, feet first. */
    public Iterable<ItemStack> getArmorSlots() {
        return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS), getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }

    /** The share of the armor slots (as getArmorSlots lists them) that hold an item, 0 to 1. */
    public float getArmorCoverPercentage() {
        int slots = 0;
        int worn = 0;
        for (ItemStack stack : getArmorSlots()) {
            slots++;
            if (!stack.isEmpty()) {
                worn++;
            }
        }
        return slots > 0 ? (float) worn / slots : 0.0F;
    }

    /** How well the looking entity sees this one, 0 to 1: wearing the head of the looker's kind halves it. */
    public double getVisibilityPercent(Entity lookingEntity) {
        Item disguise = lookingEntity == null ? null : DISGUISE_HEADS.get(lookingEntity.getType());
        return disguise != null && getItemBySlot(EquipmentSlot.HEAD).is(disguise) ? 0.5 : 1.0;
    }

    /** Powder snow freezes the entity unless it is a spectator or wears a freeze-immune piece (checked head to feet). */
    public boolean canFreeze() {
        return !isSpectator()
                && !getItemBySlot(EquipmentSlot.HEAD).is(ItemTags.FREEZE_IMMUNE_WEARABLES)
                && !getItemBySlot(EquipmentSlot.CHEST).is(ItemTags.FREEZE_IMMUNE_WEARABLES)
                && !getItemBySlot(EquipmentSlot.LEGS).is(ItemTags.FREEZE_IMMUNE_WEARABLES)
                && !getItemBySlot(EquipmentSlot.FEET).is(ItemTags.FREEZE_IMMUNE_WEARABLES);
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    /** A glide goes on while the chest item can fly and its flight tick (an elytra wears) says it keeps flying. */
    protected void updateFallFlying() {
        if (!fallFlying) {
            return;
        }
        ItemStack chest = getItemBySlot(EquipmentSlot.CHEST);
        fallFlying = chest.canElytraFly(this) && chest.elytraFlightTick(this, ++fallFlyTicks);
        if (!fallFlying) {
            fallFlyTicks = 0;
        }
    }

    /** Every registered attribute is present, starting at its default value. */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return getAttribute(attribute).getValue();
    }

    public float getSpeed() {
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    /** Nothing blocks the view in the stand-in world, which has no blocks: any entity within 128 blocks is seen. */
    public boolean hasLineOfSight(Entity entity) {
        return entity.level() == level() && entity.distanceToSqr(this) < 128.0 * 128.0;
    }

    /** Nothing to climb: the stand-in world has no blocks. */
    public boolean onClimbable() {
        return false;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public void addEffect(MobEffectInstance effect) {
        activeEffects.put(effect.getEffect(), effect);
    }

    // ---- using an item (drawing a bow, charging a crossbow)

    public boolean isUsingItem() {
        return (livingEntityFlags & 1) != 0;
    }

    public InteractionHand getUsedItemHand() {
        return (livingEntityFlags & 2) != 0 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            useItemRemaining = stack.getUseDuration(this);
            setLivingEntityFlag(1, true);
            setLivingEntityFlag(2, hand == InteractionHand.OFF_HAND);
        }
    }

    /** Lets go of the used item, which acts on how long it was used (a bow fires). */
    public void releaseUsingItem() {
        if (!useItem.isEmpty()) {
            useItem.releaseUsing(level(), this, useItemRemaining);
        }
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
        setLivingEntityFlag(1, false);
    }

    protected void setLivingEntityFlag(int flag, boolean set) {
        livingEntityFlags = (byte) (set ? livingEntityFlags | flag : livingEntityFlags & ~flag);
    }

    // ---- damage and death

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    /**
     * Posts the incoming-damage event (which may change the amount or cancel), then lowers the health. Within the
     * invulnerability time left by the last hit only the part above that hit lands; a fresh hit knocks the entity back
     * from the direct attacker. At no health the entity dies.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide() || health <= 0.0F) {
            return false;
        }
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) {
            return false;
        }
        amount = incoming.getAmount();
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = incoming.getInvulnerabilityTicks();
            actuallyHurt(source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
            Entity attacker = source.getDirectEntity();
            if (attacker != null) {
                knockback(0.4, attacker.getX() - getX(), attacker.getZ() - getZ());
            }
        }
        lastDamageSource = source;
        lastDamageStamp = level().getGameTime();
        if (health <= 0.0F) {
            die(source);
        }
        return true;
    }

    /** Posts the damage events around lowering the health; listeners of the first may change the damage. */
    protected void actuallyHurt(DamageSource source, float amount) {
        float damage = Math.max(0.0F, NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, amount)).getNewDamage());
        health = Math.max(0.0F, health - damage);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, damage));
    }

    /** Pushes the entity away from the direction (x, z); listeners may cancel it. */
    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength));
        if (event.isCanceled() || event.getStrength() <= 0.0F || x * x + z * z < 1.0e-10) {
            return;
        }
        hasImpulse = true;
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(event.getStrength());
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(new Vec3(motion.x / 2.0 - push.x, motion.y, motion.z / 2.0 - push.z));
    }

    public void setLastHurtMob(Entity entity) {
        lastHurtMob = entity;
    }

    /** Posts the death event (cancelling it keeps the entity from dying), then drops the loot. */
    public void die(DamageSource source) {
        if (dead || NeoForge.EVENT_BUS.post(new LivingDeathEvent(this)).isCanceled()) {
            return;
        }
        dead = true;
        if (level() instanceof ServerLevel serverLevel) {
            dropAllDeathLoot(serverLevel, source);
        }
    }

    /** Collects the drops, posts them for listeners to change, and puts them in the level unless cancelled. */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        dropFromLootTable(level, source, drops);
        dropEquipment(drops);
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, drops)).isCanceled()) {
            drops.forEach(level::addFreshEntity);
        }
    }

    /** The stand-in's loot table: the item the entity's type names, one plus the killer's Looting level. */
    protected void dropFromLootTable(ServerLevel level, DamageSource source, Collection<ItemEntity> drops) {
        Item loot = getType().loot();
        if (loot == null) {
            return;
        }
        int looting = source.getEntity() instanceof LivingEntity killer
                ? level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(Enchantments.LOOTING)
                        .map(enchantment -> EnchantmentHelper.getEnchantmentLevel(enchantment, killer)).orElse(0)
                : 0;
        drops.add(new ItemEntity(level, position(), new ItemStack(loot, 1 + looting)));
    }

    /** Adds the items this entity drops on death. */
    protected void dropEquipment(Collection<ItemEntity> drops) {
    }

    /**
     * Counts down the hurt timers and effects, charges the attack strength and the used item, acts on the equipment
     * changes (on the server) and the glide; 20 ticks after death the body is removed.
     */
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) {
            detectEquipmentUpdates();
        }
        updateFallFlying();
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (hurtTime > 0) {
            hurtTime--;
        }
        attackStrengthTicker++;
        activeEffects.values().removeIf(effect -> !effect.tick());
        if (isUsingItem()) {
            useItemRemaining--;
        }
        if (health <= 0.0F && ++deathTime >= 20) {
            discard();
        }
    }

    /** The slot the item is worn in (its item says), or the main hand. */
    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        EquipmentSlot slot = stack.getItem().getEquipmentSlot(stack);
        return slot != null ? slot : EquipmentSlot.MAINHAND;
    }

    /** Vanilla plays the equip sound here; the stand-in plays no sounds. */
    public void onEquipItem(EquipmentSlot slot, ItemStack oldStack, ItemStack newStack) {
    }
}
