/*
 * Gives the client a reflection-only bridge to Curios UI entry points: open-key matching, button
 * offsets and sprites, screen and slot type checks, and sending the open-Curios packet. Every
 * public method first calls access(). That returns null while the compatibility rule is off.
 * Otherwise it resolves all handles once and caches them, or caches null if any one is missing.
 * Callers turn a null handle set or any reflection failure into a neutral answer: false, a zero
 * offset or the bundled fallback sprites.
 */
package net.solvolin.phantomequipment.client.compat;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.solvolin.phantomequipment.client.PhantomEquipmentClientState;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomModSpecificCompatibility;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Tuple;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** 软兼容：仅通过反射访问 Curios 的 public 客户端入口，不直接引用 Curios 的类。 */
public final class Curios95ClientAdapter {
    /**
     * Resolved through this class's own loader; all six classes must load or the adapter stays
     * disabled.
     */
    private static final String KEY_REGISTRY = "top.theillusivec4.curios.client.KeyRegistry";
    private static final String CURIOS_SCREEN = "top.theillusivec4.curios.client.gui.CuriosScreen";
    private static final String CURIO_SLOT = "top.theillusivec4.curios.common.inventory.CurioSlot";
    private static final String CURIOS_BUTTON = "top.theillusivec4.curios.client.gui.CuriosButton";
    private static final String RENDER_BUTTON = "top.theillusivec4.curios.client.gui.RenderButton";
    private static final String OPEN_CURIOS_PACKET =
            "top.theillusivec4.curios.common.network.client.CPacketOpenCurios";

    /**
     * Returned by both sprite getters whenever the Curios field cannot be read, so callers always
     * get non-null sprites.
     */
    private static final WidgetSprites FALLBACK_BUTTON_SPRITES = new WidgetSprites(
            ResourceLocation.fromNamespaceAndPath("phantom_equipment", "phantom_equipment_button"),
            ResourceLocation.fromNamespaceAndPath("phantom_equipment", "phantom_equipment_button_highlighted"));

    /**
     * Result of the one-time lookup; it stays null after a failed lookup and only means something
     * once lookupAttempted is true.
     */
    private static volatile ReflectionAccess reflectionAccess;
    /**
     * Written after reflectionAccess. Both are volatile, so a thread that reads true here also
     * sees the finished handle set without taking the lock.
     */
    private static volatile boolean lookupAttempted;

    private Curios95ClientAdapter() {
    }

    /**
     * True only when the Curios open key mapping is active and matches this key. An inactive
     * mapping, or a field holding something other than a KeyMapping, yields false.
     */
    public static boolean isOpenKey(final int keyCode, final int scanCode) {
        final ReflectionAccess access = access();
        if (access == null) {
            return false;
        }
        try {
            final Object mapping = access.openKeyField().get(null);
            return mapping instanceof KeyMapping keyMapping
                    && keyMapping.isActiveAndMatches(InputConstants.getKey(keyCode, scanCode));
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // 反射失败时视为 Curios 的打开键未匹配。
            return false;
        }
    }

    /**
     * Calls the static Curios offset method for the given inventory kind. A Tuple of two numbers
     * such as (20, -5) becomes ButtonOffset(20, -5); any other result shape falls through to (0,
     * 0).
     */
    public static ButtonOffset buttonOffset(final boolean creativeInventory) {
        final ReflectionAccess access = access();
        if (access == null) {
            return new ButtonOffset(0, 0);
        }
        try {
            final Object result = access.buttonOffset().invoke(null, creativeInventory);
            if (result instanceof Tuple<?, ?> offset
                    && offset.getA() instanceof Number x
                    && offset.getB() instanceof Number y) {
                return new ButtonOffset(x.intValue(), y.intValue());
            }
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // 反射结果无效时回退到零偏移。
        }
        return new ButtonOffset(0, 0);
    }

    /**
     * A runtime type check, so subclasses of the Curios screen also match.
     */
    public static boolean isCuriosScreen(final Screen screen) {
        final ReflectionAccess access = access();
        return access != null && access.curiosScreen().isInstance(screen);
    }

    /**
     * Matches only Curios slots whose identifier equals expectedIdentifier. A null
     * expectedIdentifier throws inside the try and so also gives false.
     */
    public static boolean isCurioSlot(final Slot slot, final String expectedIdentifier) {
        final ReflectionAccess access = access();
        if (access == null || !access.curioSlot().isInstance(slot)) {
            return false;
        }
        try {
            return expectedIdentifier.equals(access.getSlotIdentifier().invoke(slot));
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        } 
    }

