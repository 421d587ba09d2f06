/*
 * Shows a container screen that puts the vanilla inventory image, the recipe book and the player
 * preview beside a framed panel of phantom equipment sections, one section per
 * PhantomEquipmentKind, each paged. init builds every widget at position zero, and render calls
 * updateSectionButtons each frame, which lays them out again only when the settings objects or the
 * layout signature change. Clicks on paging, combat-mode and visibility buttons change client
 * state or the menu, then send packets to the server. Tooltips of phantom slots gain
 * effectiveness, damage, modifier and inherited-enchantment lines. The screens it switches to get
 * the stack held on the cursor.
 */
package net.solvolin.phantomequipment.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentCuriosHelper;
import net.solvolin.phantomequipment.armor.PhantomEquipmentEffectPreview;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentPart;
import net.solvolin.phantomequipment.armor.PhantomEquipmentValidator;
import net.solvolin.phantomequipment.armor.PhantomMainHandEnchantmentView;
import net.solvolin.phantomequipment.client.PhantomEquipmentClientState;
import net.solvolin.phantomequipment.client.compat.Curios95ClientAdapter;
import net.solvolin.phantomequipment.client.gui.PhantomArmorVisibilitySettingsScreen;
import net.solvolin.phantomequipment.client.gui.PhantomEquipmentVisualTargetMask;
import net.solvolin.phantomequipment.client.gui.PhantomWeaponVisualSettingsScreen;
import net.solvolin.phantomequipment.combat.PhantomWeaponCombat;
import net.solvolin.phantomequipment.compat.PhantomEquipmentApothicCompat;
import net.solvolin.phantomequipment.config.PhantomEquipmentCombatSettings;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.network.packet.PacketClosePhantomEquipment;
import net.solvolin.phantomequipment.network.packet.PacketPhantomEquipmentPageChange;
import net.solvolin.phantomequipment.network.packet.PacketSetPhantomCombatMode;
import net.solvolin.phantomequipment.network.packet.PacketUpdatePhantomVisualSettings;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.client.gui.screens.recipebook.RecipeUpdateListener;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.neoforge.network.PacketDistributor;

public class PhantomEquipmentScreen extends AbstractContainerScreen<PhantomEquipmentMenu> implements RecipeUpdateListener {
    private static final ResourceLocation INVENTORY_TEXTURE = ResourceLocation.withDefaultNamespace("textures/gui/container/inventory.png");
    private static final ResourceLocation PHANTOM_SWORD_SLOT_ICON = ResourceLocation.fromNamespaceAndPath("phantom_equipment", "textures/slot/empty_phantom_sword_slot.png");
    private static final ResourceLocation PHANTOM_BOW_SLOT_ICON = ResourceLocation.fromNamespaceAndPath("phantom_equipment", "textures/slot/empty_phantom_bow_slot.png");
    private static final ResourceLocation VANILLA_SLOT_SPRITE = ResourceLocation.withDefaultNamespace("container/slot");
    private static final ResourceLocation CURIOS_INVENTORY_TEXTURE = ResourceLocation.fromNamespaceAndPath("curios", "textures/gui/curios/inventory.png");
    /**
     * Passed as the text colour to drawString in renderLabels, with the shadow turned off.
     */
    private static final int VANILLA_TEXT_COLOR = -12566464;
    /**
     * Handed to the recipe book when it works out leftPos, so the vanilla inventory is placed as
     * if it were alone.
     */
    private static final int VANILLA_INVENTORY_WIDTH = 176;
    private static final int ARMOR_VISIBILITY_BUTTON_SIZE = 8;
    /**
     * Horizontal texture offsets in CURIOS_INVENTORY_TEXTURE for the visibility icon; renderWidget
     * of EquipmentVisibilityButton picks one from renderEnabled.
     */
    private static final int CURIOS_RENDER_VISIBLE_U = 75;
    private static final int CURIOS_RENDER_HIDDEN_U = 83;
    /**
     * Texture columns for the left edge, the middle edge strip and the right edge of the panel
     * frame that drawCuriosPanel pieces together.
     */
    private static final int CURIOS_PANEL_LEFT_U = 91;
    private static final int CURIOS_PANEL_EDGE_U = 98;
    private static final int CURIOS_PANEL_RIGHT_U = 116;
    /**
     * Texture rows for the top edge, the middle strip and the bottom edge of the same frame.
     */
    private static final int CURIOS_PANEL_TOP_V = 0;
    private static final int CURIOS_PANEL_EDGE_V = 7;
    private static final int CURIOS_PANEL_BOTTOM_V = 159;
    /**
     * Edge strips are drawn in pieces of at most this many pixels, and the last piece is cut to
     * fit.
     */
    private static final int CURIOS_PANEL_EDGE_TILE_SIZE = 18;
    private static final int EXTERNAL_BUTTON_SIZE = 10;
    /**
     * Vertical offsets added to the adapter's offset for the two external buttons, keeping them
     * stacked and apart.
     */
    private static final int CURIOS_BUTTON_Y = 85;
    private static final int PHANTOM_BUTTON_Y = 99;
    /**
     * Gap kept between the next-page button and the right end of the content track.
     */
    private static final int SECTION_CONTROL_RIGHT_PADDING = 1;
    /**
     * Caps the listed armor modifiers, and also the inherited enchantments of the combat and
     * durability groups taken together.
     */
    private static final int MAX_INHERITED_ENCHANTMENTS = 8;
    /**
     * Upper bound on a wrapped enchantment line; appendEnchantmentGroup also enforces a lower
     * bound of 160 and the screen width minus 24.
     */
    private static final int MAX_INHERITED_ENCHANTMENT_LINE_WIDTH = 320;
    private static final WidgetSprites PHANTOM_BUTTON_SPRITES = new WidgetSprites(
        ResourceLocation.fromNamespaceAndPath("phantom_equipment", "phantom_equipment_button"),
        ResourceLocation.fromNamespaceAndPath("phantom_equipment", "phantom_equipment_button_highlighted")
    );
    private final RecipeBookComponent recipeBookComponent = new RecipeBookComponent();
    private ImageButton recipeBookButton;
    /**
     * init always sets this true, so while the recipe book is open, render draws only the book
     * over the background, and mouseClicked and isHovering keep input away from the inventory.
     */
    private boolean widthTooNarrow;
    /**
     * Set by the recipe book button so that mouseReleased swallows the release of that same click.
     */
    private boolean buttonClicked;
    /**
     * Each map holds one button per kind; settlementButtons has no ARMOR entry, which
     * updateSectionButtons handles through its null check.
     */
    private final EnumMap<PhantomEquipmentKind, CuriosStyleSectionButton> previousPageButtons = new EnumMap<>(PhantomEquipmentKind.class);
    private final EnumMap<PhantomEquipmentKind, CuriosStyleSectionButton> nextPageButtons = new EnumMap<>(PhantomEquipmentKind.class);
    private final EnumMap<PhantomEquipmentKind, CuriosStyleSectionButton> settingsButtons = new EnumMap<>(PhantomEquipmentKind.class);
    private final EnumMap<PhantomEquipmentKind, CuriosStyleSectionButton> settlementButtons = new EnumMap<>(PhantomEquipmentKind.class);
    private final List<EquipmentVisibilityButton> slotVisibilityButtons = new ArrayList<>();
    /**
     * Last values pushed into the widgets; updateSectionButtons compares the settings by identity
     * and the layout by signature, and init clears them so the first frame always lays out.
     */
    private PhantomEquipmentVisualSettings displayedVisualSettings;
    private PhantomEquipmentCombatSettings displayedCombatSettings;
    private long displayedControlLayout = Long.MIN_VALUE;
    /**
     * One-tick cache for the resolved main-hand enchantments, keyed on game time and on a copy of
     * the held stack.
     */
    private long cachedMainHandEnchantmentsTick = Long.MIN_VALUE;
    private ItemStack cachedMainHandEnchantmentSource = ItemStack.EMPTY;
    private ItemEnchantments cachedMainHandEnchantments = ItemEnchantments.EMPTY;

