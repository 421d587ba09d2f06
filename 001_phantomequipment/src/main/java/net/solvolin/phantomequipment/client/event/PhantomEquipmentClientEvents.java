/*
 * Adds phantom equipment widgets to client screens and keeps per-session client state in step with
 * the world. On inventory, Curios and creative inventory screens it injects one button that sends
 * an open request to the server, and on every container screen one worn-armor toggle per equipment
 * part; both are found again by identity at init and before every render, so each widget is
 * registered exactly once per screen. On the create-world screen it adds a config button under the
 * data packs button, opens a rules editor over a per-screen draft, and queues that draft for the
 * target folder when creation is submitted by click, Enter or Space. The client tick prunes widget
 * caches for screens no longer shown, resets session caches when the level goes away, handles the
 * open key and ticks the visual managers, which level rendering then draws.
 */
package net.solvolin.phantomequipment.client.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.armor.PhantomEquipmentCuriosHelper;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentPart;
import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.solvolin.phantomequipment.client.PhantomEquipmentClientPacketHandler;
import net.solvolin.phantomequipment.client.PhantomEquipmentClientState;
import net.solvolin.phantomequipment.client.PhantomEquipmentKeyMappings;
import net.solvolin.phantomequipment.client.PhantomProjectileVisualManager;
import net.solvolin.phantomequipment.client.PhantomWeaponVisualManager;
import net.solvolin.phantomequipment.client.compat.Curios95ClientAdapter;
import net.solvolin.phantomequipment.client.gui.PhantomEquipmentPolicyNoticeScreen;
import net.solvolin.phantomequipment.client.gui.PhantomEquipmentRulesConfigScreen;
import net.solvolin.phantomequipment.client.gui.WornArmorSlotLayout;
import net.solvolin.phantomequipment.client.gui.WornArmorVisibilityButton;
import net.solvolin.phantomequipment.config.PhantomEquipmentConfigLockState;
import net.solvolin.phantomequipment.config.PhantomEquipmentPendingWorldConfig;
import net.solvolin.phantomequipment.config.PhantomEquipmentPolicy;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.item.PhantomEquipmentCoreItem;
import net.solvolin.phantomequipment.mixin.client.ScreenPhantomEquipmentAccessor;
import net.solvolin.phantomequipment.network.packet.PacketOpenPhantomEquipment;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Registered automatically as a client-only subscriber; every handler and helper is static, so all
 * state lives in the static fields below.
 */
@EventBusSubscriber(modid = "phantom_equipment", value = Dist.CLIENT)
public final class PhantomEquipmentClientEvents {

    /**
     * Edge length in pixels of the phantom button on inventory and Curios screens; the creative
     * inventory uses the smaller size below.
     */
    private static final int NORMAL_BUTTON_SIZE = 10;
    private static final int CREATIVE_BUTTON_SIZE = 8;
    /**
     * Added to the gui top and the Curios adapter's y offset to place the button; the creative
     * value is used instead on the creative inventory.
     */
    private static final int NORMAL_BUTTON_Y_BELOW_CURIOS = 99;
    private static final int CREATIVE_BUTTON_Y_BELOW_CURIOS = 82;
    /**
     * Vertical gap in pixels between the bottom of the data packs button and the top of the config
     * button placed under it.
     */
    private static final int CREATE_WORLD_CONTROL_GAP = 8;
    /**
     * Turned into text and compared with each button's message to find the vanilla data packs
     * button, since that button is otherwise not identified here.
     */
    private static final Component DATA_PACKS_LABEL = Component.translatable("selectWorld.dataPacks");
    /**
     * Found by findCreateButton the same way, by comparing the resolved text with button messages.
     */
    private static final Component CREATE_WORLD_LABEL = Component.translatable("selectWorld.create");
    /**
     * Normal and highlighted sprites; renderWidget picks one from the active flag and hover state.
     */
    private static final WidgetSprites PHANTOM_BUTTON_SPRITES =
            new WidgetSprites(
                    ResourceLocation.fromNamespaceAndPath("phantom_equipment", "phantom_equipment_button"),
                    ResourceLocation.fromNamespaceAndPath(
                            "phantom_equipment", "phantom_equipment_button_highlighted"));
    private static final Component PHANTOM_BUTTON_LABEL =
            Component.translatable("screen.phantom_equipment.phantom_equipment.button");
    /**
     * One shared tooltip, attached only while the button is shown and removed otherwise.
     */
    private static final Tooltip PHANTOM_BUTTON_TOOLTIP =
            Tooltip.create(
                    Component.translatable(
                            "screen.phantom_equipment.phantom_equipment.button.tooltip"));

    // Keys identify screen instances through WeakHashMap semantics; values hold only injected widget references.
    private static final Map<AbstractContainerScreen<?>, PhantomEquipmentButton> PHANTOM_BUTTONS =
            new WeakHashMap<>();
    /**
     * Each value lists one toggle per equipment part in PhantomEquipmentPart.all() order and is
     * stored as an immutable copy.
     */
    private static final Map<AbstractContainerScreen<?>, List<WornArmorVisibilityButton>>
            WORN_ARMOR_VISIBILITY_BUTTONS = new WeakHashMap<>();
    /**
     * Entries are also removed explicitly by discardCreateWorldState, when the config button
     * option is off, and once a client level is present.
     */
    private static final Map<CreateWorldScreen, CreateWorldConfigState> CREATE_WORLD_STATES =
            new WeakHashMap<>();
    /**
     * Whether the previous tick had a client level; compared with the current tick to catch the
     * tick a level appears or disappears.
     */
    private static boolean hadClientLevel;