    /**
     * Falls back to the bundled sprites when compatibility is off, the lookup failed, or the
     * static field holds no WidgetSprites.
     */
    public static WidgetSprites curiosButtonSprites() {
        return reflectedSprites(
                access() == null
                        ? null
                        : access().curiosButtonSprites()
        );
    }

    public static WidgetSprites renderButtonSprites() {
        return reflectedSprites(
                access() == null
                        ? null
                        : access().renderButtonSprites()
        );
    }

    /**
     * Builds the Curios open packet around the carried stack and sends it to the server. True
     * means only that the packet was built and handed to the distributor.
     */
    public static boolean openCurios(final ItemStack carried) {
        final ReflectionAccess access = access();
        if (access == null) {
            return false;
        }
        try {
            final Object packet = access.openPacketConstructor().newInstance(carried);
            if (!(packet instanceof CustomPacketPayload payload)) {
                return false;
            }
            PacketDistributor.sendToServer(payload);
            return true;
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // 构造或发送失败时只放弃本次 Curios 打开。
            return false;
        }
    }

    /**
     * Shared by both sprite getters; a null field stands for unavailable access and goes straight
     * to the fallback.
     */
    private static WidgetSprites reflectedSprites(final Field field) {
        if (field != null) {
            try {
                final Object sprites = field.get(null);
                if (sprites instanceof WidgetSprites result) {
                    return result;
                }
            } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // 读取失败时使用自带的 fallback 贴图。
            }
        }
        return FALLBACK_BUTTON_SPRITES;
    }

    /**
     * The rule check runs on every call, before the cache. Turning the rule off hides the handles
     * at once, even after a successful lookup, and while it is off no lookup is attempted.
     */
    private static ReflectionAccess access() {
        if (!isCompatibilityEnabled(PhantomEquipmentClientState.rulesView())) {
            // 兼容开关关闭时不提供任何反射句柄。
            return null;
        }

        // Double-checked locking: the first caller performs the lookup under the class lock. Later
        // callers return the cached value, including a cached null, so a failed lookup is never
        // retried.
        if (!lookupAttempted) {
            synchronized (Curios95ClientAdapter.class) {
                if (!lookupAttempted) {
                    reflectionAccess = findReflectionAccess();
                    lookupAttempted = true;
                }
            }
        }
        return reflectionAccess;
    }

    /**
     * Missing rules count as enabled.
     */
    static boolean isCompatibilityEnabled(final PhantomEquipmentRules rules) {
        return rules == null
                || rules.isModSpecificCompatibilityEnabled(
                PhantomModSpecificCompatibility.CURIOS_95_PRIVATE_CLIENT_UI
        );
    }

    /**
     * All-or-nothing: one missing class, field, method or constructor makes the whole result null.
     */
    private static ReflectionAccess findReflectionAccess() {
        try {
            final ClassLoader loader = Curios95ClientAdapter.class.getClassLoader();
            // Loaded with initialization off, so the lookup does not run Curios static
            // initializers.
            final Class<?> keyRegistry = Class.forName(KEY_REGISTRY, false, loader);
            final Class<?> curiosScreen = Class.forName(CURIOS_SCREEN, false, loader);
            final Class<?> curioSlot = Class.forName(CURIO_SLOT, false, loader);
            final Class<?> curiosButton = Class.forName(CURIOS_BUTTON, false, loader);
            final Class<?> renderButton = Class.forName(RENDER_BUTTON, false, loader);
            final Class<?> openPacket = Class.forName(OPEN_CURIOS_PACKET, false, loader);

            // Only public members are looked up, so no setAccessible call is needed.
            return new ReflectionAccess(
                    keyRegistry.getField("openCurios"),
                    curiosScreen,
                    curiosScreen.getMethod("getButtonOffset", boolean.class),
                    curioSlot,
                    curioSlot.getMethod("getIdentifier"),
                    curiosButton.getField("BIG"),
                    renderButton.getField("BUTTON_SPRITES"),
                    openPacket.getConstructor(ItemStack.class)
            );
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // 任一 Curios 入口缺失或不匹配时直接禁用兼容。
            return null;
        }
    }

    public record ButtonOffset(int x, int y) {
    }

    /**
     * Bundle of every resolved handle; its components are read only after access() has returned it
     * non-null.
     */
    private record ReflectionAccess(
            Field openKeyField,
            Class<?> curiosScreen,
            Method buttonOffset,
            Class<?> curioSlot,
            Method getSlotIdentifier,
            Field curiosButtonSprites,
            Field renderButtonSprites,
            Constructor<?> openPacketConstructor
    ) {
    }
}