    public PhantomEquipmentScreen(PhantomEquipmentMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // Matches the vanilla inventory image; the phantom panel lies outside this rectangle, so
        // hasClickedOutside tests it on its own.
        this.imageWidth = 176;
        this.imageHeight = 166;
        this.titleLabelX = 97;
        this.titleLabelY = 6;
        this.inventoryLabelY = 10000;
    }

    @Override
    protected void init() {
        // Widgets are re-added on each init, so the displayed-state fields are reset below;
        // otherwise the new buttons would keep their zero positions until some setting changed.
        super.init();
        this.displayedVisualSettings = null;
        this.displayedCombatSettings = null;
        this.displayedControlLayout = Long.MIN_VALUE;
        this.widthTooNarrow = true;
        // The book must be initialised before updateLeftPosFromVanillaAnchor, because that asks
        // the book where the inventory goes.
        this.recipeBookComponent.init(this.width, this.height, this.minecraft, this.widthTooNarrow, this.menu);
        this.updateLeftPosFromVanillaAnchor();
        // The callback toggles the book, takes leftPos from it again and moves this button to the
        // new anchor, then marks the click so its release is ignored.
        this.recipeBookButton = new ImageButton(this.vanillaLeft() + 104, this.height / 2 - 22, 20, 18, RecipeBookComponent.RECIPE_BUTTON_SPRITES, button -> {
            this.recipeBookComponent.toggleVisibility();
            this.updateLeftPosFromVanillaAnchor();
            button.setPosition(this.vanillaLeft() + 104, this.height / 2 - 22);
            this.buttonClicked = true;
        });
        this.addRenderableWidget(this.recipeBookButton);
        // Only added when the attributes GUI is available at init; the button also checks again
        // each frame in renderWidget.
        if (PhantomEquipmentApothicCompat.isAttributesGuiAvailable()) {
            this.addRenderableWidget(new ApothicAttributesButton());
        }
        this.addRenderableWidget(new ExternalIconButton(ExternalButtonKind.CURIOS));
        this.addRenderableWidget(new ExternalIconButton(ExternalButtonKind.PHANTOM));
        this.addSectionButtons();
        this.addSlotVisibilityButtons();
        this.addWidget(this.recipeBookComponent);
        // Lays out the section and visibility buttons added above, since they were all built at
        // position zero.
        this.updateSectionButtons();
    }

    /**
     * Creates the paging, settings and settlement buttons for every kind and records them per
     * kind; updateSectionButtons later sets their place, visibility and labels. The maps are
     * emptied first because init can run again, for example on a resize.
     */
    private void addSectionButtons() {
        this.previousPageButtons.clear();
        this.nextPageButtons.clear();
        this.settingsButtons.clear();
        this.settlementButtons.clear();
        for (PhantomEquipmentKind kind : PhantomEquipmentKind.all()) {
            CuriosStyleSectionButton previous = new CuriosStyleSectionButton(
                CuriosStyleSectionButton.Frame.LEFT,
                CuriosStyleSectionButton.Glyph.PREVIOUS,
                button -> this.changePage(kind, -1),
                Component.literal("<")
            );
            CuriosStyleSectionButton next = new CuriosStyleSectionButton(
                CuriosStyleSectionButton.Frame.RIGHT,
                CuriosStyleSectionButton.Glyph.NEXT,
                button -> this.changePage(kind, 1),
                Component.literal(">")
            );
            this.previousPageButtons.put(kind, this.addRenderableWidget(previous));
            this.nextPageButtons.put(kind, this.addRenderableWidget(next));
            CuriosStyleSectionButton settings = new CuriosStyleSectionButton(
                CuriosStyleSectionButton.Frame.SINGLE,
                CuriosStyleSectionButton.Glyph.SETTINGS,
                button -> this.openKindSettings(kind),
                Component.translatable("screen.phantom_equipment.visual_settings.button.tooltip")
            );
            settings.setTooltip(Tooltip.create(Component.translatable("screen.phantom_equipment.visual_settings.button.tooltip")));
            this.settingsButtons.put(kind, this.addRenderableWidget(settings));
            // Armor gets no combat-mode button; a settlement button's mode cycles between two
            // damage modes, which only sword and bow have.
            if (kind != PhantomEquipmentKind.ARMOR) {
                CuriosStyleSectionButton settlement = new CuriosStyleSectionButton(
                    CuriosStyleSectionButton.Frame.RIGHT,
                    CuriosStyleSectionButton.Glyph.ONE,
                    button -> this.cycleCombatMode(kind),
                    Component.literal("1")
                );
                this.settlementButtons.put(kind, this.addRenderableWidget(settlement));
            }
        }
    }

    /**
     * One toggle per relative slot of a page; the absolute slot a toggle affects is worked out
     * from the current page at update time, so turning a page needs no new buttons.
     */
    private void addSlotVisibilityButtons() {
        this.slotVisibilityButtons.clear();
        for (PhantomEquipmentKind kind : PhantomEquipmentKind.all()) {
            for (int relativeSlot = 0; relativeSlot < kind.pageSize(); relativeSlot++) {
                EquipmentVisibilityButton button = new EquipmentVisibilityButton(kind, relativeSlot);
                this.slotVisibilityButtons.add(this.addRenderableWidget(button));
            }
        }
    }

    /**
     * Integer.signum limits any direction to one page step; for example page 2 with direction -1
     * asks for page 1. The menu checks the page first, and only if it accepts it is the request
     * sent to the server and the layout refreshed.
     */
    private void changePage(PhantomEquipmentKind kind, int direction) {
        int requested = this.menu.getPage(kind) + Integer.signum(direction);
        if (this.menu.setPage(kind, requested)) {
            PacketDistributor.sendToServer(new PacketPhantomEquipmentPageChange(this.menu.containerId, kind.id(), requested));
            this.updateSectionButtons();
        }
    }

    /**
     * Does nothing without a client or when the menu reports no slot of this kind as a settings
     * target; the mask lists the absolute slots that are targets, and the screen it opens gets
     * this screen as its parent.
     */
    private void openKindSettings(PhantomEquipmentKind kind) {
        if (this.minecraft == null || !this.menu.hasVisualSettingsTarget(kind)) {
            return;
        }
        PhantomEquipmentVisualTargetMask targets = PhantomEquipmentVisualTargetMask.from(
            kind,
            absoluteSlot -> this.menu.isAbsoluteVisualSettingsTarget(kind, absoluteSlot)
        );
        // Armor opens the visibility screen; swords and bows open the weapon visual screen with
        // their kind.
        if (kind == PhantomEquipmentKind.ARMOR) {
            this.minecraft.setScreen(PhantomArmorVisibilitySettingsScreen.forPage(
                this,
                this.menu.getPage(kind),
                this.menu.pageCount(kind),
                targets
            ));
        } else {
            this.minecraft.setScreen(PhantomWeaponVisualSettingsScreen.forKind(
                this,
                kind,
                this.menu.getPage(kind),
                this.menu.pageCount(kind),
                targets
            ));
        }
    }