    private PhantomEquipmentClientEvents() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Drops cached widget entries for every screen other than the current one, so each map
        // holds at most the open screen's entry.
        pruneContainerButtonState(minecraft.screen);

        boolean hasClientLevel = minecraft.level != null;
        // Once a level is loaded the create-world screen is gone for good, so its states are dropped
        // on the tick the level appears. Queued pending configs are left in place.
        if (hasClientLevel && !hadClientLevel) {
            CREATE_WORLD_STATES.clear();
        }
        // When the level has just gone away, the packet handler's session state, the client state
        // and the armor resolution cache are reset; onLoggingOut does the same directly.
        if (!hasClientLevel && hadClientLevel) {
            PhantomEquipmentClientPacketHandler.INSTANCE.clearSessionState();
            PhantomEquipmentClientState.clear();
            PhantomEquipmentVirtualEquipment.clearArmorResolutionCache();
        }
        hadClientLevel = hasClientLevel;

        // The open key is handled after the level bookkeeping, then both visual managers advance
        // one tick.
        tryOpenPhantomEquipmentFromKey();
        PhantomWeaponVisualManager.tick();
        PhantomProjectileVisualManager.tick();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Same reset as the tick path; setting hadClientLevel false makes the next tick with a
        // level count as a new arrival, and both widget maps are emptied as well.
        PhantomEquipmentClientPacketHandler.INSTANCE.clearSessionState();
        PhantomEquipmentClientState.clear();
        PhantomEquipmentVirtualEquipment.clearArmorResolutionCache();
        hadClientLevel = false;
        PHANTOM_BUTTONS.clear();
        WORN_ARMOR_VISIBILITY_BUTTONS.clear();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Draws the visuals of the managers that onClientTick advances; called for every level
        // render stage event.
        PhantomWeaponVisualManager.render(event);
        PhantomProjectileVisualManager.render(event);
    }

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        // Only core items get extra lines; every other item keeps its tooltip as built.
        if (!(stack.getItem() instanceof PhantomEquipmentCoreItem core)) {
            return;
        }

        // Rules are read from PhantomEquipmentClientState's view rather than from the local
        // config, so the lines show whatever rules that state holds.
        PhantomEquipmentRules rules = PhantomEquipmentClientState.rulesView();
        // Shown on the extraction line through formatPercent, e.g. 50.0 prints as 50 and 12.5 as
        // 12.5.
        double scalePercent = PhantomEquipmentCuriosHelper.coreScalePercent(rules, stack);
        event.getToolTip()
                .add(
                        Component.translatable(
                                        "tooltip.phantom_equipment.phantom_equipment_core."
                                                + core.kind().serializedName())
                                .withStyle(ChatFormatting.AQUA));
        // Slot count depends on kind and tier; the armor line receives the count and four times
        // it, e.g. 3 slots pass 3 and 12.
        int coreSlots = rules.coreSlotCount(core.kind(), core.tier());
        if (core.kind() == PhantomEquipmentKind.ARMOR) {
            event.getToolTip()
                    .add(
                            Component.translatable(
                                            "tooltip.phantom_equipment.phantom_equipment_core.capacity.armor",
                                            coreSlots,
                                            coreSlots * 4)
                                    .withStyle(ChatFormatting.GRAY));
        } else {
            event.getToolTip()
                    .add(
                            Component.translatable(
                                            "tooltip.phantom_equipment.phantom_equipment_core.capacity.weapon",
                                            coreSlots)
                                    .withStyle(ChatFormatting.GRAY));
        }
        // Bow uses a fixed extraction key; every other kind builds its key from its serialized
        // name.
        if (core.kind() == PhantomEquipmentKind.BOW) {
            event.getToolTip()
                    .add(
                            Component.translatable(
                                            "tooltip.phantom_equipment.phantom_equipment_core.extraction.bow",
                                            formatPercent(scalePercent))
                                    .withStyle(ChatFormatting.GRAY));
        } else {
            event.getToolTip()
                    .add(
                            Component.translatable(
                                            "tooltip.phantom_equipment.phantom_equipment_core.extraction."
                                                    + core.kind().serializedName(),
                                            formatPercent(scalePercent))
                                    .withStyle(ChatFormatting.GRAY));
        }
        event.getToolTip()
                .add(
                        Component.translatable("tooltip.phantom_equipment.unique_core")
                                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * At lowest priority this runs after other Init.Post listeners, so the widget scans and
     * findCreateButton see whatever they added.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onInventoryScreenInit(ScreenEvent.Init.Post event) {
        // Create-world screens get only the config button and return early.
        if (event.getScreen() instanceof CreateWorldScreen createWorldScreen) {
            addCreateWorldConfigButton(event, createWorldScreen);
            return;
        }
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)) {
            return;
        }
        // Only inventory, Curios and creative inventory screens get the phantom button, while
        // every container screen is given the worn-armor toggles.
        if (supportsPhantomEquipmentButton(screen)) {
            addPhantomEquipmentButton(event, screen);
        }
        addWornArmorVisibilityButtons(event, screen);
    }

    private static void addCreateWorldConfigButton(
            ScreenEvent.Init.Post event, CreateWorldScreen screen) {
        // With the option off, any state kept for this screen is removed together with the config
        // it queued.
        if (!PhantomEquipmentConfig.shouldShowCreateWorldConfigButton()) {
            CreateWorldConfigState removed = CREATE_WORLD_STATES.remove(screen);
            if (removed != null) {
                clearQueuedPending(removed);
            }
            return;
        }
        // Re-init of the same screen reuses its state, so the draft and override flag survive; a
        // config already queued from it is withdrawn.
        CreateWorldConfigState state =
                CREATE_WORLD_STATES.computeIfAbsent(screen, ignored -> new CreateWorldConfigState());
        clearQueuedPending(state);

        // The initial bounds are replaced before each render by updateCreateWorldConfigButton,
        // which copies x and width from the data packs button.
        Button button =
                Button.builder(createWorldConfigButtonTitle(), ignored -> requestOpenConfigScreen(screen))
                        .bounds(0, 0, 210, 20)
                        .tooltip(Tooltip.create(createWorldConfigButtonTooltip()))
                        .build();
        // Starts hidden and inactive until a render pass finds the data packs button.
        button.visible = false;
        button.active = false;
        state.configButton = button;
        // Found among listeners already added; null when no label matches, which turns off the
        // Space shortcut and the click capture for this screen.
        state.createButton = findCreateButton(event.getListenersList());
        event.addListener(button);
    }

    /**
     * Called from the config button's press callback.
     */
    private static void requestOpenConfigScreen(CreateWorldScreen parent) {
        CreateWorldConfigState state = CREATE_WORLD_STATES.get(parent);
        // openRequested blocks a second open until finishConfigScreenSession resets it.
        if (state == null || state.openRequested) {
            return;
        }
        // While the left button is still held, as during a click, opening waits for
        // onCreateWorldMouseReleased to see the release; a press by keyboard opens at once.
        if (isLeftMouseButtonDown()) {
            state.openAfterMouseRelease = true;
            return;
        }
        state.openRequested = true;
        openConfigScreen(parent);
    }

    private static void openConfigScreen(CreateWorldScreen parent) {
        Minecraft minecraft = Minecraft.getInstance();
        // Queued onto the client's task list; if another screen is current by the time it runs,
        // the request flags are reset and nothing opens.
        minecraft.execute(
                () -> {
                    if (minecraft.screen != parent) {
                        finishConfigScreenSession(parent);
                        return;
                    }
                    CreateWorldConfigState state = CREATE_WORLD_STATES.get(parent);
                    if (state == null) {
                        return;
                    }
                    PhantomEquipmentConfigLockState lockState = PhantomEquipmentPolicy.state();
                    // A fully locked policy shows a notice instead of the editor and ends the
                    // session at once, so the button can be pressed again later.
                    if (lockState.isFullyLocked()) {
                        minecraft.setScreen(new PhantomEquipmentPolicyNoticeScreen(parent, lockState));
                        finishConfigScreenSession(parent);
                        return;
                    }
                    // The editor gets the current draft and override flag, a close callback that
                    // resets the request flags, and a callback that stores each selection in this
                    // screen's state.
                    minecraft.setScreen(
                            PhantomEquipmentRulesConfigScreen.forCreateWorld(
                                    parent,
                                    () -> finishConfigScreenSession(parent),
                                    state.worldDraft,
                                    state.hasWorldOverride,
                                    selection -> updateCreateWorldSelection(parent, selection)));
                });
    }

    /**
     * Resets both request flags so a later press can open the editor again; a screen without state
     * is ignored.
     */
    private static void finishConfigScreenSession(CreateWorldScreen parent) {
        CreateWorldConfigState state = CREATE_WORLD_STATES.get(parent);
        if (state != null) {
            state.openAfterMouseRelease = false;
            state.openRequested = false;
        }
    }

    private static void updateCreateWorldSelection(
            CreateWorldScreen parent, PhantomEquipmentRulesConfigScreen.CreateWorldSelection selection) {
        CreateWorldConfigState state = CREATE_WORLD_STATES.get(parent);
        if (state == null || selection == null) {
            return;
        }
        // A new selection withdraws any config already queued for a folder, so a later submit
        // queues the updated draft.
        clearQueuedPending(state);
        state.hasWorldOverride = selection.hasWorldOverride();
        state.worldDraft = selection.rules().copy();
    }

    @SubscribeEvent
    public static void onCreateWorldKeyPressed(ScreenEvent.KeyPressed.Pre event) {
        if (!(event.getScreen() instanceof CreateWorldScreen screen)) {
            return;
        }
        CreateWorldConfigState state = CREATE_WORLD_STATES.get(screen);
        boolean enterPressed =
                event.getKeyCode() == GLFW.GLFW_KEY_ENTER || event.getKeyCode() == GLFW.GLFW_KEY_KP_ENTER;
        boolean focusedCreatePressed =
                event.getKeyCode() == GLFW.GLFW_KEY_SPACE
                        && state != null
                        && screen.getFocused() == state.createButton;
        if ((enterPressed || focusedCreatePressed) && canSubmitCreate(state)) {
            queuePendingCreation(screen, state);
        }
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // When create-world is replaced by no screen, the world list or the title screen, its
        // state and every pending config owned by its token are discarded; other targets, such as
        // the config editor, keep it.
        if (!(event.getCurrentScreen() instanceof CreateWorldScreen screen)) {
            return;
        }
        Screen next = event.getNewScreen();
        if (next == null || next instanceof SelectWorldScreen || next instanceof TitleScreen) {
            discardCreateWorldState(screen);
        }
    }

    @SubscribeEvent
    public static void onCreateWorldMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
        // A left click on the visible, active create button queues the draft in the Pre phase,
        // before the button handles the press.
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_LEFT
                || !(event.getScreen() instanceof CreateWorldScreen screen)) {
            return;
        }
        CreateWorldConfigState state = CREATE_WORLD_STATES.get(screen);
        if (state != null
                && state.createButton != null
                && state.createButton.visible
                && state.createButton.active
                && state.createButton.isMouseOver(event.getMouseX(), event.getMouseY())) {
            queuePendingCreation(screen, state);
        }
    }

    @SubscribeEvent
    public static void onCreateWorldMouseReleased(ScreenEvent.MouseButtonReleased.Post event) {
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_LEFT
                || !(event.getScreen() instanceof CreateWorldScreen screen)) {
            return;
        }
        CreateWorldConfigState state = CREATE_WORLD_STATES.get(screen);
        // Completes an open that requestOpenConfigScreen deferred, once the left button is
        // released and no open is already in progress.
        if (state != null && state.openAfterMouseRelease && !state.openRequested) {
            state.openAfterMouseRelease = false;
            state.openRequested = true;
            openConfigScreen(screen);
        }
    }

    /**
     * Polls GLFW directly; false when no window exists.
     */
    private static boolean isLeftMouseButtonDown() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.getWindow() != null
                && GLFW.glfwGetMouseButton(minecraft.getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_LEFT)
                == GLFW.GLFW_PRESS;
    }

    /**
     * Keeps exactly one phantom button: every other instance attached for this screen is removed,
     * the chosen one is registered through the Init event, and the cache points at it.
     */
    private static void addPhantomEquipmentButton(
            ScreenEvent.Init.Post event, AbstractContainerScreen<?> screen) {
        List<PhantomEquipmentButton> attached = phantomEquipmentButtons(screen);
        PhantomEquipmentButton button = selectPhantomEquipmentButton(screen, attached);
        for (PhantomEquipmentButton candidate : attached) {
            if (candidate != button) {
                detachDuringInit(event, candidate);
            }
        }
        ensureRegisteredDuringInit(event, button);
        PHANTOM_BUTTONS.put(screen, button);
        button.refreshVisibilityAndPosition();
    }

    /**
     * Render-time counterpart of addPhantomEquipmentButton; with no Init event at hand it edits
     * the screen's lists through the accessor, so widgets dropped or duplicated after init are
     * corrected before drawing.
     */
    private static PhantomEquipmentButton ensurePhantomEquipmentButton(
            AbstractContainerScreen<?> screen) {
        List<PhantomEquipmentButton> attached = phantomEquipmentButtons(screen);
        PhantomEquipmentButton button = selectPhantomEquipmentButton(screen, attached);
        for (PhantomEquipmentButton candidate : attached) {
            if (candidate != button) {
                detachAtRuntime(screen, candidate);
            }
        }
        ensureRegisteredAtRuntime(screen, button);
        PHANTOM_BUTTONS.put(screen, button);
        return button;
    }

    /**
     * Order of preference: cached button still attached, then the first attached one, then the
     * cached button for this screen even if detached, else a new button at the computed position.
     */
    private static PhantomEquipmentButton selectPhantomEquipmentButton(
            AbstractContainerScreen<?> screen, List<PhantomEquipmentButton> attached) {
        PhantomEquipmentButton cached = PHANTOM_BUTTONS.get(screen);
        if (cached != null && containsIdentity(attached, cached)) {
            return cached;
        }
        if (!attached.isEmpty()) {
            return attached.getFirst();
        }
        if (cached != null && cached.belongsTo(screen)) {
            return cached;
        }
        ButtonPosition position = buttonPosition(screen);
        return new PhantomEquipmentButton(screen, position.x(), position.y(), buttonSize(screen));
    }

    /**
     * Compares by identity; with no current screen both maps empty out.
     */
    private static void pruneContainerButtonState(Screen currentScreen) {
        PHANTOM_BUTTONS.keySet().removeIf(screen -> screen != currentScreen);
        WORN_ARMOR_VISIBILITY_BUTTONS.keySet().removeIf(screen -> screen != currentScreen);
    }

    /**
     * Same pattern for the toggles: attached ones not selected are detached, each selected one is
     * registered once and refreshed, and the list is cached.
     */
    private static void addWornArmorVisibilityButtons(
            ScreenEvent.Init.Post event, AbstractContainerScreen<?> screen) {
        List<WornArmorVisibilityButton> attached = wornArmorVisibilityButtons(screen);
        List<WornArmorVisibilityButton> buttons = selectWornArmorVisibilityButtons(screen, attached);
        for (WornArmorVisibilityButton candidate : attached) {
            if (!containsIdentity(buttons, candidate)) {
                detachDuringInit(event, candidate);
            }
        }
        for (WornArmorVisibilityButton button : buttons) {
            ensureRegisteredDuringInit(event, button);
            button.refreshState();
        }
        WORN_ARMOR_VISIBILITY_BUTTONS.put(screen, List.copyOf(buttons));
    }

    private static List<WornArmorVisibilityButton> ensureWornArmorVisibilityButtons(
            AbstractContainerScreen<?> screen) {
        List<WornArmorVisibilityButton> attached = wornArmorVisibilityButtons(screen);
        List<WornArmorVisibilityButton> buttons = selectWornArmorVisibilityButtons(screen, attached);
        for (WornArmorVisibilityButton candidate : attached) {
            if (!containsIdentity(buttons, candidate)) {
                detachAtRuntime(screen, candidate);
            }
        }
        for (WornArmorVisibilityButton button : buttons) {
            ensureRegisteredAtRuntime(screen, button);
        }
        WORN_ARMOR_VISIBILITY_BUTTONS.put(screen, List.copyOf(buttons));
        return buttons;
    }

    private static List<WornArmorVisibilityButton> selectWornArmorVisibilityButtons(
            AbstractContainerScreen<?> screen, List<WornArmorVisibilityButton> attached) {
        // putIfAbsent gives the first match per part priority: cached and still attached, then any
        // attached, then cached even if detached.
        Map<PhantomEquipmentPart, WornArmorVisibilityButton> selected =
                new EnumMap<>(PhantomEquipmentPart.class);
        List<WornArmorVisibilityButton> cached = WORN_ARMOR_VISIBILITY_BUTTONS.get(screen);
        if (cached != null) {
            for (WornArmorVisibilityButton button : cached) {
                if (containsIdentity(attached, button)) {
                    selected.putIfAbsent(button.part(), button);
                }
            }
        }
        for (WornArmorVisibilityButton button : attached) {
            selected.putIfAbsent(button.part(), button);
        }
        if (cached != null) {
            for (WornArmorVisibilityButton button : cached) {
                selected.putIfAbsent(button.part(), button);
            }
        }

        // Parts with no match get a new toggle; the result follows PhantomEquipmentPart.all()
        // order, sized by values().length.
        List<WornArmorVisibilityButton> buttons =
                new ArrayList<>(PhantomEquipmentPart.values().length);
        for (PhantomEquipmentPart part : PhantomEquipmentPart.all()) {
            WornArmorVisibilityButton button = selected.get(part);
            if (button == null) {
                button = createWornArmorVisibilityButton(screen, part);
            }
            buttons.add(button);
        }
        return buttons;
    }

    private static WornArmorVisibilityButton createWornArmorVisibilityButton(
            AbstractContainerScreen<?> screen, PhantomEquipmentPart part) {
        // The anchor supplier captures the screen and is evaluated on demand, so the toggle
        // follows the current layout.
        return new WornArmorVisibilityButton(
                part,
                PhantomEquipmentClientEvents::hasUsablePhantomArmorSlots,
                () -> wornArmorSlotAnchor(screen, part));
    }

    /**
     * Buttons built for other screens are filtered out through belongsTo; toggles have no such
     * owner check.
     */
    private static List<PhantomEquipmentButton> phantomEquipmentButtons(Screen screen) {
        List<PhantomEquipmentButton> buttons =
                collectInjectedWidgets(screen, PhantomEquipmentButton.class);
        buttons.removeIf(button -> !button.belongsTo(screen));
        return buttons;
    }

    private static List<WornArmorVisibilityButton> wornArmorVisibilityButtons(Screen screen) {
        return collectInjectedWidgets(screen, WornArmorVisibilityButton.class);
    }

    /**
     * Scans all three lists a screen keeps, children, renderables and narratables, the last
     * through the accessor, so a widget held in any one list is found; each instance appears once
     * in the result.
     */
    private static <T> List<T> collectInjectedWidgets(Screen screen, Class<T> widgetType) {
        List<T> widgets = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            if (widgetType.isInstance(child)) {
                addIdentity(widgets, widgetType.cast(child));
            }
        }
        for (Renderable renderable : screen.renderables) {
            if (widgetType.isInstance(renderable)) {
                addIdentity(widgets, widgetType.cast(renderable));
            }
        }
        for (NarratableEntry narratable :
                ((ScreenPhantomEquipmentAccessor) screen).phantomEquipment$getNarratables()) {
            if (widgetType.isInstance(narratable)) {
                addIdentity(widgets, widgetType.cast(narratable));
            }
        }
        return widgets;
    }

    private static <T> void addIdentity(List<T> values, T candidate) {
        if (!containsIdentity(values, candidate)) {
            values.add(candidate);
        }
    }

    /**
     * Compares by reference rather than equals, so distinct widget instances never merge.
     */
    private static boolean containsIdentity(Iterable<?> values, Object candidate) {
        for (Object value : values) {
            if (value == candidate) {
                return true;
            }
        }
        return false;
    }

    private static int identityCount(Iterable<?> values, Object candidate) {
        int count = 0;
        for (Object value : values) {
            if (value == candidate) {
                count++;
            }
        }
        return count;
    }

    /**
     * True only when the widget occurs exactly once in each of the three lists; a missing or
     * duplicate entry in any list fails.
     */
    private static boolean isRegisteredExactlyOnce(Screen screen, GuiEventListener widget) {
        return identityCount(screen.children(), widget) == 1
                && identityCount(screen.renderables, widget) == 1
                && identityCount(
                        ((ScreenPhantomEquipmentAccessor) screen).phantomEquipment$getNarratables(),
                        widget)
                        == 1;
    }

    /**
     * When registration is not exact, every copy is removed and the widget is added again once
     * through the event.
     */
    private static void ensureRegisteredDuringInit(
            ScreenEvent.Init.Post event, ImageButton widget) {
        if (isRegisteredExactlyOnce(event.getScreen(), widget)) {
            return;
        }
        detachDuringInit(event, widget);
        event.addListener(widget);
    }

    /**
     * Calls removal as many times as the widget's highest count in any of the three lists, at
     * least once; e.g. counts 2, 1 and 0 give two calls.
     */
    private static void detachDuringInit(ScreenEvent.Init.Post event, GuiEventListener widget) {
        Screen screen = event.getScreen();
        int attempts =
                Math.max(
                        1,
                        Math.max(
                                identityCount(screen.children(), widget),
                                Math.max(
                                        identityCount(screen.renderables, widget),
                                        identityCount(
                                                ((ScreenPhantomEquipmentAccessor) screen)
                                                        .phantomEquipment$getNarratables(),
                                                widget))));
        for (int i = 0; i < attempts; i++) {
            event.removeListener(widget);
        }
    }

    /**
     * Outside init the screen's addRenderableWidget is reached through the accessor.
     */
    private static void ensureRegisteredAtRuntime(Screen screen, ImageButton widget) {
        if (isRegisteredExactlyOnce(screen, widget)) {
            return;
        }
        detachAtRuntime(screen, widget);
        ((ScreenPhantomEquipmentAccessor) screen).phantomEquipment$addRenderableWidget(widget);
    }

    /**
     * Same call count as detachDuringInit, but removal goes through the accessor's removeWidget.
     */
    private static void detachAtRuntime(Screen screen, GuiEventListener widget) {
        int attempts =
                Math.max(
                        1,
                        Math.max(
                                identityCount(screen.children(), widget),
                                Math.max(
                                        identityCount(screen.renderables, widget),
                                        identityCount(
                                                ((ScreenPhantomEquipmentAccessor) screen)
                                                        .phantomEquipment$getNarratables(),
                                                widget))));
        ScreenPhantomEquipmentAccessor accessor = (ScreenPhantomEquipmentAccessor) screen;
        for (int i = 0; i < attempts; i++) {
            accessor.phantomEquipment$removeWidget(widget);
        }
    }

    /**
     * Null when there is no player or this screen is no longer current. Otherwise the layout
     * anchor is offset by the gui origin plus (12, -1); e.g. gui left 100 and top 50 pass 112 and
     * 49.
     */
    private static WornArmorSlotLayout.SlotAnchor wornArmorSlotAnchor(
            AbstractContainerScreen<?> screen, PhantomEquipmentPart part) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.screen != screen) {
            return null;
        }
        WornArmorSlotLayout.SlotAnchor anchor =
                WornArmorSlotLayout.find(
                        screen.getMenu().slots,
                        minecraft.player.getInventory(),
                        minecraft.player.inventoryMenu.slots,
                        part);
        return anchor == null
                ? null
                : anchor.offset(screen.getGuiLeft() + 12, screen.getGuiTop() - 1);
    }

    /**
     * Needs a player, the armor bit set in the client flags and an armor slot capacity above zero.
     */
    private static boolean hasUsablePhantomArmorSlots() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null
                && (PhantomEquipmentClientState.flags()
                                & PhantomEquipmentKind.ARMOR.mask())
                != 0
                && PhantomEquipmentCuriosHelper.slotCapacity(
                                minecraft.player, PhantomEquipmentKind.ARMOR)
                        > 0;
    }

    /**
     * Tells whether a shown toggle covers a given 16 by 16 slot under the mouse; any other slot
     * size returns false. Each toggle is refreshed first, and its position must be the gui origin
     * plus the slot offset plus (12, -1), the shift wornArmorSlotAnchor applies; e.g. slot (8, 8)
     * with gui (100, 50) expects (120, 57).
     */
    public static boolean isWornArmorVisibilityButtonHovered(
            Screen screen, int slotX, int slotY, int slotWidth, int slotHeight, double mouseX, double mouseY) {
        if (!(screen instanceof AbstractContainerScreen<?> containerScreen)
                || slotWidth != 16
                || slotHeight != 16) {
            return false;
        }
        List<WornArmorVisibilityButton> buttons = WORN_ARMOR_VISIBILITY_BUTTONS.get(containerScreen);
        if (buttons == null) {
            return false;
        }
        for (WornArmorVisibilityButton button : buttons) {
            button.refreshState();
            if (button.isShown()
                    && button.isMouseOver(mouseX, mouseY)
                    && button.getX() == containerScreen.getGuiLeft() + slotX + 12
                    && button.getY() == containerScreen.getGuiTop() + slotY - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Before each frame the widgets are ensured again, so those lost or duplicated since init are
     * set right, and their state refreshed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onScreenRenderPre(ScreenEvent.Render.Pre event) {
        if (event.getScreen() instanceof CreateWorldScreen createWorldScreen) {
            updateCreateWorldConfigButton(createWorldScreen);
            return;
        }
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)) {
            return;
        }
        if (supportsPhantomEquipmentButton(screen)) {
            PhantomEquipmentButton button = ensurePhantomEquipmentButton(screen);
            button.refreshVisibilityAndPosition();
        }
        List<WornArmorVisibilityButton> buttons = ensureWornArmorVisibilityButtons(screen);
        buttons.forEach(WornArmorVisibilityButton::refreshState);
    }

    /**
     * Finds the data packs button by label, skipping the config button, and puts the config button
     * below it at the same x and width; e.g. y 100 and height 20 place it at y 128.
     */
    private static void updateCreateWorldConfigButton(CreateWorldScreen screen) {
        CreateWorldConfigState state = CREATE_WORLD_STATES.get(screen);
        if (state == null) {
            return;
        }
        Button configButton = state.configButton;
        Button dataPacksButton = null;
        String dataPacksText = DATA_PACKS_LABEL.getString();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof Button button && button != configButton
                    && button.getMessage().getString().equals(dataPacksText)) {
                dataPacksButton = button;
                break;
            }
        }

        // Hidden and inactive when no data packs button is found or the option is off.
        boolean visible =
                dataPacksButton != null && PhantomEquipmentConfig.shouldShowCreateWorldConfigButton();
        configButton.visible = visible;
        configButton.active = visible;
        if (!visible) {
            return;
        }
        // Title and tooltip are rebuilt each frame, so a change in lock state shows without a
        // re-init.
        configButton.setMessage(createWorldConfigButtonTitle());
        configButton.setTooltip(Tooltip.create(createWorldConfigButtonTooltip()));
        configButton.setX(dataPacksButton.getX());
        configButton.setY(
                dataPacksButton.getY() + dataPacksButton.getHeight() + CREATE_WORLD_CONTROL_GAP);
        configButton.setWidth(dataPacksButton.getWidth());
    }

    /**
     * The key depends on whether the policy is fully locked; the tooltip below follows the same
     * rule.
     */
    private static Component createWorldConfigButtonTitle() {
        return Component.translatable(
                PhantomEquipmentPolicy.state().isFullyLocked()
                        ? "screen.phantom_equipment.config.button.locked"
                        : "screen.phantom_equipment.config.button");
    }

    private static Component createWorldConfigButtonTooltip() {
        return Component.translatable(
                PhantomEquipmentPolicy.state().isFullyLocked()
                        ? "screen.phantom_equipment.config.button.locked.tooltip"
                        : "screen.phantom_equipment.config.button.tooltip");
    }

    /**
     * Image button bound to one container screen; it stays in the widget lists and visible, but
     * draws, hovers and clicks only while shown.
     */
    private static final class PhantomEquipmentButton extends ImageButton {

        /**
         * The screen this button was built for; used by belongsTo and for every visibility,
         * position and size check.
         */
        private final AbstractContainerScreen<?> parent;
        /**
         * Recomputed by refreshVisibilityAndPosition before clicks, hover tests and drawing.
         */
        private boolean shown;

        private PhantomEquipmentButton(AbstractContainerScreen<?> parent, int x, int y, int size) {
            super(
                    x,
                    y,
                    size,
                    size,
                    PHANTOM_BUTTON_SPRITES,
                    button -> openPhantomEquipment(parent),
                    PHANTOM_BUTTON_LABEL);
            this.parent = parent;
            refreshVisibilityAndPosition();
        }

        private void refreshVisibilityAndPosition() {
            // Shown when the creative inventory tab is open (if creative), the button is unlocked
            // or a core is visible, and a player exists.
            shown =
                    isButtonContextOpen(parent)
                            && shouldShowButton(parent)
                            && Minecraft.getInstance().player != null;
            // visible stays true; the overrides below use shown to suppress drawing, hover and
            // clicks, and active follows shown.
            visible = true;
            active = shown;
            setMessage(PHANTOM_BUTTON_LABEL);
            setTooltip(shown ? PHANTOM_BUTTON_TOOLTIP : null);
            // Position and size are recomputed only while shown, from the parent's current gui
            // origin.
            if (shown) {
                ButtonPosition position = buttonPosition(parent);
                setX(position.x());
                setY(position.y());
                int size = buttonSize(parent);
                setWidth(size);
                setHeight(size);
            }
        }

        private boolean belongsTo(Screen screen) {
            return parent == screen;
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            refreshVisibilityAndPosition();
            // Refreshes first, so a click while hidden is rejected and a shown button is tested at
            // its current position.
            return shown && super.mouseClicked(mouseX, mouseY, button);
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            refreshVisibilityAndPosition();
            return shown && super.isMouseOver(mouseX, mouseY);
        }

        @Override
        public boolean isHovered() {
            return shown && super.isHovered();
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            refreshVisibilityAndPosition();
            // Draws the sprite itself instead of the ImageButton default; nothing is drawn while
            // hidden.
            if (shown) {
                guiGraphics.blitSprite(
                        PHANTOM_BUTTON_SPRITES.get(active, isHovered()),
                        getX(),
                        getY(),
                        width,
                        height);
            }
        }

        // The button never takes focus.
        @Override
        public void setFocused(boolean focused) {
            // Always passes false, so keyboard focus never lands on the button.
            super.setFocused(false);
        }

        @Override
        public boolean isFocused() {
            return false;
        }
    }

    private static boolean supportsPhantomEquipmentButton(AbstractContainerScreen<?> screen) {
        return screen instanceof InventoryScreen
                || Curios95ClientAdapter.isCuriosScreen(screen)
                || screen instanceof CreativeModeInventoryScreen;
    }

    /**
     * On the creative inventory only true while its inventory tab is open; true for every other
     * screen.
     */
    private static boolean isButtonContextOpen(AbstractContainerScreen<?> screen) {
        return !(screen instanceof CreativeModeInventoryScreen creativeScreen)
                || creativeScreen.isInventoryOpen();
    }

    /**
     * Closes a visible recipe book on the survival inventory, then sends the open request to the
     * server.
     */
    private static void openPhantomEquipment(AbstractContainerScreen<?> parent) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        if (parent instanceof InventoryScreen inventoryScreen
                && inventoryScreen.getRecipeBookComponent().isVisible()) {
            inventoryScreen.getRecipeBookComponent().toggleVisibility();
        }
        PacketDistributor.sendToServer(new PacketOpenPhantomEquipment());
    }

    /**
     * The key click is consumed first, so a press is dropped if the player, window focus or unlock
     * check fails.
     */
    private static void tryOpenPhantomEquipmentFromKey() {
        if (!PhantomEquipmentKeyMappings.consumeOpenClick()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || !minecraft.isWindowActive()) {
            return;
        }
        AbstractContainerScreen<?> containerScreen =
                minecraft.screen instanceof AbstractContainerScreen<?> screen ? screen : null;
        // Unlocked by client state, or by a core sitting in a phantom_equipment curio slot of the
        // open supported screen.
        boolean buttonUnlocked =
                PhantomEquipmentClientState.shouldShowButton()
                        || containerScreen != null
                                && supportsPhantomEquipmentButton(containerScreen)
                                && hasVisiblePhantomEquipmentCore(containerScreen);
        if (!buttonUnlocked) {
            return;
        }
        // containerScreen is null when no container screen is open.
        openPhantomEquipment(containerScreen);
    }

    private static boolean shouldShowButton(AbstractContainerScreen<?> screen) {
        return PhantomEquipmentClientState.shouldShowButton() || hasVisiblePhantomEquipmentCore(screen);
    }

    /**
     * Only Curios screens can show a core; scans the menu slots for a phantom_equipment curio slot
     * that holds one.
     */
    private static boolean hasVisiblePhantomEquipmentCore(AbstractContainerScreen<?> screen) {
        if (!Curios95ClientAdapter.isCuriosScreen(screen)) {
            return false;
        }
        for (Slot slot : screen.getMenu().slots) {
            if (Curios95ClientAdapter.isCurioSlot(slot, "phantom_equipment")
                    && PhantomEquipmentCuriosHelper.isPhantomEquipmentCore(slot.getItem())) {
                return true;
            }
        }
        return false;
    }

    /**
     * x is gui left plus the Curios offset x plus 2; y adds the offset y and 82 on creative or 99
     * otherwise. E.g. gui (100, 50) with offset (0, 0) on the survival inventory gives (102, 149).
     */
    private static ButtonPosition buttonPosition(AbstractContainerScreen<?> screen) {
        boolean creativeInventory = screen instanceof CreativeModeInventoryScreen;
        Curios95ClientAdapter.ButtonOffset offset = Curios95ClientAdapter.buttonOffset(creativeInventory);
        int x = screen.getGuiLeft() + offset.x() + 2;
        int y =
                screen.getGuiTop()
                        + offset.y()
                        + (creativeInventory
                                ? CREATIVE_BUTTON_Y_BELOW_CURIOS
                                : NORMAL_BUTTON_Y_BELOW_CURIOS);
        return new ButtonPosition(x, y);
    }

    private static int buttonSize(AbstractContainerScreen<?> screen) {
        return screen instanceof CreativeModeInventoryScreen
                ? CREATIVE_BUTTON_SIZE
                : NORMAL_BUTTON_SIZE;
    }

    /**
     * First Button whose text equals the resolved create label, or null.
     */
    private static Button findCreateButton(List<GuiEventListener> listeners) {
        String createText = CREATE_WORLD_LABEL.getString();
        for (GuiEventListener listener : listeners) {
            if (listener instanceof Button button
                    && button.getMessage().getString().equals(createText)) {
                return button;
            }
        }
        return null;
    }

    /**
     * Withdraws any earlier queue, then queues the draft for the UI's target folder only when a
     * world override was chosen, keeping the folder so it can be withdrawn later.
     */
    private static void queuePendingCreation(
            CreateWorldScreen screen, CreateWorldConfigState state) {
        if (state == null) {
            return;
        }
        clearQueuedPending(state);
        if (!state.hasWorldOverride) {
            return;
        }
        String folder = screen.getUiState().getTargetFolder();
        PhantomEquipmentPendingWorldConfig.queue(folder, state.screenToken, state.worldDraft);
        state.queuedFolder = folder;
    }

    /**
     * Submission counts only while the create button was found and is visible and active.
     */
    private static boolean canSubmitCreate(CreateWorldConfigState state) {
        return state != null
                && state.createButton != null
                && state.createButton.visible
                && state.createButton.active;
    }

    /**
     * Removes the state and every pending config owned by its token, not only the last queued
     * folder.
     */
    private static void discardCreateWorldState(CreateWorldScreen screen) {
        CreateWorldConfigState state = CREATE_WORLD_STATES.remove(screen);
        if (state == null) {
            return;
        }
        clearQueuedPending(state);
        PhantomEquipmentPendingWorldConfig.removeOwned(state.screenToken);
    }

    /**
     * Removes only the entry for the remembered folder and this token, then forgets the folder;
     * nothing happens when no config is queued.
     */
    private static void clearQueuedPending(CreateWorldConfigState state) {
        if (state != null && state.queuedFolder != null) {
            PhantomEquipmentPendingWorldConfig.removeOwned(state.queuedFolder, state.screenToken);
            state.queuedFolder = null;
        }
    }

    /**
     * Values within 0.005 of a whole number print without decimals, e.g. 24.999 gives 25; others
     * use two decimals with trailing zeros and a bare dot removed, e.g. 12.5 gives 12.50 then
     * 12.5. Locale.ROOT keeps the dot as separator.
     */
    private static String formatPercent(double value) {
        double rounded = Math.rint(value);
        return Math.abs(value - rounded) < 0.005
                ? Long.toString((long) rounded)
                : String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * Per-screen data for one create-world screen, kept in CREATE_WORLD_STATES.
     */
    private static final class CreateWorldConfigState {

        /**
         * Random token marking pending configs queued by this screen, so removals touch only its
         * own entries.
         */
        private final UUID screenToken = UUID.randomUUID();
        /**
         * The draft starts from PhantomEquipmentConfig.externalRules() and is replaced by each
         * editor selection.
         */
        private PhantomEquipmentRules worldDraft = PhantomEquipmentConfig.externalRules();
        /**
         * Set from the editor's selection; while false, submitting creation queues nothing.
         */
        private boolean hasWorldOverride;
        private Button configButton;
        private Button createButton;
        /**
         * Folder of the config queued now, or null when none is queued.
         */
        private String queuedFolder;
        /**
         * Set when a press arrives with the left button held; onCreateWorldMouseReleased then
         * opens the editor.
         */
        private boolean openAfterMouseRelease;
        /**
         * True from an open request until the editor closes or the open is cancelled; blocks
         * duplicate opens.
         */
        private boolean openRequested;
    }

    private record ButtonPosition(int x, int y) {}
}
