// Stand-in for Minecraft's vanilla data components: the ones the code names or item properties set, with NBT codecs.
package net.minecraft.core.component;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    private static final DataComponentType.NbtCodec<Integer> INT = new DataComponentType.NbtCodec<>() {
        public Tag encode(Integer value, HolderLookup.Provider registries) {
            return IntTag.valueOf(value);
        }

        public Integer decode(Tag tag, HolderLookup.Provider registries) {
            return ((NumericTag) tag).getAsNumber().intValue();
        }
    };
    private static final DataComponentType.NbtCodec<Unit> UNIT = new DataComponentType.NbtCodec<>() {
        public Tag encode(Unit value, HolderLookup.Provider registries) {
            return new CompoundTag();
        }

        public Unit decode(Tag tag, HolderLookup.Provider registries) {
            return Unit.INSTANCE;
        }
    };
    private static final DataComponentType.NbtCodec<ItemEnchantments> ENCHANTMENT_LEVELS = new DataComponentType.NbtCodec<>() {
        public Tag encode(ItemEnchantments value, HolderLookup.Provider registries) {
            CompoundTag levels = new CompoundTag();
            for (Object2IntMap.Entry<Holder<Enchantment>> entry : value.entrySet()) {
                levels.putInt(entry.getKey().unwrapKey().orElseThrow().location().toString(), entry.getIntValue());
            }
            return levels;
        }

        public ItemEnchantments decode(Tag tag, HolderLookup.Provider registries) {
            ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
            CompoundTag levels = (CompoundTag) tag;
            for (String id : levels.getAllKeys()) {
                Holder<Enchantment> enchantment = registries.lookupOrThrow(Registries.ENCHANTMENT)
                        .get(ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.parse(id)))
                        .orElseThrow(() -> new IllegalArgumentException("Unknown enchantment " + id));
                enchantments.set(enchantment, levels.getInt(id));
            }
            return enchantments.toImmutable();
        }
    };
    private static final DataComponentType.NbtCodec<ItemAttributeModifiers> MODIFIERS = new DataComponentType.NbtCodec<>() {
        // Operation and slot are written as Java enum constant names, not as the lowercase
        // serialized names that Minecraft's attribute modifier codec saves.
        public Tag encode(ItemAttributeModifiers value, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (ItemAttributeModifiers.Entry entry : value.modifiers()) {
                CompoundTag tag = new CompoundTag();
                tag.putString("type", entry.attribute().unwrapKey().orElseThrow().location().toString());
                tag.putString("id", entry.modifier().id().toString());
                tag.putDouble("amount", entry.modifier().amount());
                tag.putString("operation", entry.modifier().operation().name());
                tag.putString("slot", entry.slot().name());
                list.add(tag);
            }
            return list;
        }

        public ItemAttributeModifiers decode(Tag tag, HolderLookup.Provider registries) {
            List<ItemAttributeModifiers.Entry> entries = new ArrayList<>();
            for (Tag element : (ListTag) tag) {
                CompoundTag entry = (CompoundTag) element;
                entries.add(new ItemAttributeModifiers.Entry(
                        BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.parse(entry.getString("type"))).orElseThrow(),
                        new AttributeModifier(ResourceLocation.parse(entry.getString("id")), entry.getDouble("amount"),
                                AttributeModifier.Operation.valueOf(entry.getString("operation"))),
                        EquipmentSlot.valueOf(entry.getString("slot"))));
            }
            return new ItemAttributeModifiers(List.copyOf(entries));
        }
    };

    private static final DataComponentType.NbtCodec<ChargedProjectiles> STACKS = new DataComponentType.NbtCodec<>() {
        public Tag encode(ChargedProjectiles value, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (ItemStack stack : value.items()) {
                list.add(stack.save(registries));
            }
            return list;
        }

        public ChargedProjectiles decode(Tag tag, HolderLookup.Provider registries) {
            List<ItemStack> stacks = new ArrayList<>();
            for (Tag element : (ListTag) tag) {
                ItemStack.parse(registries, element).ifPresent(stacks::add);
            }
            return new ChargedProjectiles(List.copyOf(stacks));
        }
    };

    /**
     * Only these ten component types are registered in this stub, far fewer than Minecraft's set.
     */
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", INT);
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", INT);
    public static final DataComponentType<Integer> DAMAGE = register("damage", INT);
    public static final DataComponentType<Unit> UNBREAKABLE = register("unbreakable", UNIT);
    public static final DataComponentType<Unit> FIRE_RESISTANT = register("fire_resistant", UNIT);
    public static final DataComponentType<Integer> REPAIR_COST = register("repair_cost", INT);
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", ENCHANTMENT_LEVELS);
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments", ENCHANTMENT_LEVELS);
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", MODIFIERS);
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = register("charged_projectiles", STACKS);

    private DataComponents() {}

    private static <T> DataComponentType<T> register(String name, DataComponentType.NbtCodec<T> codec) {
        DataComponentType<T> type = new DataComponentType<>(codec);
        BuiltInRegistries.DATA_COMPONENT_TYPE.register(ResourceLocation.withDefaultNamespace(name), type);
        return type;
    }
}