    /**
     * Flips between mode ordinals 0 and 1 and only sends the request; nothing local changes here,
     * and the button label follows whatever combatSettingsView returns when updateSectionButtons
     * next runs.
     */
    private void cycleCombatMode(PhantomEquipmentKind kind) {
        if (!this.menu.showsSettlementControl(kind)) {
            return;
        }
        int nextMode = this.currentCombatMode(kind) == 0 ? 1 : 0;
        PacketDistributor.sendToServer(new PacketSetPhantomCombatMode(this.menu.containerId, kind.id(), nextMode));
    }

    private int currentCombatMode(PhantomEquipmentKind kind) {
        return currentCombatMode(kind, PhantomEquipmentClientState.combatSettingsView());
    }

    /**
     * Reads the damage mode ordinal for sword or bow; armor, and any other kind, count as mode 0.
     */
    private static int currentCombatMode(PhantomEquipmentKind kind, PhantomEquipmentCombatSettings settings) {
        return switch (kind) {
            case SWORD -> settings.swordDamageMode().ordinal();
            case BOW -> settings.bowDamageMode().ordinal();
            default -> 0;
        };
    }

    /**
     * Places and sets up the section controls for every kind, but returns at once when both
     * settings objects are the same instances as last time and the layout signature has not
     * changed, so the per-frame call from render is cheap.
     */
    private void updateSectionButtons() {
        PhantomEquipmentVisualSettings visualSettings = PhantomEquipmentClientState.visualSettingsView();
        PhantomEquipmentCombatSettings combatSettings = PhantomEquipmentClientState.combatSettingsView();
        long controlLayout = this.controlLayoutSignature();
        if (this.displayedVisualSettings == visualSettings
            && this.displayedCombatSettings == combatSettings
            && this.displayedControlLayout == controlLayout) {
            return;
        }
        for (PhantomEquipmentKind kind : PhantomEquipmentKind.all()) {
            boolean visible = this.menu.isKindVisible(kind);
            int controlX = this.leftPos + this.menu.phantomControlX();
            int slotsY = this.topPos + this.menu.sectionY(kind);
            // The control row sits just under the section's rows, 18 pixels per row.
            int controlY = slotsY + this.menu.layoutRows(kind) * 18;
            // Previous and next are 11 pixels wide and sit at the right end of the content track;
            // for example controlX 100 and width 90 give previous at 167 and next at 178, ending
            // at 189.
            int previousX = controlX + this.menu.phantomContentWidth() - 11 * 2 - SECTION_CONTROL_RIGHT_PADDING;
            CuriosStyleSectionButton previous = this.previousPageButtons.get(kind);
            CuriosStyleSectionButton next = this.nextPageButtons.get(kind);
            previous.setPosition(previousX, controlY);
            next.setPosition(previousX + 11, controlY);
            // Paging buttons appear only when the kind has more than one page, and each is active
            // only when a page exists in its direction.
            previous.visible = visible && this.menu.pageCount(kind) > 1;
            next.visible = previous.visible;
            previous.active = previous.visible && this.menu.hasPreviousPage(kind);
            next.active = next.visible && this.menu.hasNextPage(kind);
            CuriosStyleSectionButton settings = this.settingsButtons.get(kind);
            CuriosStyleSectionButton settlement = this.settlementButtons.get(kind);
            boolean hasSettlementControl = this.menu.showsSettlementControl(kind);
            boolean showSettlement = visible && hasSettlementControl;
            if (settings != null) {
                // The settings button is moved to a centred offset when the panel has one column,
                // or when a settlement button exists but is hidden; otherwise it sits at controlX,
                // to the left of the settlement button.
                int settingsOffset = this.menu.panelColumns() == 1 || settlement != null && !hasSettlementControl
                    ? PhantomEquipmentPanelLayout.centeredControlOffset(18, 11)
                    : 0;
                settings.setPosition(controlX + settingsOffset, controlY);
                // Frame LEFT joins it visually with the settlement button at controlX + 11; when
                // there is no settlement control it is drawn as a single button.
                settings.setFrame(hasSettlementControl
                    ? CuriosStyleSectionButton.Frame.LEFT
                    : CuriosStyleSectionButton.Frame.SINGLE);
                settings.visible = visible;
                settings.active = settings.visible && this.menu.hasVisualSettingsTarget(kind);
            }
            if (settlement != null) {
                settlement.setPosition(controlX + 11, controlY);
                settlement.visible = showSettlement;
                settlement.active = settlement.visible;
                // Mode 0 shows "1" with the ONE glyph and the "single" tooltip key; any other mode
                // shows "x", MULTI and the "multi" key, built from the kind's serialized name.
                int mode = currentCombatMode(kind, combatSettings);
                settlement.setMessage(Component.literal(mode == 0 ? "1" : "x"));
                settlement.setGlyph(mode == 0 ? CuriosStyleSectionButton.Glyph.ONE : CuriosStyleSectionButton.Glyph.MULTI);
                settlement.setTooltip(Tooltip.create(Component.translatable(
                    "screen.phantom_equipment.personal_damage_mode.tooltip",
                    Component.translatable("screen.phantom_equipment.config." + kind.serializedName()
                        + "_damage_mode." + (mode == 0 ? "single" : "multi"))
                )));
            }
        }
        // The visibility toggles share the same gate, so they too are refreshed only when settings
        // or layout change.
        this.updateSlotVisibilityButtons(visualSettings);
        this.displayedVisualSettings = visualSettings;
        this.displayedCombatSettings = combatSettings;
        this.displayedControlLayout = controlLayout;
    }

    /**
     * Folds every value the control layout depends on into one long, using the usual
     * multiply-by-31 hash; for example leftPos 10 and topPos 20 start at 330. A change in any
     * position, page, page count, row count or flag gives a new value and a new layout.
     */
    private long controlLayoutSignature() {
        long signature = 31L * this.leftPos + this.topPos;
        signature = 31L * signature + this.menu.phantomPanelX();
        signature = 31L * signature + this.menu.phantomControlX();
        signature = 31L * signature + this.menu.phantomContentWidth();
        for (PhantomEquipmentKind kind : PhantomEquipmentKind.all()) {
            signature = 31L * signature + this.menu.getPage(kind);
            signature = 31L * signature + this.menu.pageCount(kind);
            signature = 31L * signature + this.menu.layoutRows(kind);
            signature = 31L * signature + this.menu.visibleRows(kind);
            signature = 31L * signature + this.menu.sectionY(kind);
            signature = 31L * signature + (this.menu.isKindVisible(kind) ? 1 : 0);
            signature = 31L * signature + (this.menu.hasVisualSettingsTarget(kind) ? 1 : 0);
        }
        return signature;
    }

    /**
     * Puts each toggle near the top-right of its slot cell: for a kind with 4 columns, relative
     * slot 5 is row 1, column 1, so the button goes to slotsX + 30, slotsY + 17. The absolute slot
     * adds the page, for example start 0, page 2, page size 8 gives 21.
     */
    private void updateSlotVisibilityButtons(PhantomEquipmentVisualSettings settings) {
        for (EquipmentVisibilityButton button : this.slotVisibilityButtons) {
            PhantomEquipmentKind kind = button.kind();
            int slotsX = this.leftPos + this.menu.phantomPanelX();
            int slotsY = this.topPos + this.menu.sectionY(kind);
            int page = this.menu.getPage(kind);
            int relativeSlot = button.targetIndex();
            int row = relativeSlot / kind.columns();
            int column = relativeSlot % kind.columns();
            int absoluteSlot = kind.start() + page * kind.pageSize() + relativeSlot;
            button.setPosition(slotsX + column * 18 + 12, slotsY + row * 18 - 1);
            // A toggle shows only where the menu shows its relative slot; updateState also hides
            // it when the kind is hidden.
            boolean shown = this.menu.isRelativeSlotVisible(kind, relativeSlot);
            button.updateState(shown, settings.isSlotVisible(kind, absoluteSlot));
        }
    }

