// Stand-in for Curios' inventory: a player's curio stacks per slot type and its slot modifiers, kept as the data attachment "curios:inventory".
package top.theillusivec4.curios.api;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import top.theillusivec4.curios.api.event.CurioChangeEvent;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;
import top.theillusivec4.curios.client.gui.CuriosScreen;
import top.theillusivec4.curios.common.inventory.container.CuriosContainer;
import top.theillusivec4.curios.common.network.client.CPacketOpenCurios;

public final class CuriosInventory {
    public static final AttachmentType<CuriosInventory> TYPE = AttachmentType.builder(CuriosInventory::new)
            .serialize(new IAttachmentSerializer<CompoundTag, CuriosInventory>() {
                @Override
                public CuriosInventory read(IAttachmentHolder holder, CompoundTag tag, HolderLookup.Provider provider) {
                    CuriosInventory inventory = new CuriosInventory();
                    for (String identifier : tag.getAllKeys()) {
                        inventory.stacks(identifier).load(tag.getCompound(identifier), provider);
                    }
                    return inventory;
                }

                @Override
                public CompoundTag write(CuriosInventory inventory, HolderLookup.Provider provider) {
                    CompoundTag tag = new CompoundTag();
                    inventory.curios.forEach((identifier, stacks) -> tag.put(identifier, stacks.save(provider)));
                    return tag;
                }
            })
            .build();

    private final Map<String, Stacks> curios = new LinkedHashMap<>();
    private final List<ItemStack> invalidStacks = new ArrayList<>();

