// Stand-in for Curios' inventory of a wearer: its slot types, slot modifiers and the stacks in them.
package top.theillusivec4.curios.api.type.capability;

import com.google.common.collect.Multimap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public interface ICuriosItemHandler {
    LivingEntity getWearer();

    Map<String, ICurioStacksHandler> getCurios();

    Optional<ICurioStacksHandler> getStacksHandler(String identifier);

    Multimap<String, AttributeModifier> getModifiers();

    void addPermanentSlotModifier(String identifier, ResourceLocation id, double amount, AttributeModifier.Operation operation);

    void removeSlotModifier(String identifier, ResourceLocation id);

    List<SlotResult> findCurios(Predicate<ItemStack> filter);

    boolean isEquipped(Predicate<ItemStack> filter);

    /** Gives a stack that may not stay in a curio slot back to the wearer. */
    void loseInvalidStack(ItemStack stack);

    /** Gives back the stacks left over from slots that were taken away. */
    void handleInvalidStacks();
}