    /**
     * Takes settings from visualSettings() rather than the view accessor used elsewhere, flips one
     * slot on the current page, stores them through replaceVisualSettings and sends the whole
     * object to the server before laying the controls out again.
     */
    private void toggleSlotVisibility(EquipmentVisibilityButton button) {
        PhantomEquipmentKind kind = button.kind();
        int page = this.menu.getPage(kind);
        PhantomEquipmentVisualSettings settings = PhantomEquipmentClientState.visualSettings();
        int absoluteSlot = kind.start() + page * kind.pageSize() + button.targetIndex();
        settings.setSlotVisible(kind, absoluteSlot, !settings.isSlotVisible(kind, absoluteSlot));
        PhantomEquipmentClientState.replaceVisualSettings(settings);
        PacketDistributor.sendToServer(new PacketUpdatePhantomVisualSettings(settings));
        this.updateSectionButtons();
    }

    public void containerTick() {
        this.recipeBookComponent.tick();
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // The phantom panel is drawn first, so wherever it meets the vanilla image the inventory
        // texture ends up on top.
        int vanillaX = this.vanillaLeft();
        int y = this.topPos;
        this.drawPhantomExtension(guiGraphics);
        guiGraphics.blit(INVENTORY_TEXTURE, vanillaX, y, 0, 0, 176, 166);
        if (this.minecraft != null && this.minecraft.player != null) {
            // The player preview follows the mouse inside the vanilla entity box, at scale 30.
            InventoryScreen.renderEntityInInventoryFollowsMouse(guiGraphics, vanillaX + 26, y + 8, vanillaX + 75, y + 78, 30, 0.0625F, mouseX, mouseY, this.minecraft.player);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Only the crafting label is drawn, at the same place as titleLabelX and titleLabelY; the
        // title and inventory labels are not drawn.
        guiGraphics.drawString(this.font, Component.translatable("container.crafting"), 97, 6, VANILLA_TEXT_COLOR, false);
    }

    /**
     * Draws nothing when no section is visible; otherwise it draws the frame once and then each
     * visible section's slots and page indicator.
     */
    private void drawPhantomExtension(GuiGraphics guiGraphics) {
        int panelHeight = this.phantomPanelHeight();
        if (panelHeight <= 0) {
            return;
        }
        this.drawCuriosPanel(guiGraphics, this.leftPos + this.menu.phantomPanelLeft(), this.topPos, this.menu.phantomPanelWidth(), panelHeight);
        for (PhantomEquipmentKind kind : PhantomEquipmentKind.all()) {
            if (this.menu.isKindVisible(kind)) {
                this.drawSection(guiGraphics, kind);
            }
        }
    }

    /**
     * Builds the frame from CURIOS_INVENTORY_TEXTURE: a fill for the interior, edges tiled in
     * pieces of up to 18 pixels, then the four 7-pixel corners on top. For example, width 40
     * leaves an inner width of 26, drawn as one 18-pixel piece and one 8-pixel piece. A panel with
     * no interior is skipped.
     */
    private void drawCuriosPanel(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        int border = 7;
        int innerWidth = width - border * 2;
        int innerHeight = height - border * 2;
        if (innerWidth <= 0 || innerHeight <= 0) {
            return;
        }

        guiGraphics.fill(x + border, y + border, x + width - border, y + height - border, 0xFFC6C6C6);
        for (int offset = 0; offset < innerWidth; offset += CURIOS_PANEL_EDGE_TILE_SIZE) {
            int tileWidth = Math.min(CURIOS_PANEL_EDGE_TILE_SIZE, innerWidth - offset);
            guiGraphics.blit(CURIOS_INVENTORY_TEXTURE, x + border + offset, y, CURIOS_PANEL_EDGE_U, CURIOS_PANEL_TOP_V, tileWidth, border);
            guiGraphics.blit(CURIOS_INVENTORY_TEXTURE, x + border + offset, y + height - border, CURIOS_PANEL_EDGE_U, CURIOS_PANEL_BOTTOM_V, tileWidth, border);
        }
        for (int offset = 0; offset < innerHeight; offset += CURIOS_PANEL_EDGE_TILE_SIZE) {
            int tileHeight = Math.min(CURIOS_PANEL_EDGE_TILE_SIZE, innerHeight - offset);
            guiGraphics.blit(CURIOS_INVENTORY_TEXTURE, x, y + border + offset, CURIOS_PANEL_LEFT_U, CURIOS_PANEL_EDGE_V, border, tileHeight);
            guiGraphics.blit(CURIOS_INVENTORY_TEXTURE, x + width - border, y + border + offset, CURIOS_PANEL_RIGHT_U, CURIOS_PANEL_EDGE_V, border, tileHeight);
        }
        guiGraphics.blit(CURIOS_INVENTORY_TEXTURE, x, y, CURIOS_PANEL_LEFT_U, CURIOS_PANEL_TOP_V, border, border);
        guiGraphics.blit(CURIOS_INVENTORY_TEXTURE, x + width - border, y, CURIOS_PANEL_RIGHT_U, CURIOS_PANEL_TOP_V, border, border);
        guiGraphics.blit(CURIOS_INVENTORY_TEXTURE, x, y + height - border, CURIOS_PANEL_LEFT_U, CURIOS_PANEL_BOTTOM_V, border, border);
        guiGraphics.blit(CURIOS_INVENTORY_TEXTURE, x + width - border, y + height - border, CURIOS_PANEL_RIGHT_U, CURIOS_PANEL_BOTTOM_V, border, border);
    }

    private void drawSection(GuiGraphics guiGraphics, PhantomEquipmentKind kind) {
        int slotsX = this.leftPos + this.menu.phantomPanelX();
        int slotsY = this.topPos + this.menu.sectionY(kind);
        int layoutHeight = this.menu.layoutRows(kind) * 18;
        // Rows beyond the layout are never drawn even if the menu reports more visible rows.
        int visibleRows = Math.min(this.menu.layoutRows(kind), this.menu.visibleRows(kind));
        for (int row = 0; row < visibleRows; row++) {
            for (int col = 0; col < kind.columns(); col++) {
                int relativeSlot = row * kind.columns() + col;
                if (!this.menu.isRelativeSlotVisible(kind, relativeSlot)) {
                    continue;
                }
                int slotX = slotsX + col * 18;
                int slotY = slotsY + row * 18;
                // The absolute storage index includes the current page, so each page shows a
                // different range of slots.
                int absoluteSlot = kind.start() + this.menu.getPage(kind) * kind.pageSize() + relativeSlot;
                boolean empty = this.menu.storage().getStackInSlot(absoluteSlot).isEmpty();
                // A slot accepts items only when its kind is active and the menu reports this
                // absolute slot as configured; otherwise it is drawn dimmed.
                boolean acceptsItems = this.menu.isKindActive(kind) && this.menu.isAbsoluteSlotConfigured(kind, absoluteSlot);
                this.drawPhantomSlot(guiGraphics, kind, slotX, slotY, acceptsItems, empty);
            }
        }
        // The page indicator sits in the control row under the slots, and only for kinds with more
        // than one page, like the paging buttons.
        if (this.menu.pageCount(kind) > 1) {
            int controlX = this.leftPos + this.menu.phantomControlX();
            int labelY = slotsY + layoutHeight;
            CuriosStylePageIndicator.render(
                guiGraphics,
                CuriosStylePageIndicator.leftInTrack(controlX, this.menu.phantomContentWidth()),
                labelY,
                this.menu.getPage(kind),
                this.menu.pageCount(kind)
            );
        }
    }

    /**
     * The panel reaches the bottom of the lowest visible section plus 6 pixels of border; for
     * example sectionY 8 and height 54 give 68. With no visible section it returns 0, which turns
     * off both drawing and the panel hit test.
     */
    private int phantomPanelHeight() {
        int contentBottom = 0;
        for (PhantomEquipmentKind kind : PhantomEquipmentKind.all()) {
            if (this.menu.isKindVisible(kind)) {
                contentBottom = Math.max(contentBottom, this.menu.sectionY(kind) + this.menu.sectionHeight(kind));
            }
        }
        return contentBottom <= 0 ? 0 : contentBottom + 7 - 1;
    }

    private void drawPhantomSlot(GuiGraphics guiGraphics, PhantomEquipmentKind kind, int x, int y, boolean acceptsItems, boolean empty) {
        // The 18-pixel slot sprite is placed one pixel up and left, so the 16-pixel item at x, y
        // sits inside its border.
        guiGraphics.blitSprite(VANILLA_SLOT_SPRITE, x - 1, y - 1, 18, 18);
        // Empty sword and bow slots show their placeholder icon; armor slots show none.
        if (kind != PhantomEquipmentKind.ARMOR && empty) {
            ResourceLocation icon = kind == PhantomEquipmentKind.SWORD ? PHANTOM_SWORD_SLOT_ICON : PHANTOM_BOW_SLOT_ICON;
            guiGraphics.blit(icon, x, y, 0.0F, 0.0F, 16, 16, 16, 16);
        }
        // Slots that do not accept items get an overlay fill over the whole 18-pixel cell.
        if (!acceptsItems) {
            guiGraphics.fill(x - 1, y - 1, x + 17, y + 17, 0x66000000);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The recipe book gets the click first and takes focus when it uses it.
        if (this.recipeBookComponent.mouseClicked(mouseX, mouseY, button)) {
            this.setFocused(this.recipeBookComponent);
            return true;
        }
        // Because widthTooNarrow is always true, an open book blocks every other click: returning
        // false here keeps the click from slots and widgets.
        if (this.widthTooNarrow && this.recipeBookComponent.isVisible()) {
            return false;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Called every frame so controls follow page, layout and settings changes; the gate inside
        // makes most calls return at once.
        this.updateSectionButtons();
        // With the book open, only the background and the book are drawn, matching the click
        // blocking in mouseClicked.
        if (this.recipeBookComponent.isVisible() && this.widthTooNarrow) {
            this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
            this.recipeBookComponent.render(guiGraphics, mouseX, mouseY, partialTick);
        } else {
            super.render(guiGraphics, mouseX, mouseY, partialTick);
            this.recipeBookComponent.render(guiGraphics, mouseX, mouseY, partialTick);
            this.recipeBookComponent.renderGhostRecipe(guiGraphics, this.vanillaLeft(), this.topPos, false, partialTick);
        }

        this.renderTooltip(guiGraphics, mouseX, mouseY);
        this.recipeBookComponent.renderTooltip(guiGraphics, this.vanillaLeft(), this.topPos, mouseX, mouseY);
    }

    @Override
    protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        List<Component> tooltip = new ArrayList<>(super.getTooltipFromContainerItem(stack));
        // Slots of other menus and empty stacks keep the vanilla tooltip; the list is copied into
        // an ArrayList so lines can be added to it.
        if (!(this.hoveredSlot instanceof PhantomEquipmentSlot phantomSlot) || stack.isEmpty()) {
            return tooltip;
        }

        PhantomEquipmentKind kind = phantomSlot.kind();
        int absoluteSlot = phantomSlot.absoluteIndex();
        PhantomEquipmentValidator.Effectiveness effectiveness = PhantomEquipmentValidator.evaluateEffectiveness(
            this.menu.player(),
            this.menu.storage(),
            absoluteSlot,
            stack
        );
        tooltip.add(Component.empty());
        // An inactive slot shows the reason, whose key is the reason constant's name lowercased
        // with Locale.ROOT, and nothing more.
        if (!effectiveness.active()) {
            tooltip.add(Component.translatable("tooltip.phantom_equipment.effect.inactive").withStyle(ChatFormatting.RED));
            tooltip.add(Component.translatable("tooltip.phantom_equipment.effect.reason." + effectiveness.reason().name().toLowerCase(Locale.ROOT))
                .withStyle(ChatFormatting.GRAY));
            return tooltip;
        }

        tooltip.add(Component.translatable("tooltip.phantom_equipment.effect.active").withStyle(ChatFormatting.GREEN));
        PhantomEquipmentRules rules = PhantomEquipmentClientState.rulesView();
        // The line after the active marker depends on the kind: projected damage for swords,
        // damage scale for bows, attribute modifiers for armor.
        switch (kind) {
            case SWORD -> this.appendSwordEffectTooltip(tooltip, stack, absoluteSlot, rules);
            case BOW -> this.appendBowEffectTooltip(tooltip, absoluteSlot, rules);
            case ARMOR -> this.appendArmorEffectTooltip(tooltip, stack, absoluteSlot, rules);
        }
        return tooltip;
    }

    /**
     * Lists the armor modifiers projected for this slot's equipment slot at the player's scale, at
     * most MAX_INHERITED_ENCHANTMENTS of them, and adds a count line for the rest.
     */
    private void appendArmorEffectTooltip(List<Component> tooltip, ItemStack stack, int absoluteSlot, PhantomEquipmentRules rules) {
        PhantomEquipmentPart part = PhantomEquipmentValidator.armorPartForSlot(absoluteSlot);
        double armorScale = PhantomEquipmentApi.getPhantomEquipmentScale(this.menu.player());
        List<PhantomEquipmentEffectPreview.ProjectedModifier> modifiers =
            PhantomEquipmentEffectPreview.armorModifiers(stack, part.equipmentSlot(), rules, armorScale);
        if (modifiers.isEmpty()) {
            tooltip.add(Component.translatable("tooltip.phantom_equipment.effect.no_attributes").withStyle(ChatFormatting.GRAY));
            return;
        }

        int shown = Math.min(MAX_INHERITED_ENCHANTMENTS, modifiers.size());
        for (int index = 0; index < shown; index++) {
            PhantomEquipmentEffectPreview.ProjectedModifier modifier = modifiers.get(index);
            // Any operation other than ADD_VALUE is shown as a percentage: 0.15 becomes "+15% ".
            // Negative values get no extra sign because formatNumber already prints the minus, and
            // they are coloured red.
            boolean percent = modifier.operation() != AttributeModifier.Operation.ADD_VALUE;
            double displayAmount = percent ? modifier.amount() * 100.0 : modifier.amount();
            ChatFormatting color = displayAmount >= 0.0 ? ChatFormatting.AQUA : ChatFormatting.RED;
            Component amount = Component.literal((displayAmount >= 0.0 ? "+" : "")
                + formatNumber(displayAmount) + (percent ? "% " : " ")).withStyle(color);
            tooltip.add(amount.copy().append(Component.translatable(modifier.attribute().value().getDescriptionId())
                .withStyle(ChatFormatting.GRAY)));
        }
        if (modifiers.size() > shown) {
            tooltip.add(Component.translatable("tooltip.phantom_equipment.effect.more_attributes", modifiers.size() - shown)
                .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * Previews sword damage from the stored stack and the current main-hand item, then adds the
     * actual damage, a formula line whose key ends in "core" or "direct", the enhancement mode,
     * inherited enchantments and render scale.
     */
    private void appendSwordEffectTooltip(List<Component> tooltip, ItemStack stack, int absoluteSlot, PhantomEquipmentRules rules) {
        double scale = PhantomEquipmentCuriosHelper.weaponScale(this.menu.player(), PhantomEquipmentKind.SWORD);
        boolean fullStoredEnhancements = rules.useFullStoredEnhancements(PhantomEquipmentKind.SWORD);
        boolean inheritMainHandEnchantments =
            rules.useInheritedMainHandEnchantments(PhantomEquipmentKind.SWORD);
        PhantomEquipmentEffectPreview.SwordDamagePreview preview =
            PhantomWeaponCombat.previewSwordDamage(
                rules,
                stack,
                this.menu.player().getMainHandItem(),
                scale,
                fullStoredEnhancements,
                inheritMainHandEnchantments
            );
        tooltip.add(Component.translatable("tooltip.phantom_equipment.effect.sword_damage", formatNumber(preview.actualDamage()))
            .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("tooltip.phantom_equipment.effect.sword_formula."
                + scaleSourceName(rules, PhantomEquipmentKind.SWORD),
                formatNumber(preview.damage()), formatNumber(preview.damageScale() * 100.0),
                formatNumber(preview.swordAttackSpeed()), formatNumber(preview.mainHandAttackSpeed()))
            .withStyle(ChatFormatting.GRAY));
        appendStoredEnhancementMode(tooltip, PhantomEquipmentKind.SWORD, fullStoredEnhancements);
        appendInheritedMainHandEnchantments(
            tooltip, PhantomEquipmentKind.SWORD, rules, fullStoredEnhancements);
        appendWeaponRenderScaleTooltip(tooltip, PhantomEquipmentKind.SWORD, absoluteSlot);
    }

    /**
     * Bows show only the scale as a percentage, for example 1.25 as 125, followed by the same
     * enhancement, enchantment and render-scale lines as swords.
     */
    private void appendBowEffectTooltip(List<Component> tooltip, int absoluteSlot, PhantomEquipmentRules rules) {
        double scale = PhantomEquipmentCuriosHelper.weaponScale(this.menu.player(), PhantomEquipmentKind.BOW);
        tooltip.add(Component.translatable("tooltip.phantom_equipment.effect.bow_damage."
            + scaleSourceName(rules, PhantomEquipmentKind.BOW), formatNumber(scale * 100.0))
            .withStyle(ChatFormatting.AQUA));
        boolean fullStoredEnhancements = rules.useFullStoredEnhancements(PhantomEquipmentKind.BOW);
        appendStoredEnhancementMode(tooltip, PhantomEquipmentKind.BOW, fullStoredEnhancements);
        appendInheritedMainHandEnchantments(
            tooltip, PhantomEquipmentKind.BOW, rules, fullStoredEnhancements);
        appendWeaponRenderScaleTooltip(tooltip, PhantomEquipmentKind.BOW, absoluteSlot);
    }

    private static void appendStoredEnhancementMode(List<Component> tooltip,
                                                    PhantomEquipmentKind kind,
                                                    boolean enabled) {
        // Any kind other than SWORD uses the bow keys.
        String family = kind == PhantomEquipmentKind.SWORD ? "sword" : "bow";
        tooltip.add(Component.translatable(
                "screen.phantom_equipment.config.full_enhancements_" + family)
            .append(": ")
            .append(Component.translatable(enabled ? "options.on" : "options.off"))
            .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Splits the MAX_INHERITED_ENCHANTMENTS budget between combat and durability enchantments from
     * the main hand. Durability is inherited only when the kind has a durability mode other than
     * NONE and the rule allows it.
     */
    private void appendInheritedMainHandEnchantments(List<Component> tooltip,
                                                     PhantomEquipmentKind kind,
                                                     PhantomEquipmentRules rules,
                                                     boolean fullStoredEnhancements) {
        ItemEnchantments available = this.currentMainHandEnchantments();
        ItemEnchantments combat = PhantomMainHandEnchantmentView.selectCombatInheritance(
            available, rules.useInheritedMainHandEnchantments(kind));
        boolean inheritDurability = rules.durabilityMode(kind)
                != PhantomEquipmentRules.DurabilityMode.NONE
            && rules.inheritMainHandDurabilityEnchantments(kind);
        ItemEnchantments durability = PhantomMainHandEnchantmentView.selectDurabilityInheritance(
            available, inheritDurability);
        // When durability enchantments exist, one entry is kept for them: with 10 combat and 3
        // durability entries, combat shows 7 and durability gets 1, with the rest counted as
        // "more". With 3 and 2, both fit.
        int durabilityReservation = durability.isEmpty() ? 0 : 1;
        int combatLimit = Math.min(combat.keySet().size(), MAX_INHERITED_ENCHANTMENTS - durabilityReservation);
        int durabilityLimit = Math.min(durability.keySet().size(), MAX_INHERITED_ENCHANTMENTS - combatLimit);
        this.appendEnchantmentGroup(tooltip, combat, "tooltip.phantom_equipment.effect.inherited_combat_enchantments",
            fullStoredEnhancements
                ? "tooltip.phantom_equipment.effect.inherited_combat_enchantments.stored"
                : "tooltip.phantom_equipment.effect.inherited_combat_enchantments.none",
            combatLimit);
        this.appendEnchantmentGroup(tooltip, durability, "tooltip.phantom_equipment.effect.inherited_durability_enchantments",
            "tooltip.phantom_equipment.effect.inherited_durability_enchantments.none",
            durabilityLimit);
    }

    /**
     * Writes one titled group of enchantments, sorted by registry id so the order stays the same,
     * wrapping lines by font width. A null or empty group gives only the empty-key line, and a
     * negative limit counts as zero.
     */
    private void appendEnchantmentGroup(List<Component> tooltip,
                                        ItemEnchantments enchantments,
                                        String titleKey,
                                        String emptyKey,
                                        int entryLimit) {
        if (enchantments == null || enchantments.isEmpty()) {
            tooltip.add(Component.translatable(emptyKey).withStyle(ChatFormatting.GRAY));
            return;
        }

        List<Holder<Enchantment>> ordered = new ArrayList<>(enchantments.keySet());
        ordered.sort(Comparator.comparing(PhantomEquipmentScreen::enchantmentSortKey));
        int shown = Math.min(Math.max(0, entryLimit), ordered.size());
        // The wrap width is the screen width minus 24, clamped to 160 to 320: width 300 gives 276,
        // width 150 gives 160.
        int lineWidth = Math.max(160, Math.min(MAX_INHERITED_ENCHANTMENT_LINE_WIDTH, this.width - 24));
        MutableComponent line = Component.translatable(titleKey).withStyle(ChatFormatting.GRAY);
        for (int index = 0; index < shown; index++) {
            Holder<Enchantment> enchantment = ordered.get(index);
            Component separator = index == 0
                ? Component.literal(" ").withStyle(ChatFormatting.GRAY)
                : Component.translatable("tooltip.phantom_equipment.effect.enchantment_separator")
                    .withStyle(ChatFormatting.GRAY);
            Component name = Enchantment.getFullname(enchantment, enchantments.getLevel(enchantment));
            // A name that would overflow starts a new line indented by two spaces, and the
            // separator is dropped at the break.
            if (this.font.width(line) + this.font.width(separator) + this.font.width(name) > lineWidth) {
                tooltip.add(line);
                line = Component.literal("  ").append(name);
            } else {
                line.append(separator).append(name);
            }
        }
        if (ordered.size() > shown) {
            Component more = Component.translatable(
                "tooltip.phantom_equipment.effect.more_inherited_enchantments",
                ordered.size() - shown
            ).withStyle(ChatFormatting.DARK_GRAY);
            // With nothing shown, the "more" count follows the title after a single space and is
            // never moved to a new line.
            Component separator = shown == 0
                ? Component.literal(" ").withStyle(ChatFormatting.GRAY)
                : Component.translatable("tooltip.phantom_equipment.effect.enchantment_separator")
                    .withStyle(ChatFormatting.GRAY);
            if (shown > 0
                && this.font.width(line) + this.font.width(separator) + this.font.width(more) > lineWidth) {
                tooltip.add(line);
                line = Component.literal("  ").append(more);
            } else {
                line.append(separator).append(more);
            }
        }
        tooltip.add(line);
    }

    /**
     * Resolves the main-hand enchantments at most once per game tick for the same item and
     * components; a copy of the held stack is kept so a later change to that stack still counts as
     * a different source.
     */
    private ItemEnchantments currentMainHandEnchantments() {
        ItemStack source = this.menu.player().getMainHandItem();
        long gameTime = this.menu.player().level().getGameTime();
        if (this.cachedMainHandEnchantmentsTick == gameTime
            && ItemStack.isSameItemSameComponents(source, this.cachedMainHandEnchantmentSource)) {
            return this.cachedMainHandEnchantments;
        }
        this.cachedMainHandEnchantmentsTick = gameTime;
        this.cachedMainHandEnchantmentSource = source.copy();
        this.cachedMainHandEnchantments = PhantomMainHandEnchantmentView.resolveGameplay(
            this.menu.player().level().registryAccess(), source);
        return this.cachedMainHandEnchantments;
    }

    /**
     * Sorts by the registry location string; holders with no key fall back to their toString.
     */
    private static String enchantmentSortKey(Holder<Enchantment> enchantment) {
        return enchantment.unwrapKey()
            .map(key -> key.location().toString())
            .orElseGet(enchantment::toString);
    }

    /**
     * Tooltip keys end in "core" when the kind's rules require a core, and "direct" otherwise.
     */
    private static String scaleSourceName(PhantomEquipmentRules rules, PhantomEquipmentKind kind) {
        return rules.requiresCore(kind) ? "core" : "direct";
    }

    private void appendWeaponRenderScaleTooltip(List<Component> tooltip, PhantomEquipmentKind kind, int absoluteSlot) {
        PhantomEquipmentVisualSettings visualSettings = PhantomEquipmentClientState.visualSettingsView();
        tooltip.add(Component.translatable("tooltip.phantom_equipment.effect.render_scale",
                formatNumber(visualSettings.weaponRenderScalePercent(kind, absoluteSlot)))
            .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Non-finite values print as "0". Values within 0.005 of a whole number print as that integer,
     * so 2.004 gives "2" and -0.003 gives "0". Other values use two decimals with Locale.ROOT, so
     * 2.5 gives "2.50" whatever the user's locale.
     */
    private static String formatNumber(double value) {
        if (!Double.isFinite(value)) {
            return "0";
        }
        double rounded = Math.rint(value);
        return Math.abs(value - rounded) < 0.005 ? Long.toString(Math.round(rounded)) : String.format(Locale.ROOT, "%.2f", value);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Checked before the recipe book and the container, so this key opens the other screen
        // even while the book would take the key.
        if (Curios95ClientAdapter.isOpenKey(keyCode, scanCode)) {
            this.openCuriosScreen();
            return true;
        }
        return this.recipeBookComponent.keyPressed(keyCode, scanCode, modifiers) || super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return this.recipeBookComponent.charTyped(codePoint, modifiers) || super.charTyped(codePoint, modifiers);
    }

    @Override
    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        // Slot hovering is suppressed under a visibility toggle, so the slot highlight and item
        // tooltip do not cover the small button, and also while the book is open.
        return !this.isSlotVisibilityButtonHovered(mouseX, mouseY)
            && (!this.widthTooNarrow || !this.recipeBookComponent.isVisible())
            && super.isHovering(x, y, width, height, mouseX, mouseY);
    }

    private boolean isSlotVisibilityButtonHovered(double mouseX, double mouseY) {
        for (EquipmentVisibilityButton button : this.slotVisibilityButtons) {
            if (button.visible && button.isMouseOver(mouseX, mouseY)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Only the release that ends the recipe button click is swallowed; the flag is cleared so
        // later releases pass on as usual.
        if (this.buttonClicked) {
            this.buttonClicked = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int guiLeft, int guiTop, int mouseButton) {
        // A click counts as outside only when the book agrees and it misses both the 176-wide
        // vanilla image and the phantom panel; otherwise a click on the panel would count as
        // outside the screen.
        boolean outsideVanillaInventory = mouseX < guiLeft
            || mouseY < guiTop
            || mouseX >= guiLeft + this.imageWidth
            || mouseY >= guiTop + this.imageHeight;
        boolean outsidePhantomEquipment = true;
        int phantomPanelLeft = guiLeft + this.menu.phantomPanelLeft();
        int phantomPanelHeight = this.phantomPanelHeight();
        if (phantomPanelHeight > 0
            && mouseX >= phantomPanelLeft
            && mouseX < phantomPanelLeft + this.menu.phantomPanelWidth()
            && mouseY >= guiTop
            && mouseY < guiTop + phantomPanelHeight) {
            outsidePhantomEquipment = false;
        }
        return this.recipeBookComponent.hasClickedOutside(mouseX, mouseY, guiLeft, guiTop, 176, this.imageHeight, mouseButton)
            && outsideVanillaInventory
            && outsidePhantomEquipment;
    }

    @Override
    protected void slotClicked(Slot slot, int slotId, int mouseButton, ClickType type) {
        // The container handles the click first, then the book hears about the slot.
        super.slotClicked(slot, slotId, mouseButton, type);
        this.recipeBookComponent.slotClicked(slot);
    }

    @Override
    public void recipesUpdated() {
        this.recipeBookComponent.recipesUpdated();
    }

    public RecipeBookComponent getRecipeBookComponent() {
        return this.recipeBookComponent;
    }

    private void updateLeftPosFromVanillaAnchor() {
        // leftPos always comes from the book's placement of the 176-wide vanilla image, with the
        // phantom panel placed relative to it.
        this.leftPos = this.recipeBookComponent.updateScreenPosition(this.width, VANILLA_INVENTORY_WIDTH);
    }

    private int vanillaLeft() {
        return this.leftPos;
    }

    private void positionCuriosStyleButton(ImageButton button, int yOffset) {
        // The position follows the adapter's offset plus 2 pixels in x, with the button's own y
        // offset.
        Curios95ClientAdapter.ButtonOffset offset = Curios95ClientAdapter.buttonOffset(false);
        button.setPosition(this.vanillaLeft() + offset.x() + 2, this.topPos + offset.y() + yOffset);
    }

    /**
     * Closes the book, lifts the cursor stack off this menu and tells the server this menu is
     * closing, then asks the adapter to open its screen with that stack. If the adapter fails, the
     * vanilla inventory opens and the stack is put back on the cursor.
     */
    private void openCuriosScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }

        if (this.recipeBookComponent.isVisible()) {
            this.recipeBookComponent.toggleVisibility();
        }
        ItemStack carried = minecraft.player.containerMenu.getCarried();
        minecraft.player.containerMenu.setCarried(ItemStack.EMPTY);
        PacketDistributor.sendToServer(new PacketClosePhantomEquipment());
        if (!Curios95ClientAdapter.openCurios(carried)) {
            minecraft.setScreen(new InventoryScreen(minecraft.player));
            minecraft.player.containerMenu.setCarried(carried);
        }
    }

    /**
     * Keeps the stack on the cursor while switching to the vanilla inventory: it is read before
     * the switch, cleared, and set again on the player's container menu afterwards; the close
     * packet is sent last.
     */
    private void closePhantomEquipmentScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }

        ItemStack carried = minecraft.player.containerMenu.getCarried();
        minecraft.player.containerMenu.setCarried(ItemStack.EMPTY);
        minecraft.setScreen(new InventoryScreen(minecraft.player));
        minecraft.player.containerMenu.setCarried(carried);
        PacketDistributor.sendToServer(new PacketClosePhantomEquipment());
    }

    /**
     * Does the same hand-over as closing to the vanilla inventory, but first asks the compat layer
     * to open the attributes view on the next inventory screen, so the request is in place before
     * that screen is created.
     */
    private void openApothicAttributesScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }

        if (this.recipeBookComponent.isVisible()) {
            this.recipeBookComponent.toggleVisibility();
        }
        ItemStack carried = minecraft.player.containerMenu.getCarried();
        minecraft.player.containerMenu.setCarried(ItemStack.EMPTY);
        PhantomEquipmentApothicCompat.requestOpenOnNextInventoryScreen();
        minecraft.setScreen(new InventoryScreen(minecraft.player));
        minecraft.player.containerMenu.setCarried(carried);
        PacketDistributor.sendToServer(new PacketClosePhantomEquipment());
    }

    /**
     * Its constructor passes an empty press action, so pressing works only through onPress.
     */
    private final class ApothicAttributesButton extends ImageButton {
        private ApothicAttributesButton() {
            super(0, 0, EXTERNAL_BUTTON_SIZE, EXTERNAL_BUTTON_SIZE, PhantomEquipmentApothicCompat.ATTRIBUTES_BUTTON_SPRITES, button -> {},
                Component.translatable("apothic_attributes.gui.show_attributes"));
            this.setTooltip(Tooltip.create(Component.translatable("apothic_attributes.gui.show_attributes")));
        }

        @Override
        public void onPress() {
            PhantomEquipmentScreen.this.openApothicAttributesScreen();
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Visibility is checked again every frame and the compat layer positions it from the
            // vanilla anchor, so it follows recipe book moves.
            this.visible = PhantomEquipmentApothicCompat.isAttributesGuiAvailable();
            if (!this.visible) {
                return;
            }
            PhantomEquipmentApothicCompat.positionAttributesButton(
                this,
                PhantomEquipmentScreen.this.vanillaLeft(),
                PhantomEquipmentScreen.this.topPos
            );
            super.renderWidget(guiGraphics, mouseX, mouseY, partialTick);
        }

        /**
         * Focus is always refused, so keyboard navigation never leaves focus on this button.
         */
        @Override
        public void setFocused(boolean focused) {
            super.setFocused(false);
        }

        @Override
        public boolean isFocused() {
            return false;
        }
    }

    /**
     * An 8-pixel toggle over one relative slot of a kind's page; renderEnabled holds whether that
     * slot is currently set to render, and stateInitialized makes the first update always build
     * the label.
     */
    private final class EquipmentVisibilityButton extends ImageButton {
        private final PhantomEquipmentKind kind;
        private final int targetIndex;
        private boolean renderEnabled;
        private boolean stateInitialized;

        private EquipmentVisibilityButton(PhantomEquipmentKind kind, int targetIndex) {
            super(0, 0, ARMOR_VISIBILITY_BUTTON_SIZE, ARMOR_VISIBILITY_BUTTON_SIZE, Curios95ClientAdapter.renderButtonSprites(), button -> {}, Component.empty());
            this.kind = kind;
            this.targetIndex = targetIndex;
        }

        private PhantomEquipmentKind kind() {
            return this.kind;
        }

        private int targetIndex() {
            return this.targetIndex;
        }

        /**
         * Rebuilds the message and tooltip only on the first call or when visibility or the render
         * flag change; otherwise only active is set again. The label offers the opposite action:
         * "hide" while rendering is on and "show" while it is off.
         */
        private void updateState(boolean shown, boolean enabled) {
            boolean newVisible = shown && PhantomEquipmentScreen.this.menu.isKindVisible(this.kind);
            if (this.stateInitialized && this.visible == newVisible && this.renderEnabled == enabled) {
                this.active = newVisible;
                return;
            }
            this.stateInitialized = true;
            this.visible = newVisible;
            this.active = newVisible;
            this.renderEnabled = enabled;
            String action = this.renderEnabled ? "hide" : "show";
            Component label = Component.translatable("screen.phantom_equipment.visibility." + this.kind.serializedName() + "." + action);
            this.setMessage(label);
            this.setTooltip(Tooltip.create(label));
        }

        @Override
        public void onPress() {
            // A hidden toggle is inactive, so this does nothing for slots the menu is not showing.
            if (this.active) {
                PhantomEquipmentScreen.this.toggleSlotVisibility(this);
            }
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            if (!this.visible) {
                return;
            }
            int sourceU = this.renderEnabled ? CURIOS_RENDER_VISIBLE_U : CURIOS_RENDER_HIDDEN_U;
            // Depth testing is turned off so the icon draws over the slot's item, and the finally
            // block turns it back on even if the blit throws.
            RenderSystem.disableDepthTest();
            try {
                guiGraphics.blit(CURIOS_INVENTORY_TEXTURE, this.getX(), this.getY(), sourceU, 0.0F, this.width, this.height, 256, 256);
            } finally {
                RenderSystem.enableDepthTest();
            }
        }
    }

    private enum ExternalButtonKind {
        CURIOS,
        PHANTOM
    }

    /**
     * Sprites depend on the kind: the adapter's sprites for CURIOS and this screen's own sprites
     * for PHANTOM.
     */
    private final class ExternalIconButton extends ImageButton {
        private final ExternalButtonKind kind;

        private ExternalIconButton(ExternalButtonKind kind) {
            super(
                0,
                0,
                EXTERNAL_BUTTON_SIZE,
                EXTERNAL_BUTTON_SIZE,
                kind == ExternalButtonKind.CURIOS ? Curios95ClientAdapter.curiosButtonSprites() : PHANTOM_BUTTON_SPRITES,
                button -> {},
                Component.empty()
            );
            this.kind = kind;
            this.setTooltip(Tooltip.create(switch (kind) {
                case CURIOS -> Component.translatable("curios.gui.curios");
                case PHANTOM -> Component.translatable("screen.phantom_equipment.phantom_equipment.button.tooltip");
            }));
        }

        @Override
        public void onPress() {
            PhantomEquipmentScreen.this.activateExternalButton(this.kind);
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Repositioned every frame from the adapter offset, so the button follows recipe book
            // moves without a layout pass.
            PhantomEquipmentScreen.this.positionCuriosStyleButton(this, this.kind == ExternalButtonKind.CURIOS ? CURIOS_BUTTON_Y : PHANTOM_BUTTON_Y);
            this.visible = true;
            if (!this.visible) {
                return;
            }
            super.renderWidget(guiGraphics, mouseX, mouseY, partialTick);
        }

        @Override
        public void setFocused(boolean focused) {
            super.setFocused(false);
        }

        @Override
        public boolean isFocused() {
            return false;
        }
    }

    /**
     * CURIOS switches to the adapter's screen; PHANTOM closes this screen and returns to the
     * vanilla inventory.
     */
    private void activateExternalButton(ExternalButtonKind kind) {
        switch (kind) {
            case CURIOS -> this.openCuriosScreen();
            case PHANTOM -> this.closePhantomEquipmentScreen();
        }
    }
}