    /**
     * Host side (the Curios mod's setup): registers the attachment, the per-tick change detection, the Curios menu with
     * its screen, and the packet that opens it.
     */
    public static void bootstrap() {
        NeoForgeRegistries.ATTACHMENT_TYPES.register(ResourceLocation.fromNamespaceAndPath("curios", "inventory"), TYPE);
        BuiltInRegistries.MENU.register(CuriosContainer.ID, CuriosContainer.TYPE);
        MenuScreens.register(CuriosContainer.TYPE, CuriosScreen::new);
        new PayloadRegistrar("1").playToServer(CPacketOpenCurios.TYPE, CPacketOpenCurios.STREAM_CODEC, CPacketOpenCurios::handle);
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, event -> {
            if (event.getEntity() instanceof Player player && !player.level().isClientSide()) {
                // Only server-side players are checked, and only a CurioChangeEvent results;
                // Curios also syncs changed curios to the client and to players tracking the
                // wearer, which nothing here does.
                player.getData(TYPE).detectChanges(player);
            }
        });
    }

    private Stacks stacks(String identifier) {
        return curios.computeIfAbsent(identifier, Stacks::new);
    }

    private Map<String, Stacks> current() {
        CuriosApi.playerSlotTypes().keySet().forEach(this::stacks);
        return curios;
    }

    /** Posts a CurioChangeEvent for each slot whose stack changed since the last check. */
    private void detectChanges(LivingEntity wearer) {
        for (Stacks stacks : current().values()) {
            for (int slot = 0; slot < stacks.getSlots(); slot++) {
                ItemStack now = stacks.getStackInSlot(slot);
                ItemStack before = slot < stacks.previous.size() ? stacks.previous.get(slot) : ItemStack.EMPTY;
                if (!ItemStack.matches(before, now)) {
                    NeoForge.EVENT_BUS.post(new CurioChangeEvent(wearer, stacks.identifier, slot, before, now.copy()));
                }
            }
            stacks.previous = stacks.stacks.stream().map(ItemStack::copy).toList();
        }
    }

    ICuriosItemHandler handler(LivingEntity wearer) {
        return new Handler(wearer);
    }

    private final class Stacks implements ICurioStacksHandler, IDynamicStackHandler {
        private final String identifier;
        private final List<ItemStack> stacks = new ArrayList<>();
        private List<ItemStack> previous = List.of();
        private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();

        Stacks(String identifier) {
            this.identifier = identifier;
            resize();
        }

        /** Base size plus the ADD_VALUE modifiers; stacks in slots taken away wait in invalidStacks. */
        private void resize() {
            double size = CuriosApi.getSlot(identifier, null).map(type -> type.getSize()).orElse(0);
            for (AttributeModifier modifier : modifiers.values()) {
                // Only ADD_VALUE modifiers change the slot count here; Curios also applies
                // ADD_MULTIPLIED_BASE and ADD_MULTIPLIED_TOTAL slot modifiers, which this loop
                // skips.
                if (modifier.operation() == AttributeModifier.Operation.ADD_VALUE) {
                    size += modifier.amount();
                }
            }
            int slots = Math.max(0, (int) Math.round(size));
            while (stacks.size() > slots) {
                ItemStack removed = stacks.remove(stacks.size() - 1);
                if (!removed.isEmpty()) {
                    invalidStacks.add(removed);
                }
            }
            while (stacks.size() < slots) {
                stacks.add(ItemStack.EMPTY);
            }
        }

        @Override
        public String getIdentifier() {
            return identifier;
        }

        @Override
        public IDynamicStackHandler getStacks() {
            return this;
        }

        @Override
        public int getSlots() {
            return stacks.size();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return stacks.get(slot);
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            stacks.set(slot, stack);
        }

        CompoundTag save(HolderLookup.Provider provider) {
            ListTag items = new ListTag();
            for (int slot = 0; slot < stacks.size(); slot++) {
                if (!stacks.get(slot).isEmpty()) {
                    CompoundTag item = new CompoundTag();
                    item.putInt("Slot", slot);
                    items.add(stacks.get(slot).save(provider, item));
                }
            }
            ListTag modifierList = new ListTag();
            for (AttributeModifier modifier : modifiers.values()) {
                CompoundTag entry = new CompoundTag();
                entry.putString("id", modifier.id().toString());
                entry.putDouble("amount", modifier.amount());
                entry.putString("operation", modifier.operation().name());
                modifierList.add(entry);
            }
            CompoundTag tag = new CompoundTag();
            tag.put("Stacks", items);
            tag.put("Modifiers", modifierList);
            return tag;
        }

        void load(CompoundTag tag, HolderLookup.Provider provider) {
            ListTag modifierList = tag.getList("Modifiers", Tag.TAG_COMPOUND);
            for (int i = 0; i < modifierList.size(); i++) {
                CompoundTag entry = modifierList.getCompound(i);
                AttributeModifier modifier = new AttributeModifier(ResourceLocation.parse(entry.getString("id")),
                        entry.getDouble("amount"), AttributeModifier.Operation.valueOf(entry.getString("operation")));
                modifiers.put(modifier.id(), modifier);
            }
            resize();
            ListTag items = tag.getList("Stacks", Tag.TAG_COMPOUND);
            for (int i = 0; i < items.size(); i++) {
                CompoundTag item = items.getCompound(i);
                int slot = item.getInt("Slot");
                ItemStack stack = ItemStack.parse(provider, item).orElse(ItemStack.EMPTY);
                if (slot >= 0 && slot < stacks.size()) {
                    stacks.set(slot, stack);
                } else if (!stack.isEmpty()) {
                    invalidStacks.add(stack);
                }
            }
            previous = stacks.stream().map(ItemStack::copy).toList();
        }
    }

    private final class Handler implements ICuriosItemHandler {
        private final LivingEntity wearer;

        Handler(LivingEntity wearer) {
            this.wearer = wearer;
        }

        @Override
        public LivingEntity getWearer() {
            return wearer;
        }

        @Override
        public Map<String, ICurioStacksHandler> getCurios() {
            return Map.copyOf(current());
        }

        @Override
        public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
            return Optional.ofNullable(current().get(identifier));
        }

        @Override
        public Multimap<String, AttributeModifier> getModifiers() {
            Multimap<String, AttributeModifier> all = ArrayListMultimap.create();
            current().forEach((identifier, stacks) -> all.putAll(identifier, stacks.modifiers.values()));
            return all;
        }

        @Override
        public void addPermanentSlotModifier(String identifier, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
            Stacks stacks = current().get(identifier);
            if (stacks != null) {
                stacks.modifiers.put(id, new AttributeModifier(id, amount, operation));
                stacks.resize();
            }
        }

        @Override
        public void removeSlotModifier(String identifier, ResourceLocation id) {
            Stacks stacks = current().get(identifier);
            if (stacks != null && stacks.modifiers.remove(id) != null) {
                stacks.resize();
            }
        }

        @Override
        public List<SlotResult> findCurios(Predicate<ItemStack> filter) {
            List<SlotResult> results = new ArrayList<>();
            current().forEach((identifier, stacks) -> {
                for (int slot = 0; slot < stacks.getSlots(); slot++) {
                    ItemStack stack = stacks.getStackInSlot(slot);
                    if (!stack.isEmpty() && filter.test(stack)) {
                        // The slot context is always non-cosmetic and visible because no render
                        // toggles or cosmetic stacks are kept here; Curios takes visibility from
                        // the slot's render toggle.
                        results.add(new SlotResult(new SlotContext(identifier, wearer, slot, false, true), stack));
                    }
                }
            });
            return results;
        }

        @Override
        public boolean isEquipped(Predicate<ItemStack> filter) {
            return !findCurios(filter).isEmpty();
        }

        @Override
        public void loseInvalidStack(ItemStack stack) {
            if (wearer instanceof Player player) {
                player.getInventory().placeItemBackInInventory(stack);
            }
        }

        @Override
        public void handleInvalidStacks() {
            List<ItemStack> pending = List.copyOf(invalidStacks);
            invalidStacks.clear();
            pending.forEach(this::loseInvalidStack);
        }
    }
}
