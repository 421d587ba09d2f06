// Stand-in for Minecraft's item stack: an item, a count, and data components patched over the item's defaults. An empty
// stack (no count, or air) reports no components.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.ItemAbility;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(ItemStack::write, ItemStack::read);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buffer, stack) -> {
                if (stack.isEmpty()) {
                    throw new io.netty.handler.codec.EncoderException("Empty ItemStack not allowed");
                }
                write(buffer, stack);
            },
            buffer -> {
                ItemStack stack = read(buffer);
                if (stack.isEmpty()) {
                    throw new io.netty.handler.codec.DecoderException("Empty ItemStack not allowed");
                }
                return stack;
            });

    private final Item item;
    private int count;
    /** Changes over the item's default components; an empty Optional removes a default. */
    private final Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return getItem().builtInRegistryHolder();
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return getItemHolder().is(tag);
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.patch.putAll(patch);
        return copy;
    }

    /** The stack's name: its item's translated name. */
    public Component getHoverName() {
        // The game shows a custom name or an item-name component first and only then falls back to
        // the item's name; this stub ignores both components.
        return Component.translatable(getItem().getDescriptionId());
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    // ---- components

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) {
            return null;
        }
        Optional<?> changed = patch.get(type);
        if (changed != null) {
            return (T) changed.orElse(null);
        }
        return item.components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (value == null) {
            return (T) remove((DataComponentType) type);
        }
        Object previous = get(type);
        if (value.equals(item.components().get(type))) {
            patch.remove(type);
        } else {
            patch.put(type, Optional.of(value));
        }
        return (T) previous;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T previous = get(type);
        if (item.components().has(type)) {
            patch.put(type, Optional.empty());
        } else {
            patch.remove(type);
        }
        return previous;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void applyComponents(DataComponentPatch changes) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> change : changes.entrySet()) {
            if (change.getValue().isPresent()) {
                set((DataComponentType) change.getKey(), change.getValue().get());
            } else {
                remove(change.getKey());
            }
        }
    }

    /** Applies the patch; a stack whose damage left the range 0..max damage is refused. */
    public void applyComponentsAndValidate(DataComponentPatch changes) {
        // Unlike this stub, the game's check refuses an item that is both damageable and
        // stackable, and a count above the maximum stack size.
        ItemStack trial = copy();
        trial.applyComponents(changes);
        if (trial.getDamageValue() < 0 || trial.isDamageableItem() && trial.getDamageValue() > trial.getMaxDamage()) {
            throw new IllegalStateException("Item damage out of range: " + trial.getDamageValue());
        }
        applyComponents(changes);
    }

    /** The item's defaults with this stack's changes applied. */
    public DataComponentMap getComponents() {
        if (isEmpty()) {
            return DataComponentMap.EMPTY;
        }
        DataComponentMap.Builder merged = DataComponentMap.builder();
        for (TypedDataComponent<?> component : item.components()) {
            if (!patch.containsKey(component.type())) {
                put(merged, component);
            }
        }
        patch.forEach((type, value) -> value.ifPresent(v -> put(merged, new TypedDataComponent<>(castType(type), v))));
        return merged.build();
    }

    @SuppressWarnings("unchecked")
    private static DataComponentType<Object> castType(DataComponentType<?> type) {
        return (DataComponentType<Object>) type;
    }

    private static <T> void put(DataComponentMap.Builder builder, TypedDataComponent<T> component) {
        builder.set(component.type(), component.value());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataComponentPatch getComponentsPatch() {
        if (isEmpty()) {
            return DataComponentPatch.EMPTY;
        }
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        patch.forEach((type, value) -> {
            if (value.isPresent()) {
                builder.set((DataComponentType) type, value.get());
            } else {
                builder.remove(type);
            }
        });
        return builder.build();
    }

    // ---- comparison

    public static boolean matches(ItemStack first, ItemStack second) {
        return first == second || first.getCount() == second.getCount() && isSameItemSameComponents(first, second);
    }

    public static boolean isSameItem(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        if (first.isEmpty() || second.isEmpty()) {
            return first.isEmpty() && second.isEmpty();
        }
        return isSameItem(first, second) && first.patch.equals(second.patch);
    }

    public static int hashItemAndComponents(ItemStack stack) {
        return stack == null || stack.isEmpty() ? 0 : 31 * stack.getItem().hashCode() + stack.patch.hashCode();
    }

    // ---- durability, enchantments, attributes

    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return getOrDefault(DataComponents.DAMAGE, 0);
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    /** Damages the stack by the amount its enchantments leave; at max damage it breaks (shrinks by one). */
    public void hurtAndBreak(int amount, ServerLevel level, LivingEntity entity, Consumer<Item> onBreak) {
        // The game spares a player with infinite materials (creative mode) from this damage; this
        // stub damages the stack for any entity.
        if (!isDamageableItem()) {
            return;
        }
        int damage = amount > 0 ? EnchantmentHelper.processDurabilityChange(level, this, amount) : amount;
        if (damage == 0) {
            return;
        }
        int newDamage = getDamageValue() + damage;
        setDamageValue(newDamage);
        if (newDamage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            onBreak.accept(broken);
        }
    }

    public float getXpRepairRatio() {
        return getItem().getXpRepairRatio(this);
    }

    public ItemEnchantments getEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    /** NeoForge: the enchantments as the game sees them, after listeners of the enchantment-level event changed them. */
    public ItemEnchantments getAllEnchantments(HolderLookup.RegistryLookup<Enchantment> lookup) {
        return postEnchantmentLevels(null, lookup).toImmutable();
    }

    /** NeoForge: one enchantment's level as the game sees it, after listeners of the enchantment-level event changed it. */
    public int getEnchantmentLevel(Holder<Enchantment> enchantment) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return postEnchantmentLevels(enchantment, server == null ? null : server.registryAccess().lookupOrThrow(Registries.ENCHANTMENT))
                .getLevel(enchantment);
    }

    private ItemEnchantments.Mutable postEnchantmentLevels(Holder<Enchantment> target, HolderLookup.RegistryLookup<Enchantment> lookup) {
        ItemEnchantments.Mutable levels = new ItemEnchantments.Mutable(getEnchantments());
        NeoForge.EVENT_BUS.post(new GetEnchantmentLevelEvent(this, levels, target, lookup));
        return levels;
    }

    public ItemAttributeModifiers getAttributeModifiers() {
        return getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
    }

    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        // In the game enchantments add their own attribute modifiers to this walk as well; here
        // only the stack's attribute component is visited.
        getAttributeModifiers().forEach(slot, action);
    }

    // ---- item behaviour

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) {
        getItem().releaseUsing(this, level, entity, timeLeft);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public boolean hurtEnemy(LivingEntity target, Player attacker) {
        // The game also counts an item-used statistic for the attacker when the item reports it
        // was used; this stub only returns the result.
        return getItem().hurtEnemy(this, target, attacker);
    }

    public void postHurtEnemy(LivingEntity target, Player attacker) {
        getItem().postHurtEnemy(this, target, attacker);
    }

    public AABB getSweepHitBox(Player player, Entity target) {
        return getItem().getSweepHitBox(this, player, target);
    }

    public UseAnim getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public void inventoryTick(Level level, Entity entity, int slotId, boolean isSelected) {
        if (!isEmpty()) {
            getItem().inventoryTick(this, level, entity, slotId, isSelected);
        }
    }

    public boolean canPerformAction(ItemAbility ability) {
        return getItem().canPerformAction(this, ability);
    }

    public boolean canEquip(EquipmentSlot slot, LivingEntity entity) {
        return entity.getEquipmentSlotForItem(this) == slot;
    }

    public boolean canElytraFly(LivingEntity entity) {
        return getItem().canElytraFly(this, entity);
    }

    public boolean elytraFlightTick(LivingEntity entity, int flightTicks) {
        return getItem().elytraFlightTick(this, entity, flightTicks);
    }

    /** NeoForge: whether wearing this on the head keeps an enderman the player looks at calm. */
    public boolean isEnderMask(Player player, EnderMan enderMan) {
        return getItem().isEnderMask(this, player, enderMan);
    }

    /** NeoForge: whether boots of this item let the wearer walk on powder snow. */
    public boolean canWalkOnPowderedSnow(LivingEntity wearer) {
        return getItem().canWalkOnPowderedSnow(this, wearer);
    }

    public boolean isItemEnabled(FeatureFlagSet enabledFeatures) {
        // Always true here, whatever the flags; the game asks the item whether the given feature
        // flags enable it, with an empty stack always enabled.
        return true;
    }

    // ---- saving: {id, count, components: {"ns:type": value, "!ns:removed": {}}}

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) {
            throw new IllegalStateException("Cannot encode empty ItemStack");
        }
        CompoundTag tag = (CompoundTag) prefix;
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag components = new CompoundTag();
        patch.forEach((type, value) -> {
            if (!type.isTransient()) {
                String id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString();
                if (value.isPresent()) {
                    components.put(id, encode(castType(type), value.get(), registries));
                } else {
                    components.put("!" + id, new CompoundTag());
                }
            }
        });
        if (!components.isEmpty()) {
            tag.put("components", components);
        }
        return tag;
    }

    public Tag save(HolderLookup.Provider registries) {
        return save(registries, new CompoundTag());
    }

    /** Like save, but an empty stack saves as an empty compound. */
    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries);
    }

    private static <T> Tag encode(DataComponentType<T> type, T value, HolderLookup.Provider registries) {
        return type.codec().encode(value, registries);
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound)) {
            return Optional.empty();
        }
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        // The game's codec reads a missing count as 1 and refuses counts above 99; here a missing
        // or zero count gives no stack and larger counts are kept.
        if (item == null || item == Items.AIR || compound.getInt("count") <= 0) {
            return Optional.empty();
        }
        ItemStack stack = new ItemStack(item, compound.getInt("count"));
        CompoundTag components = compound.getCompound("components");
        for (String key : components.getAllKeys()) {
            boolean removed = key.startsWith("!");
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(removed ? key.substring(1) : key));
            if (type == null || type.isTransient()) {
                return Optional.empty();
            }
            if (removed) {
                stack.remove(type);
            } else {
                stack.set(castType(type), type.codec().decode(components.get(key), registries));
            }
        }
        return Optional.of(stack);
    }

    /** Like parse, but an empty compound (or a stack that does not parse) is the empty stack. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    private static void write(RegistryFriendlyByteBuf buffer, ItemStack stack) {
        if (stack.isEmpty()) {
            buffer.writeVarInt(0);
            return;
        }
        // The game sends the item as a registry id and each changed component with its own stream
        // codec; this stub sends the count and then the whole saved tag, so its bytes differ from
        // the game's.
        buffer.writeVarInt(stack.getCount());
        buffer.writeNbt(stack.save(buffer.registryAccess()));
    }

    private static ItemStack read(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count <= 0) {
            return EMPTY;
        }
        // The game reads a stack's components with their own codecs, not as one tag under the 2 MiB NBT quota.
        return parse(buffer.registryAccess(), buffer.readNbt(NbtAccounter.unlimitedHeap()))
                .orElseThrow(() -> new io.netty.handler.codec.DecoderException("Unreadable ItemStack"));
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
