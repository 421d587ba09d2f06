/*
 * Connects the inventory screen to the optional apothic_attributes GUI purely through reflection,
 * so none of that mod's classes are linked directly. Each entry point first checks the client
 * rules view for the inventory-button toggle, and null rules count as enabled. Availability and
 * open requests also require the mod to be loaded. Placement relies on the reflective lookups
 * failing when the mod is absent. Reflection reads the mod's config fields, calls its static
 * button placement method and writes static flags on its GUI class. Any reflective, runtime or
 * linkage error is swallowed and mapped to a fallback result.
 */
package net.solvolin.phantomequipment.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.solvolin.phantomequipment.client.PhantomEquipmentClientState;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomModSpecificCompatibility;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

public final class PhantomEquipmentApothicCompat {
    private static final String APOTHIC_ATTRIBUTES_MOD_ID = "apothic_attributes";
    private static final String AL_CONFIG_CLASS = "dev.shadowsoffire.apothic_attributes.ALConfig";
    private static final String ATTRIBUTES_GUI_CLASS = "dev.shadowsoffire.apothic_attributes.client.AttributesGui";
    private static final String BUTTON_PLACEMENT_CLASS = "dev.shadowsoffire.apothic_attributes.client.ButtonPlacement";
    private static final String OFFSET_CLASS = "dev.shadowsoffire.placebo.util.Offset";

    /**
     * Sprite locations are in the other mod's namespace, so the button uses that mod's sword
     * textures.
     */
    public static final WidgetSprites ATTRIBUTES_BUTTON_SPRITES = new WidgetSprites(
            ResourceLocation.fromNamespaceAndPath(APOTHIC_ATTRIBUTES_MOD_ID, "sword"),
            ResourceLocation.fromNamespaceAndPath(APOTHIC_ATTRIBUTES_MOD_ID, "sword_highlighted")
    );

    private PhantomEquipmentApothicCompat() {
    }

    public static boolean isAttributesGuiAvailable() {
        return isCompatibilityEnabled(PhantomEquipmentClientState.rulesView())
                && ModList.get().isLoaded(APOTHIC_ATTRIBUTES_MOD_ID)
                && isAttributesGuiEnabled();
    }

    /**
     * If the toggle is off or reflective placement fails, a fixed offset is used. For example,
     * vanillaLeft 100 and topPos 50 place the button at (177, 48).
     */
    public static void positionAttributesButton(ImageButton button, int vanillaLeft, int topPos) {
        if (!isCompatibilityEnabled(PhantomEquipmentClientState.rulesView())
                || !tryPositionWithApothicConfig(button, vanillaLeft, topPos)) {
            button.setPosition(vanillaLeft + 77, topPos - 2);
        }
    }

    public static void requestOpenOnNextInventoryScreen() {
        if (!isCompatibilityEnabled(PhantomEquipmentClientState.rulesView())
                || !ModList.get().isLoaded(APOTHIC_ATTRIBUTES_MOD_ID)) {
            return;
        }

        // swappedFromCurios is preferred; wasOpen is written only when that field cannot be set,
        // for example when it does not exist.
        if (!setBooleanField(ATTRIBUTES_GUI_CLASS, "swappedFromCurios", true)) {
            setBooleanField(ATTRIBUTES_GUI_CLASS, "wasOpen", true);
        }
    }

    static boolean isCompatibilityEnabled(PhantomEquipmentRules rules) {
        return rules == null
                || rules.isModSpecificCompatibilityEnabled(
                PhantomModSpecificCompatibility.APOTHIC_ATTRIBUTES_INVENTORY_BUTTON
        );
    }

    private static boolean isAttributesGuiEnabled() {
        try {
            Class<?> configClass = Class.forName(AL_CONFIG_CLASS);
            Field field = configClass.getField("enableAttributesGui");
            // This is a static field read. If it cannot be read, the method returns true, so the
            // button is still offered when the flag is unknown.
            return field.getBoolean(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return true;
        }
    }

    private static boolean tryPositionWithApothicConfig(ImageButton button, int vanillaLeft, int topPos) {
        try {
            Class<?> configClass = Class.forName(AL_CONFIG_CLASS);
            Class<?> offsetClass = Class.forName(OFFSET_CLASS);
            // A null offset means no configured placement, so the caller falls back to the fixed
            // position.
            Object offset = configClass.getField("attributesGuiButtonOffset").get(null);
            if (offset == null) {
                return false;
            }

            // The lookup uses exact parameter types, including the reflectively loaded offset
            // class. A signature mismatch throws and yields false.
            Method method = Class.forName(BUTTON_PLACEMENT_CLASS)
                    .getMethod("positionGuiButton", ImageButton.class, offsetClass, int.class, int.class);
            method.invoke(null, button, offset, vanillaLeft, topPos);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * getField only finds public fields, and the null target requires a static field. Anything
     * else fails and returns false.
     */
    private static boolean setBooleanField(String className, String fieldName, boolean value) {
        try {
            Class<?> type = Class.forName(className);
            Field field = type.getField(fieldName);
            field.setBoolean(null, value);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }
}
