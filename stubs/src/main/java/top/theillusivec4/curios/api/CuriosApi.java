// Stand-in for the Curios API: the slot types players have, and each player's curios inventory (a data attachment).
package top.theillusivec4.curios.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import top.theillusivec4.curios.api.type.ISlotType;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public final class CuriosApi {
    private static final Map<String, ISlotType> PLAYER_SLOTS = new ConcurrentHashMap<>();

    private CuriosApi() {}

    public static Optional<ISlotType> getSlot(String identifier, Level level) {
        return Optional.ofNullable(PLAYER_SLOTS.get(identifier));
    }

    /** Players wear curios; other entities have no curios inventory here. */
    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return entity instanceof Player ? Optional.of(entity.getData(CuriosInventory.TYPE).handler(entity)) : Optional.empty();
    }

    /** Host side (Curios reads these from data packs): the slot types assigned to players. */
    public static void setPlayerSlotTypes(List<ISlotType> slotTypes) {
        PLAYER_SLOTS.clear();
        slotTypes.forEach(slot -> PLAYER_SLOTS.put(slot.getIdentifier(), slot));
    }

    static Map<String, ISlotType> playerSlotTypes() {
        return PLAYER_SLOTS;
    }
}
