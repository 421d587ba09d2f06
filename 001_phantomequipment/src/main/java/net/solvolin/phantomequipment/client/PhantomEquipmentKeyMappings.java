/*
 * Declares the key mapping for opening phantom equipment, registers it through the NeoForge
 * key-mapping event, and lets client code poll its presses.
 */
package net.solvolin.phantomequipment.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

public final class PhantomEquipmentKeyMappings {

    /**
     * No key is bound by default, so players must assign one; both strings are translation keys.
     */
    public static final KeyMapping OPEN_PHANTOM_EQUIPMENT = new KeyMapping(
            "key.phantom_equipment.open_phantom_equipment",
            InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(),
            "key.categories.phantom_equipment"
    );

    private PhantomEquipmentKeyMappings() {
    }

    public static void register(RegisterKeyMappingsEvent event) {
        event.register(OPEN_PHANTOM_EQUIPMENT);
    }

    /**
     * Each queued press is returned only once, so polling every tick handles each press exactly
     * once.
     */
    public static boolean consumeOpenClick() {
        return OPEN_PHANTOM_EQUIPMENT.consumeClick();
    }
}
