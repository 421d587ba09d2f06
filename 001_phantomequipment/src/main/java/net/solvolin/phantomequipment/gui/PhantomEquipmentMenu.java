/*
 * Shows a player's phantom equipment storage as paged armor, sword and bow sections next to the
 * vanilla 2x2 crafting grid, worn armor, inventory, hotbar and offhand. The constructor chain
 * turns the capacity limits and the stored items into a fixed layout snapshot: slot limits, rows,
 * page counts and panel columns. The buffer constructor reads those same values back, so client
 * and server build identical slot lists. On the server, broadcasts and validity checks rebuild the
 * core and stored masks from the player and storage, and the menu closes once Curios capacity no
 * longer matches the snapshot. Masks and per-kind page indices reach the client through data
 * slots, and shift-click sends inventory items into phantom storage one item at a time, grouping
 * set-limited armor by namespace column.
 */
package net.solvolin.phantomequipment.gui;

import com.mojang.datafixers.util.Pair;

import java.util.Objects;
import java.util.Optional;

import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentAttributeProjector;
import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentCuriosHelper;
import net.solvolin.phantomequipment.armor.PhantomEquipmentIdentityResolver;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentPart;
import net.solvolin.phantomequipment.armor.PhantomEquipmentStorage;
import net.solvolin.phantomequipment.armor.PhantomEquipmentSync;
import net.solvolin.phantomequipment.armor.PhantomEquipmentValidator;
import net.solvolin.phantomequipment.attachment.PhantomEquipmentAttachments;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.StackedContents;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.inventory.RecipeBookType;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/*
 *   PhantomEquipmentMenu.java is a container menu for phantom equipment.
 *
 * Functions：
 *   1.Allocate the phantom slots according to PhantomEquipmentKind.
 *   2.Synchronize the state masks and page indices with the client.
 *   3.Provide the vanilla 2x2 crafting grid, armor, inventory and offhand slots.
 */
public class PhantomEquipmentMenu extends RecipeBookMenu<CraftingInput, CraftingRecipe> {
    public static final int SLOT_SIZE = 18;
    public static final int PHANTOM_PANEL_BORDER_SIZE = 7;
    public static final int PANEL_GAP = 2;
    public static final int VANILLA_PANEL_X = 0;
    public static final int VANILLA_ARMOR_SLOT_X = 8;
    public static final int VANILLA_ARMOR_SLOT_Y = 8;
    public static final int IMAGE_WIDTH = 176;
    public static final int IMAGE_HEIGHT = 166;

    public static final int SECTION_TOP = 8;
    public static final int SECTION_CONTROL_HEIGHT = 13;
    public static final int SECTION_GAP = 2;
    public static final int PLAYER_INVENTORY_X = 8;
    public static final int PLAYER_INVENTORY_Y = 84;
    public static final int PLAYER_HOTBAR_Y = 142;

    /**
     * The menu index constants below depend on the order slots are added in the constructor: 48
     * phantom slots first, then result 48, crafting 49-52, armor 53-56, inventory 57-83, hotbar
     * 84-92 and offhand 93. End constants are exclusive bounds for moveItemStackTo.
     */
    private static final int PHANTOM_VISIBLE_SLOT_COUNT = 48;
    /**
     * Data slot 0 carries coreMask and data slot 1 carries storedMask, so each kind's page index
     * sits at this offset plus the kind id.
     */
    private static final int PAGE_DATA_SLOT_OFFSET = 2;
    private static final int VANILLA_RESULT_SLOT = PHANTOM_VISIBLE_SLOT_COUNT;
    private static final int CRAFTING_SLOT_START = VANILLA_RESULT_SLOT + 1;
    private static final int CRAFTING_SLOT_END = CRAFTING_SLOT_START + 4;
    private static final int ARMOR_SLOT_START = CRAFTING_SLOT_END;
    private static final int ARMOR_SLOT_END = ARMOR_SLOT_START + 4;
    private static final int PLAYER_INVENTORY_SLOT_START = ARMOR_SLOT_END;
    private static final int PLAYER_INVENTORY_SLOT_END = PLAYER_INVENTORY_SLOT_START + 27;
    private static final int HOTBAR_SLOT_START = PLAYER_INVENTORY_SLOT_END;
    private static final int HOTBAR_SLOT_END = HOTBAR_SLOT_START + 9;
    private static final int OFFHAND_SLOT = HOTBAR_SLOT_END;

    /**
     * Indexed in parallel with EMPTY_ARMOR_SLOT_ICONS. Position i also sets the vanilla inventory
     * index 39 - i, so HEAD maps to 39 and FEET to 36.
     */
    private static final EquipmentSlot[] ARMOR_EQUIPMENT_SLOTS = new EquipmentSlot[]{
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
    };
    private static final ResourceLocation[] EMPTY_ARMOR_SLOT_ICONS = new ResourceLocation[]{
            InventoryMenu.EMPTY_ARMOR_SLOT_HELMET,
            InventoryMenu.EMPTY_ARMOR_SLOT_CHESTPLATE,
            InventoryMenu.EMPTY_ARMOR_SLOT_LEGGINGS,
            InventoryMenu.EMPTY_ARMOR_SLOT_BOOTS
    };

    /**
     * The player whose inventory and phantom data back this menu; its level decides the
     * client-only and server-only branches throughout.
     */
    private final Player owner;
    /**
     * On the server this is the player's live attachment. On the client it is the copy passed in
     * by the buffer constructor.
     */
    private final PhantomEquipmentStorage storage;
    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
    private final ResultContainer resultSlots = new ResultContainer();
    /**
     * Current page per kind, indexed by kind id. It is synced through data slots and clamped to
     * the range of displayPageCounts.
     */
    private final int[] pages = new int[3];
    /**
     * Slot capacity per kind captured at open time. capacitySnapshotMatches compares it to current
     * Curios capacity to decide whether the menu stays open.
     */
    private final int[] maxSlots = new int[3];
    /**
     * Rows each section reserves on screen. This feeds sectionHeight and therefore the y position
     * of every later section.
     */
    private final int[] layoutRows = new int[3];
    /**
     * Pages each kind can show, fixed at construction and kept within 1..MAX_PAGES by
     * sanitizePageCount.
     */
    private final int[] displayPageCounts = new int[3];
    /**
     * Visibility mask frozen at construction. Section positions and slot visibility keep using it
     * even after coreMask or storedMask change, so the layout never shifts while the screen is
     * open.
     */
    private final int layoutDisplayMask;
    private final int panelColumns;

    /**
     * Kinds currently granted by the player, as a bitmask of kind.mask() values. It is rebuilt on
     * the server by refreshStateMasks and overwritten on the client by data slot 0.
     */
    private int coreMask;
    /**
     * Kinds that still hold items in storage. Kept together with coreMask so a kind stays listed
     * while it holds items even without its grant.
     */
    private int storedMask;
    private int displayMask;

    /**
     * Client-side constructor. Java evaluates arguments left to right, so the twelve varints must
     * be written in this order: core mask, stored mask, armor/sword/bow max slots, armor/sword/bow
     * layout rows, armor/sword/bow page counts, panel columns.
     */
    public PhantomEquipmentMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        this(
                containerId,
                playerInventory,
                playerInventory.player.getData(PhantomEquipmentAttachments.PHANTOM_EQUIPMENT_STORAGE).copy(),
                extraData.readVarInt(),
                extraData.readVarInt(),
                extraData.readVarInt(),
                extraData.readVarInt(),
                extraData.readVarInt(),
                extraData.readVarInt(),
                extraData.readVarInt(),
                extraData.readVarInt(),
                extraData.readVarInt(),
                extraData.readVarInt(),
                extraData.readVarInt(),
                extraData.readVarInt()
        );
    }

    /**
     * Uses the constant physical slot counts as the configured limits, then derives the rest of
     * the layout from storage.
     */
    public PhantomEquipmentMenu(int containerId, Inventory playerInventory, PhantomEquipmentStorage storage, int coreMask, int storedMask) {
        this(
                containerId,
                playerInventory,
                storage,
                coreMask,
                storedMask,
                PhantomEquipmentConstants.ARMOR_SLOT_COUNT,
                PhantomEquipmentConstants.SWORD_SLOT_COUNT,
                PhantomEquipmentConstants.BOW_SLOT_COUNT
        );
    }

    /**
     * Derives rows, page counts and panel columns from the given storage contents. Panel columns
     * are computed with the union of both masks so that kinds holding items but no longer granted
     * still count.
     */
    public PhantomEquipmentMenu(int containerId, Inventory playerInventory, PhantomEquipmentStorage storage, int coreMask, int storedMask, int armorMaxSlots, int swordMaxSlots, int bowMaxSlots) {
        this(
                containerId,
                playerInventory,
                storage,
                coreMask,
                storedMask,
                armorMaxSlots,
                swordMaxSlots,
                bowMaxSlots,
                calculateLayoutRows(storage, PhantomEquipmentKind.ARMOR, armorMaxSlots),
                calculateLayoutRows(storage, PhantomEquipmentKind.SWORD, swordMaxSlots),
                calculateLayoutRows(storage, PhantomEquipmentKind.BOW, bowMaxSlots),
                calculatePageCount(storage, PhantomEquipmentKind.ARMOR, armorMaxSlots),
                calculatePageCount(storage, PhantomEquipmentKind.SWORD, swordMaxSlots),
                calculatePageCount(storage, PhantomEquipmentKind.BOW, bowMaxSlots),
                calculatePanelColumns(
                        storage,
                        coreMask | storedMask,
                        armorMaxSlots,
                        swordMaxSlots,
                        bowMaxSlots
                )
        );
    }

    /**
     * Takes explicit layout rows and computes only page counts and panel columns from storage.
     */
    public PhantomEquipmentMenu(int containerId, Inventory playerInventory, PhantomEquipmentStorage storage, int coreMask, int storedMask, int armorMaxSlots, int swordMaxSlots, int bowMaxSlots, int armorLayoutRows, int swordLayoutRows, int bowLayoutRows) {
        this(
                containerId,
                playerInventory,
                storage,
                coreMask,
                storedMask,
                armorMaxSlots,
                swordMaxSlots,
                bowMaxSlots,
                armorLayoutRows,
                swordLayoutRows,
                bowLayoutRows,
                calculatePageCount(storage, PhantomEquipmentKind.ARMOR, armorMaxSlots),
                calculatePageCount(storage, PhantomEquipmentKind.SWORD, swordMaxSlots),
                calculatePageCount(storage, PhantomEquipmentKind.BOW, bowMaxSlots),
                calculatePanelColumns(
                        storage,
                        coreMask | storedMask,
                        armorMaxSlots,
                        swordMaxSlots,
                        bowMaxSlots
                )
        );
    }

    /**
     * Panel columns are derived from the page counts given here rather than recomputed ones, so
     * the width matches the pages the screen will offer.
     */
    public PhantomEquipmentMenu(int containerId, Inventory playerInventory, PhantomEquipmentStorage storage, int coreMask, int storedMask, int armorMaxSlots, int swordMaxSlots, int bowMaxSlots, int armorLayoutRows, int swordLayoutRows, int bowLayoutRows,
                                int armorPageCount, int swordPageCount, int bowPageCount) {
        this(
                containerId,
                playerInventory,
                storage,
                coreMask,
                storedMask,
                armorMaxSlots,
                swordMaxSlots,
                bowMaxSlots,
                armorLayoutRows,
                swordLayoutRows,
                bowLayoutRows,
                armorPageCount,
                swordPageCount,
                bowPageCount,
                calculatePanelColumns(
                        storage,
                        coreMask | storedMask,
                        armorMaxSlots,
                        swordMaxSlots,
                        bowMaxSlots,
                        armorPageCount,
                        swordPageCount,
                        bowPageCount
                )
        );
    }

    /**
     * Canonical constructor that every other one ends in. Every value passed in is clamped before
     * use, so out-of-range numbers from the buffer cannot index past the kind arrays.
     */
    public PhantomEquipmentMenu(int containerId, Inventory playerInventory, PhantomEquipmentStorage storage, int coreMask, int storedMask, int armorMaxSlots, int swordMaxSlots, int bowMaxSlots, int armorLayoutRows, int swordLayoutRows, int bowLayoutRows,
                                int armorPageCount, int swordPageCount, int bowPageCount, int panelColumns) {
        super(PhantomEquipmentMenuTypes.PHANTOM_EQUIPMENT_MENU.get(), containerId);
        this.owner = playerInventory.player;
        // The storage argument is only kept on the client. The server always works on the player's
        // attachment, while layout values computed by the chained constructors came from whatever
        // storage was passed.
        this.storage = owner.level().isClientSide()
                ? storage
                : owner.getData(PhantomEquipmentAttachments.PHANTOM_EQUIPMENT_STORAGE);
        this.coreMask = coreMask;
        this.storedMask = storedMask;
        this.displayMask = coreMask | storedMask;
        // Snapshot taken before any slot is added, because addKindSlots positions slots through
        // sectionY, which reads this mask and layoutRows.
        this.layoutDisplayMask = displayMask;
        this.maxSlots[PhantomEquipmentKind.ARMOR.id()] = sanitizeMaxSlots(PhantomEquipmentKind.ARMOR, armorMaxSlots);
        this.maxSlots[PhantomEquipmentKind.SWORD.id()] = sanitizeMaxSlots(PhantomEquipmentKind.SWORD, swordMaxSlots);
        this.maxSlots[PhantomEquipmentKind.BOW.id()] = sanitizeMaxSlots(PhantomEquipmentKind.BOW, bowMaxSlots);
        // Armor always reserves its full row count and ignores armorLayoutRows; only swords and
        // bows may collapse to a single row.
        this.layoutRows[PhantomEquipmentKind.ARMOR.id()] = PhantomEquipmentKind.ARMOR.rows();
        this.layoutRows[PhantomEquipmentKind.SWORD.id()] = sanitizeLayoutRows(PhantomEquipmentKind.SWORD, swordLayoutRows);
        this.layoutRows[PhantomEquipmentKind.BOW.id()] = sanitizeLayoutRows(PhantomEquipmentKind.BOW, bowLayoutRows);
        this.displayPageCounts[PhantomEquipmentKind.ARMOR.id()] = sanitizePageCount(armorPageCount);
        this.displayPageCounts[PhantomEquipmentKind.SWORD.id()] = sanitizePageCount(swordPageCount);
        this.displayPageCounts[PhantomEquipmentKind.BOW.id()] = sanitizePageCount(bowPageCount);
        // Must be assigned before addPhantomSlots, since slot x positions come from
        // phantomPanelX().
        this.panelColumns = PhantomEquipmentPanelLayout.sanitizeColumns(panelColumns);

        // The order of these three calls fixes the menu indices the index constants assume;
        // reordering them breaks quickMoveStack routing and the result slot index.
        addPhantomSlots();
        addVanillaInventory(playerInventory);
        // Data slots are registered in the order that PAGE_DATA_SLOT_OFFSET and
        // sendAuthoritativePage rely on.
        addDataSlots();
    }

    public Player player() {
        return owner;
    }

    public PhantomEquipmentStorage storage() {
        return storage;
    }

    /**
     * 返回打开 GUI 时确定的可视槽位列数。
     *
     * <p>槽位列数属于布局快照，在菜单构造时确定，运行中不随存储内容或页数重新计算。</p>
     */
    public int panelColumns() {
        return panelColumns;
    }

    public int phantomContentWidth() {
        return PhantomEquipmentPanelLayout.contentWidth(panelColumns);
    }

    public int phantomPanelWidth() {
        return PhantomEquipmentPanelLayout.panelWidth(panelColumns);
    }

    public int phantomPanelLeft() {
        return PhantomEquipmentPanelLayout.panelLeft(panelColumns);
    }

    public int phantomPanelX() {
        return PhantomEquipmentPanelLayout.slotX(panelColumns);
    }

    public int phantomControlX() {
        return phantomPanelX();
    }

    /**
     * Only plays for a server player; playNotifySound sends the sound to that player alone, and
     * client-side calls do nothing.
     */
    public void playPhantomEquipmentInsertSound() {
        if (owner instanceof ServerPlayer serverPlayer) {
            serverPlayer.playNotifySound(
                    SoundEvents.ARMOR_EQUIP_GENERIC.value(),
                    SoundSource.PLAYERS,
                    0.65F,
                    1.0F
            );
        }
    }

    public int getPage(PhantomEquipmentKind kind) {
        return pages[kind.id()];
    }

    public boolean setPage(PhantomEquipmentKind kind, int page) {
        return setPage(kind, page, true);
    }

    /**
     * Rejects a null kind or a page outside 0..pageCount-1 and returns false. Setting the current
     * page again returns true without broadcasting. With broadcastImmediately false, the change
     * reaches the client on the next broadcastChanges.
     */
    public boolean setPage(PhantomEquipmentKind kind, int page, boolean broadcastImmediately) {
        if (kind == null || page < 0 || page >= pageCount(kind)) {
            return false;
        }
        if (pages[kind.id()] == page) {
            return true;
        }
        pages[kind.id()] = page;
        if (broadcastImmediately) {
            broadcastChanges();
        }
        return true;
    }

    /**
     * 直接向客户端发送该种类的权威页码 DataSlot，不依赖上一次已下发状态的差异结果。
     */
    public void sendAuthoritativePage(ServerPlayer player, PhantomEquipmentKind kind) {
        if (player == null || kind == null) {
            return;
        }
        player.connection.send(new ClientboundContainerSetDataPacket(containerId, PAGE_DATA_SLOT_OFFSET + kind.id(), getPage(kind)));
    }

    public int maxSlots(PhantomEquipmentKind kind) {
        return maxSlots[kind.id()];
    }

    public boolean showsSettlementControl(PhantomEquipmentKind kind) {
        return PhantomEquipmentPanelLayout.showsSettlementControl(kind, maxSlots(kind));
    }

    public boolean showsWornArmorVisibilityControls() {
        return PhantomEquipmentPanelLayout.showsWornArmorVisibilityControls(
                isKindActive(PhantomEquipmentKind.ARMOR),
                maxSlots(PhantomEquipmentKind.ARMOR)
        );
    }

    public int layoutRows(PhantomEquipmentKind kind) {
        return layoutRows[kind.id()];
    }

    public int pageCount(PhantomEquipmentKind kind) {
        return displayPageCounts[kind.id()];
    }

    public boolean hasPreviousPage(PhantomEquipmentKind kind) {
        return getPage(kind) > 0;
    }

    public boolean hasNextPage(PhantomEquipmentKind kind) {
        return getPage(kind) + 1 < pageCount(kind);
    }

    /**
     * Maps a position on the current page to its absolute storage slot. With pageSize P, page 2
     * and relative index 3, the slot is kind.start() + 2P + 3.
     */
    public boolean isRelativeSlotVisible(PhantomEquipmentKind kind, int relativeIndex) {
        if (!isKindVisible(kind) || relativeIndex < 0 || relativeIndex >= kind.pageSize()) {
            return false;
        }
        int absoluteSlot = kind.start() + getPage(kind) * kind.pageSize() + relativeIndex;
        return isAbsoluteVisualSettingsTarget(kind, absoluteSlot);
    }

    /**
     * Returns false for a null kind, a hidden section or a slot outside the kind's range before
     * checking configuration and contents.
     */
    public boolean isAbsoluteVisualSettingsTarget(PhantomEquipmentKind kind, int absoluteSlot) {
        if (kind == null || !isKindVisible(kind)
                || absoluteSlot < kind.start()
                || absoluteSlot >= kind.endExclusive()) {
            return false;
        }
        // 已配置的槽位，以及超出配置但仍存有物品的槽位，都作为可视目标。
        return isAbsoluteSlotConfigured(kind, absoluteSlot)
                || !storage.getStackInSlot(absoluteSlot).isEmpty();
    }

    /**
     * Scans every absolute slot of the kind across all pages, not just the current page.
     */
    public boolean hasVisualSettingsTarget(PhantomEquipmentKind kind) {
        if (kind == null || !isKindVisible(kind)) {
            return false;
        }
        for (int absoluteSlot = kind.start(); absoluteSlot < kind.endExclusive(); absoluteSlot++) {
            if (isAbsoluteVisualSettingsTarget(kind, absoluteSlot)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Swords and bows count configured slots linearly from the kind start. Armor limits are per
     * part: maxSlots is split evenly across ARMOR.rows(), and a slot qualifies when its global
     * column (page * columns + column) is below that share. With maxSlots 28 and 4 rows, the share
     * is 7, so page 0 column 5 qualifies (5 < 7), while page 1 column 1 qualifies only if columns
     * + 1 < 7.
     */
    public boolean isAbsoluteSlotConfigured(PhantomEquipmentKind kind, int absoluteSlot) {
        if (kind == null || absoluteSlot < kind.start() || absoluteSlot >= kind.endExclusive()) {
            return false;
        }

        int local = absoluteSlot - kind.start();
        if (kind != PhantomEquipmentKind.ARMOR) {
            return local < maxSlots(kind);
        }

        int page = local / kind.pageSize();
        int pageLocal = local % kind.pageSize();
        int column = pageLocal % kind.columns();
        int configuredPerPart = maxSlots(kind) / PhantomEquipmentKind.ARMOR.rows();
        return page * kind.columns() + column < configuredPerPart;
    }

    /**
     * Returns the row extent of visible slots on the current page. If the highest visible relative
     * index is 10 and columns() is 6, the result is 10 / 6 + 1 = 2; it is 0 when nothing is
     * visible.
     */
    public int visibleRows(PhantomEquipmentKind kind) {
        int rows = 0;
        for (int relativeIndex = 0; relativeIndex < kind.pageSize(); relativeIndex++) {
            if (isRelativeSlotVisible(kind, relativeIndex)) {
                rows = Math.max(rows, relativeIndex / kind.columns() + 1);
            }
        }
        return rows;
    }

    /**
     * Same scan as visibleRows but takes the widest column. Index 10 with 6 columns gives 10 % 6 +
     * 1 = 5.
     */
    public int visibleColumns(PhantomEquipmentKind kind) {
        int columns = 0;
        for (int relativeIndex = 0; relativeIndex < kind.pageSize(); relativeIndex++) {
            if (isRelativeSlotVisible(kind, relativeIndex)) {
                columns = Math.max(columns, relativeIndex % kind.columns() + 1);
            }
        }
        return columns;
    }

    /**
     * Reads the frozen layoutDisplayMask, so a kind that loses both grant and items during the
     * session stays visible until reopened.
     */
    public boolean isKindVisible(PhantomEquipmentKind kind) {
        return (layoutDisplayMask & kind.mask()) != 0;
    }

    /**
     * Reads the live coreMask. Only granted kinds accept shift-click insertion and control the
     * worn armor visibility buttons.
     */
    public boolean isKindActive(PhantomEquipmentKind kind) {
        return (coreMask & kind.mask()) != 0;
    }

    /**
     * Adds the height plus SECTION_GAP of each visible kind that comes before this kind in all()
     * order. A one-row section is 18 + 13 = 31 tall, so the next visible section starts at 8 + 31
     * + 2 = 41. Hidden kinds take no space.
     */
    public int sectionY(PhantomEquipmentKind kind) {
        int y = SECTION_TOP;
        for (PhantomEquipmentKind candidate : PhantomEquipmentKind.all()) {
            if (candidate == kind) {
                return y;
            }
            if (isKindVisible(candidate)) {
                y += sectionHeight(candidate) + SECTION_GAP;
            }
        }
        return y;
    }

    public int sectionControlHeight(PhantomEquipmentKind kind) {
        return SECTION_CONTROL_HEIGHT;
    }

    public int sectionHeight(PhantomEquipmentKind kind) {
        return layoutRows(kind) * SLOT_SIZE + sectionControlHeight(kind);
    }

    /**
     * Returns true only for the first kind in all() order whose section is visible. When no kind
     * is visible, the answer is false for every kind.
     */
    public boolean isFirstVisibleKind(PhantomEquipmentKind kind) {
        for (PhantomEquipmentKind candidate : PhantomEquipmentKind.all()) {
            if (isKindVisible(candidate)) {
                return candidate == kind;
            }
        }
        return false;
    }

    /**
     * 服务端在幻影槽位内容变化后刷新状态掩码、标记属性重新投射，并立即同步存储差异。
     */
    public void onPhantomSlotChanged() {
        if (owner.level().isClientSide()) {
            return;
        }
        refreshStateMasks();
        PhantomEquipmentAttributeProjector.markDirty(owner);
        if (owner instanceof ServerPlayer serverPlayer) {
            PhantomEquipmentSync.syncIfChanged(serverPlayer);
        }
    }

    private void addPhantomSlots() {
        addKindSlots(PhantomEquipmentKind.ARMOR);
        addKindSlots(PhantomEquipmentKind.SWORD);
        addKindSlots(PhantomEquipmentKind.BOW);
    }

    /**
     * Slots are created for every position of every kind, even hidden kinds, so menu indices stay
     * fixed. Each slot stores only its page-relative index, and the current page decides which
     * storage slot it shows.
     */
    private void addKindSlots(PhantomEquipmentKind kind) {
        int y = sectionY(kind);
        int relative = 0;
        for (int row = 0; row < kind.rows(); row++) {
            for (int col = 0; col < kind.columns(); col++) {
                addSlot(new PhantomEquipmentSlot(this, kind, relative++, phantomPanelX() + col * SLOT_SIZE, y + row * SLOT_SIZE));
            }
        }
    }

    private void addVanillaInventory(Inventory playerInventory) {
        // The crafting output goes at menu index 48 (VANILLA_RESULT_SLOT) and container slot 0 of
        // resultSlots.
        addSlot(new ResultSlot(owner, craftSlots, resultSlots, 0, 154, 28));

        for (int row = 0; row < 2; ++row) {
            for (int col = 0; col < 2; ++col) {
                addSlot(new Slot(craftSlots, col + row * 2, 98 + col * SLOT_SIZE, 18 + row * SLOT_SIZE));
            }
        }

        // Armor slots hold vanilla inventory indices 39 down to 36, in head-to-feet order, and
        // occupy menu indices 53-56, which armorSlotIndex depends on.
        for (int index = 0; index < ARMOR_EQUIPMENT_SLOTS.length; index++) {
            EquipmentSlot equipmentSlot = ARMOR_EQUIPMENT_SLOTS[index];
            addSlot(new ArmorEquipmentSlot(
                    playerInventory,
                    39 - index,
                    VANILLA_ARMOR_SLOT_X,
                    VANILLA_ARMOR_SLOT_Y + index * SLOT_SIZE,
                    equipmentSlot,
                    EMPTY_ARMOR_SLOT_ICONS[index]
            ));
        }

        // Inventory rows start at vanilla index 9 because indices 0-8 are the hotbar, added next.
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                addSlot(new Slot(
                        playerInventory,
                        col + row * 9 + 9,
                        PLAYER_INVENTORY_X + col * SLOT_SIZE,
                        PLAYER_INVENTORY_Y + row * SLOT_SIZE
                ));
            }
        }
        for (int col = 0; col < 9; ++col) {
            addSlot(new Slot(playerInventory, col, PLAYER_INVENTORY_X + col * SLOT_SIZE, PLAYER_HOTBAR_Y));
        }
        // Vanilla inventory index 40 is the offhand; it ends the slot list at menu index 93.
        addSlot(new OffhandEquipmentSlot(playerInventory, 40, 77, 62));
    }

    private void addDataSlots() {
        // Registration order defines the data slot indices: 0 core mask, 1 stored mask, then one
        // page index per kind. Both setters recompute displayMask so it always equals the union of
        // the two masks.
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return coreMask;
            }

            @Override
            public void set(int value) {
                PhantomEquipmentMenu.this.coreMask = value;
                PhantomEquipmentMenu.this.displayMask = PhantomEquipmentMenu.this.coreMask | PhantomEquipmentMenu.this.storedMask;
            }
        });
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return storedMask;
            }

            @Override
            public void set(int value) {
                PhantomEquipmentMenu.this.storedMask = value;
                PhantomEquipmentMenu.this.displayMask = PhantomEquipmentMenu.this.coreMask | PhantomEquipmentMenu.this.storedMask;
            }
        });
        for (PhantomEquipmentKind kind : PhantomEquipmentKind.all()) {
            addDataSlot(new DataSlot() {
                @Override
                public int get() {
                    return pages[kind.id()];
                }

                @Override
                public void set(int value) {
                    // Incoming page values are clamped against this menu's page count, so a value
                    // beyond the last page lands on the last page.
                    PhantomEquipmentMenu.this.pages[kind.id()] = clampPage(kind, value);
                }
            });
        }
    }

    /**
     * Server only. After the masks are rebuilt from the player's grants and storage, pages are
     * clamped again to keep every index inside its page count.
     */
    private void refreshStateMasks() {
        if (owner.level().isClientSide()) {
            return;
        }
        this.coreMask = PhantomEquipmentApi.coreMask(owner);
        this.storedMask = storage.storedMask();
        this.displayMask = coreMask | storedMask;
        normalizePages();
    }

    private void normalizePages() {
        for (PhantomEquipmentKind kind : PhantomEquipmentKind.all()) {
            pages[kind.id()] = clampPage(kind, pages[kind.id()]);
        }
    }

    /**
     * Clamps into 0..pageCount-1. pageCount is at least 1 after sanitizing, so the result is never
     * negative.
     */
    private int clampPage(PhantomEquipmentKind kind, int page) {
        return Math.max(0, Math.min(pageCount(kind) - 1, page));
    }

    /**
     * Ceiling division that yields 0 for zero or negative values: divideCeil(10, 9) = 2 and
     * divideCeil(0, 9) = 0.
     */
    private static int divideCeil(int value, int divisor) {
        return value <= 0 ? 0 : (value + divisor - 1) / divisor;
    }

    /**
     * Clamps into 0..the kind's physical slot count, so negative limits become 0 and oversized
     * ones are capped.
     */
    private static int sanitizeMaxSlots(PhantomEquipmentKind kind, int value) {
        int physicalMaximum = kind.endExclusive() - kind.start();
        return Math.max(0, Math.min(physicalMaximum, value));
    }

    /**
     * Clamps into 1..kind.rows(), so every section reserves at least one row.
     */
    private static int sanitizeLayoutRows(PhantomEquipmentKind kind, int rows) {
        return Math.max(1, Math.min(kind.rows(), rows));
    }

    private static int sanitizePageCount(int pageCount) {
        return Math.max(1, Math.min(PhantomEquipmentConstants.MAX_PAGES, pageCount));
    }

    /**
     * Counts a slot as occupied when storage holds a non-empty stack there, so the column count
     * can grow to cover items stored beyond the configured limit.
     */
    public static int calculateLayoutColumns(
            PhantomEquipmentStorage storage,
            PhantomEquipmentKind kind,
            int configuredMaxSlots
    ) {
        return PhantomEquipmentPanelLayout.calculateKindColumns(
                kind,
                configuredMaxSlots,
                absoluteSlot -> !storage.getStackInSlot(absoluteSlot).isEmpty()
        );
    }

    public static int calculatePanelColumns(
            PhantomEquipmentStorage storage,
            int displayMask,
            int armorMaxSlots,
            int swordMaxSlots,
            int bowMaxSlots
    ) {
        return calculatePanelColumns(
                storage,
                displayMask,
                armorMaxSlots,
                swordMaxSlots,
                bowMaxSlots,
                calculatePageCount(storage, PhantomEquipmentKind.ARMOR, armorMaxSlots),
                calculatePageCount(storage, PhantomEquipmentKind.SWORD, swordMaxSlots),
                calculatePageCount(storage, PhantomEquipmentKind.BOW, bowMaxSlots)
        );
    }

    /**
     * Computes columns per kind, then lets PhantomEquipmentPanelLayout pick the panel width from
     * the visible kinds and their page counts. The switch covers every kind, so adding a kind
     * requires a new case here.
     */
    public static int calculatePanelColumns(
            PhantomEquipmentStorage storage,
            int displayMask,
            int armorMaxSlots,
            int swordMaxSlots,
            int bowMaxSlots,
            int armorPageCount,
            int swordPageCount,
            int bowPageCount
    ) {
        int[] kindColumns = new int[3];
        int[] pageCounts = new int[]{
                sanitizePageCount(armorPageCount),
                sanitizePageCount(swordPageCount),
                sanitizePageCount(bowPageCount)
        };
        for (PhantomEquipmentKind kind : PhantomEquipmentKind.all()) {
            int configuredMaxSlots = switch (kind) {
                case ARMOR -> armorMaxSlots;
                case SWORD -> swordMaxSlots;
                case BOW -> bowMaxSlots;
            };
            kindColumns[kind.id()] = calculateLayoutColumns(storage, kind, configuredMaxSlots);
        }
        return PhantomEquipmentPanelLayout.resolvePanelColumns(displayMask, kindColumns, pageCounts);
    }

    /**
     * Takes the larger of the pages the limit needs and the pages stored items reach, clamped to
     * 1..MAX_PAGES. Armor pages count columns per part: a limit of 28 with 4 rows is 7 per part,
     * giving ceil(7 / columns) pages. For swords or bows with a limit of 0, an item at local slot
     * pageSize + 3 makes the highest occupied page 1, so the result is 2.
     */
    public static int calculatePageCount(
            PhantomEquipmentStorage storage,
            PhantomEquipmentKind kind,
            int configuredMaxSlots
    ) {
        int sanitizedMaximum = sanitizeMaxSlots(kind, configuredMaxSlots);
        int configuredPages;
        if (kind == PhantomEquipmentKind.ARMOR) {
            int perPart = sanitizedMaximum / PhantomEquipmentKind.ARMOR.rows();
            configuredPages = divideCeil(perPart, kind.columns());
        } else {
            configuredPages = divideCeil(sanitizedMaximum, kind.pageSize());
        }
        int highestOccupiedPage = -1;
        // Scans downward so the first non-empty slot found is the highest. The value stays -1 when
        // the kind is empty, which adds no pages.
        for (int absoluteSlot = kind.endExclusive() - 1; absoluteSlot >= kind.start(); absoluteSlot--) {
            if (!storage.getStackInSlot(absoluteSlot).isEmpty()) {
                highestOccupiedPage = (absoluteSlot - kind.start()) / kind.pageSize();
                break;
            }
        }
        return sanitizePageCount(Math.max(configuredPages, highestOccupiedPage + 1));
    }

    /**
     * Swords and bows use one row unless the limit exceeds a single row or some stored item sits
     * below the first row of its page. An item at page-local index columns + 1 forces the full row
     * count.
     */
    public static int calculateLayoutRows(
            PhantomEquipmentStorage storage,
            PhantomEquipmentKind kind,
            int configuredMaxSlots
    ) {
        if (kind == PhantomEquipmentKind.ARMOR) {
            return kind.rows();
        }
        int sanitizedMaximum = sanitizeMaxSlots(kind, configuredMaxSlots);
        if (sanitizedMaximum > kind.columns()) {
            return kind.rows();
        }
        for (int absoluteSlot = kind.start(); absoluteSlot < kind.endExclusive(); absoluteSlot++) {
            if (!storage.getStackInSlot(absoluteSlot).isEmpty()) {
                int pageLocal = (absoluteSlot - kind.start()) % kind.pageSize();
                if (pageLocal / kind.columns() > 0) {
                    return kind.rows();
                }
            }
        }
        return 1;
    }

    @Override
    public void broadcastChanges() {
        if (!owner.level().isClientSide()) {
            refreshStateMasks();
            // 菜单打开时的容量快照与当前饰品容量不一致时，先关闭容器，不再继续同步旧槽位。
            if (!capacitySnapshotMatches() && owner instanceof ServerPlayer serverPlayer) {
                serverPlayer.closeContainer();
                return;
            }
        }
        super.broadcastChanges();
    }

    /**
     * Returns true only when every kind's snapshot limit equals its current Curios capacity.
     */
    private boolean capacitySnapshotMatches() {
        for (PhantomEquipmentKind kind : PhantomEquipmentKind.all()) {
            if (maxSlots(kind) != PhantomEquipmentCuriosHelper.slotCapacity(owner, kind)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }

        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack source = slot.getItem();
        ItemStack original = source.copy();
        // The equipment slot is read from the copy taken before any move, because source shrinks
        // as items move.
        EquipmentSlot equipmentSlot = player.getEquipmentSlotForItem(original);
        boolean phantomStorageChanged = false;

        if (index < PHANTOM_VISIBLE_SLOT_COUNT) {
            // Reverse order fills the hotbar end first. Any move out of a phantom slot changes
            // storage, so onPhantomSlotChanged runs after the move.
            if (!moveItemStackTo(source, PLAYER_INVENTORY_SLOT_START, HOTBAR_SLOT_END, true)) {
                return ItemStack.EMPTY;
            }
            phantomStorageChanged = true;
        } else if (index == VANILLA_RESULT_SLOT) {
            if (!moveItemStackTo(source, PLAYER_INVENTORY_SLOT_START, HOTBAR_SLOT_END, true)) {
                return ItemStack.EMPTY;
            }
            // Passes the full original count so the crafting slot can account for the items
            // crafted by the move.
            slot.onQuickCraft(source, original);
        } else if (index >= CRAFTING_SLOT_START && index < PLAYER_INVENTORY_SLOT_START) {
            if (!moveItemStackTo(source, PLAYER_INVENTORY_SLOT_START, HOTBAR_SLOT_END, false)) {
                return ItemStack.EMPTY;
            }
        } else if (index == OFFHAND_SLOT) {
            if (!moveItemStackTo(source, PLAYER_INVENTORY_SLOT_START, HOTBAR_SLOT_END, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            // BLOCKED aborts the whole move rather than falling back to armor or inventory slots.
            // NOT_APPLICABLE falls through to the vanilla routing below.
            PhantomInsertResult phantomInsert = insertIntoPhantomStorage(player, source);
            if (phantomInsert == PhantomInsertResult.INSERTED) {
                phantomStorageChanged = true;
            } else if (phantomInsert == PhantomInsertResult.BLOCKED) {
                return ItemStack.EMPTY;
            } else if (equipmentSlot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR
                    && !slots.get(armorSlotIndex(equipmentSlot)).hasItem()) {
                int armorSlot = armorSlotIndex(equipmentSlot);
                if (!moveItemStackTo(source, armorSlot, armorSlot + 1, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (equipmentSlot == EquipmentSlot.OFFHAND && !slots.get(OFFHAND_SLOT).hasItem()) {
                if (!moveItemStackTo(source, OFFHAND_SLOT, OFFHAND_SLOT + 1, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (index >= PLAYER_INVENTORY_SLOT_START && index < HOTBAR_SLOT_START) {
                if (!moveItemStackTo(source, HOTBAR_SLOT_START, OFFHAND_SLOT, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (index >= HOTBAR_SLOT_START && index < OFFHAND_SLOT) {
                if (!moveItemStackTo(source, PLAYER_INVENTORY_SLOT_START, HOTBAR_SLOT_START, false)) {
                    return ItemStack.EMPTY;
                }
            } else {
                return ItemStack.EMPTY;
            }
        }

        // setByPlayer with the original stack lets the armor and offhand slots fire onEquipItem
        // for the removal.
        if (source.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY, original);
        } else {
            slot.setChanged();
        }
        if (phantomStorageChanged) {
            onPhantomSlotChanged();
        }

        // An unchanged count means nothing moved; returning EMPTY stops further processing.
        if (source.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }

        slot.onTake(player, source);
        // Any part of the crafted result that did not fit in the inventory is dropped at the
        // player instead of staying in the result slot.
        if (index == VANILLA_RESULT_SLOT) {
            player.drop(source, false);
        }

        return original;
    }

    /**
     * INSERTED means one item went into storage. BLOCKED means set-limited armor had matching
     * columns but no legal spot. NOT_APPLICABLE lets the caller try the vanilla routes.
     */
    private enum PhantomInsertResult {
        INSERTED,
        BLOCKED,
        NOT_APPLICABLE
    }

    /**
     * Only one item is split off per call, however large the stack. Set-limited armor in an active
     * armor kind goes through column placement first. Otherwise every active kind is scanned in
     * all() order for the first configured, empty slot that the validator accepts.
     */
    private PhantomInsertResult insertIntoPhantomStorage(Player player, ItemStack stack) {
        if (stack.isEmpty()) {
            return PhantomInsertResult.NOT_APPLICABLE;
        }
        PhantomEquipmentValidator.EvaluationContext placementContext =
                PhantomEquipmentValidator.evaluationContext(player, storage);
        PhantomEquipmentRules rules = placementContext.rules();
        PhantomEquipmentPart armorPart = PhantomEquipmentValidator.armorPartForStack(player, stack);
        // Column placement applies only when the stack resolves to an armor part, its namespace is
        // subject to the set limit, and armor is granted.
        boolean useArmorColumnPlacement = armorPart != null
                && rules.usesArmorSetLimit(PhantomEquipmentIdentityResolver.namespace(stack))
                && isKindActive(PhantomEquipmentKind.ARMOR);
        if (useArmorColumnPlacement) {
            PhantomInsertResult armorResult = insertIntoSameModArmorColumn(
                    stack,
                    armorPart,
                    placementContext
            );
            if (armorResult != PhantomInsertResult.NOT_APPLICABLE) {
                return armorResult;
            }
        }
        for (PhantomEquipmentKind kind : PhantomEquipmentKind.all()) {
            // Once column placement has been tried, armor is skipped here, so set-limited armor
            // never takes the first free armor slot when column placement declined it.
            if ((useArmorColumnPlacement && kind == PhantomEquipmentKind.ARMOR) || !isKindActive(kind)) {
                continue;
            }
            for (int absoluteSlot = kind.start(); absoluteSlot < kind.endExclusive(); absoluteSlot++) {
                if (!isAbsoluteSlotConfigured(kind, absoluteSlot)) {
                    continue;
                }
                if (!storage.getStackInSlot(absoluteSlot).isEmpty()) {
                    continue;
                }
                if (PhantomEquipmentValidator.mayPlace(
                        placementContext,
                        kind,
                        absoluteSlot,
                        true,
                        stack
                )) {
                    storage.setStackInSlot(absoluteSlot, stack.split(1));
                    playPhantomEquipmentInsertSound();
                    return PhantomInsertResult.INSERTED;
                }
            }
        }
        return PhantomInsertResult.NOT_APPLICABLE;
    }

    /**
     * 快速移动受套装限制的盔甲时，优先放入同 mod 成员最多的列，其次放入空列，最后放入任意可放置的列。
     * 每个候选槽位都经过 {@link PhantomEquipmentValidator#mayPlace} 校验。
     */
    private PhantomInsertResult insertIntoSameModArmorColumn(
            ItemStack stack,
            PhantomEquipmentPart candidatePart,
            PhantomEquipmentValidator.EvaluationContext placementContext
    ) {
        PhantomEquipmentKind kind = PhantomEquipmentKind.ARMOR;
        String namespace = PhantomEquipmentIdentityResolver.namespace(stack);
        // Global armor columns are counted as the configured limit divided by the four armor
        // parts.
        int configuredColumns = maxSlots(kind) / 4;
        int bestColumn = -1;
        int bestMemberCount = -1;
        boolean hasAnchor = false;

        // First pass: among columns already holding pieces of the same namespace, pick the one
        // with the most whose slot for this part is free, configured and allowed. The strict
        // comparison keeps the earliest column on a tie.
        for (int globalColumn = 0; globalColumn < configuredColumns; globalColumn++) {
            int memberCount = countNamespaceInArmorColumn(namespace, globalColumn);
            if (memberCount <= 0) {
                continue;
            }
            hasAnchor = true;
            int targetSlot = armorSlotForGlobalColumn(globalColumn, candidatePart);
            if (storage.getStackInSlot(targetSlot).isEmpty()
                    && isAbsoluteSlotConfigured(kind, targetSlot)
                    && PhantomEquipmentValidator.mayPlace(placementContext, kind, targetSlot, true, stack)
                    && memberCount > bestMemberCount) {
                bestColumn = globalColumn;
                bestMemberCount = memberCount;
            }
        }

        if (bestColumn >= 0) {
            insertSinglePhantomStack(stack, armorSlotForGlobalColumn(bestColumn, candidatePart));
            return PhantomInsertResult.INSERTED;
        }

        // Second pass: the first column with no pieces at all, so a new set starts in a fresh
        // column.
        for (int globalColumn = 0; globalColumn < configuredColumns; globalColumn++) {
            if (isArmorColumnEmpty(globalColumn)) {
                int targetSlot = armorSlotForGlobalColumn(globalColumn, candidatePart);
                if (isAbsoluteSlotConfigured(kind, targetSlot)
                        && PhantomEquipmentValidator.mayPlace(placementContext, kind, targetSlot, true, stack)) {
                    insertSinglePhantomStack(stack, targetSlot);
                    return PhantomInsertResult.INSERTED;
                }
            }
        }

        // Third pass: any column whose slot for this part is free and allowed, even when it holds
        // pieces from other namespaces.
        for (int globalColumn = 0; globalColumn < configuredColumns; globalColumn++) {
            int targetSlot = armorSlotForGlobalColumn(globalColumn, candidatePart);
            if (storage.getStackInSlot(targetSlot).isEmpty()
                    && isAbsoluteSlotConfigured(kind, targetSlot)
                    && PhantomEquipmentValidator.mayPlace(placementContext, kind, targetSlot, true, stack)) {
                insertSinglePhantomStack(stack, targetSlot);
                return PhantomInsertResult.INSERTED;
            }
        }

        // 如果没有任何列含有同 mod 盔甲，快速移动可以回退到其他种类或普通盔甲槽位。
        // 一旦存在同 mod 的列却无可落点，则阻止这次快速移动。
        return hasAnchor ? PhantomInsertResult.BLOCKED : PhantomInsertResult.NOT_APPLICABLE;
    }

    /**
     * Counts how many of a global column's part slots hold stacks from the given namespace, from 0
     * up to one per armor part.
     */
    private int countNamespaceInArmorColumn(String namespace, int globalColumn) {
        int count = 0;
        for (PhantomEquipmentPart part : PhantomEquipmentPart.all()) {
            ItemStack stored = storage.getStackInSlot(armorSlotForGlobalColumn(globalColumn, part));
            if (!stored.isEmpty() && namespace.equals(PhantomEquipmentIdentityResolver.namespace(stored))) {
                count++;
            }
        }
        return count;
    }

    private boolean isArmorColumnEmpty(int globalColumn) {
        for (PhantomEquipmentPart part : PhantomEquipmentPart.all()) {
            if (!storage.getStackInSlot(armorSlotForGlobalColumn(globalColumn, part)).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A global column maps to page globalColumn / 6 and column globalColumn % 6, so global column
     * 8 is page 1, column 2.
     */
    private static int armorSlotForGlobalColumn(int globalColumn, PhantomEquipmentPart part) {
        int page = globalColumn / 6;
        int column = globalColumn % 6;
        return PhantomEquipmentConstants.armorIndex(page, part, column);
    }

    /**
     * Moves exactly one item out of the stack into the slot, so the caller's stack shrinks by one.
     */
    private void insertSinglePhantomStack(ItemStack stack, int absoluteSlot) {
        storage.setStackInSlot(absoluteSlot, stack.split(1));
        playPhantomEquipmentInsertSound();
    }

    @Override
    public void slotsChanged(Container container) {
        // Only crafting grid changes on the server recompute the result; the client waits for the
        // slot packet.
        if (container == craftSlots && owner instanceof ServerPlayer serverPlayer) {
            updateCraftingResult(serverPlayer);
        }
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Clears the result without returning it. On the server, grid items go back to the player,
        // so crafting inputs are not lost when the menu closes.
        resultSlots.clearContent();
        if (!player.level().isClientSide()) {
            clearContainer(player, craftSlots);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        if (!player.isAlive()) {
            return false;
        }
        refreshStateMasks();
        return (coreMask != 0 || storedMask != 0) && capacitySnapshotMatches();
    }

    private void updateCraftingResult(ServerPlayer player) {
        ItemStack result = ItemStack.EMPTY;
        Optional<RecipeHolder<CraftingRecipe>> recipe = Objects.requireNonNull(owner.level().getServer())
                .getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, craftSlots.asCraftInput(), owner.level());

        if (recipe.isPresent()) {
            RecipeHolder<CraftingRecipe> recipeHolder = recipe.get();
            // setRecipeUsed can refuse the recipe for this player, and disabled items are also
            // filtered out; either way the result stays empty.
            if (resultSlots.setRecipeUsed(owner.level(), player, recipeHolder)) {
                ItemStack assembled = recipeHolder.value().assemble(craftSlots.asCraftInput(), owner.level().registryAccess());
                if (assembled.isItemEnabled(owner.level().enabledFeatures())) {
                    result = assembled;
                }
            }
        }

        resultSlots.setItem(0, result);
        // Recording the remote slot before sending keeps the next broadcastChanges from sending
        // the same result again. The explicit packet makes the result show up immediately.
        setRemoteSlot(VANILLA_RESULT_SLOT, result);
        player.connection.send(new ClientboundContainerSetSlotPacket(containerId, incrementStateId(), VANILLA_RESULT_SLOT, result));
    }

    @Override
    public void fillCraftSlotsStackedContents(StackedContents itemHelper) {
        craftSlots.fillStackedContents(itemHelper);
    }

    @Override
    public void clearCraftingContent() {
        resultSlots.clearContent();
        craftSlots.clearContent();
    }

    @Override
    public boolean recipeMatches(RecipeHolder<CraftingRecipe> recipe) {
        return recipe.value().matches(craftSlots.asCraftInput(), owner.level());
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Keeps double-click collection from pulling items out of the crafting result.
        return slot.container != resultSlots && super.canTakeItemForPickAll(stack, slot);
    }

    @Override
    public int getResultSlotIndex() {
        return VANILLA_RESULT_SLOT;
    }

    @Override
    public int getGridWidth() {
        return craftSlots.getWidth();
    }

    @Override
    public int getGridHeight() {
        return craftSlots.getHeight();
    }

    @Override
    public int getSize() {
        // Four grid slots plus the result slot.
        return 5;
    }

    public CraftingContainer getCraftSlots() {
        return craftSlots;
    }

    @Override
    public RecipeBookType getRecipeBookType() {
        return RecipeBookType.CRAFTING;
    }

    @Override
    public boolean shouldMoveToInventory(int slotIndex) {
        // Every slot except the crafting result has its items returned to the inventory when the
        // recipe book clears the grid.
        return slotIndex != getResultSlotIndex();
    }

    /**
     * Maps an equipment slot to menu indices 53-56. Other slots fall back to the head slot, but
     * quickMoveStack calls this only for humanoid armor types.
     */
    private static int armorSlotIndex(EquipmentSlot equipmentSlot) {
        return switch (equipmentSlot) {
            case HEAD -> ARMOR_SLOT_START;
            case CHEST -> ARMOR_SLOT_START + 1;
            case LEGS -> ARMOR_SLOT_START + 2;
            case FEET -> ARMOR_SLOT_START + 3;
            default -> ARMOR_SLOT_START;
        };
    }

    /**
     * Offhand slot that reports equip changes to the player before storing, so equip effects
     * happen for offhand changes made through this menu.
     */
    private final class OffhandEquipmentSlot extends Slot {
        private OffhandEquipmentSlot(Inventory inventory, int slot, int x, int y) {
            super(inventory, slot, x, y);
        }

        @Override
        public void setByPlayer(ItemStack stack, ItemStack oldStack) {
            owner.onEquipItem(EquipmentSlot.OFFHAND, oldStack, stack);
            super.setByPlayer(stack, oldStack);
        }

        @Override
        public Pair<ResourceLocation, ResourceLocation> getNoItemIcon() {
            return Pair.of(InventoryMenu.BLOCK_ATLAS, InventoryMenu.EMPTY_ARMOR_SLOT_SHIELD);
        }
    }

    /**
     * Worn armor slot bound to one equipment slot. It holds at most one item and also accepts only
     * pieces that the phantom equipment rules allow as physical armor.
     */
    private final class ArmorEquipmentSlot extends Slot {
        private final EquipmentSlot equipmentSlot;
        private final ResourceLocation emptyIcon;

        private ArmorEquipmentSlot(
                Inventory inventory,
                int slot,
                int x,
                int y,
                EquipmentSlot equipmentSlot,
                ResourceLocation emptyIcon
        ) {
            super(inventory, slot, x, y);
            this.equipmentSlot = equipmentSlot;
            this.emptyIcon = emptyIcon;
        }

        @Override
        public void setByPlayer(ItemStack stack, ItemStack oldStack) {
            // onEquipItem runs before super stores the stack, so equip handling sees both the old
            // and new stack.
            owner.onEquipItem(equipmentSlot, oldStack, stack);
            super.setByPlayer(stack, oldStack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.canEquip(equipmentSlot, owner)
                    && PhantomEquipmentValidator.mayEquipPhysicalArmor(owner, equipmentSlot, stack);
        }

        @Override
        public boolean mayPickup(Player player) {
            ItemStack stack = getItem();
            // Pieces with the armor-change-prevention enchantment effect stay in place except for
            // creative players; empty slots fall through to the vanilla pickup rule.
            return (stack.isEmpty() || player.isCreative() || !EnchantmentHelper.has(
                    stack,
                    EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE
            )) && super.mayPickup(player);
        }

        @Override
        public Pair<ResourceLocation, ResourceLocation> getNoItemIcon() {
            return Pair.of(InventoryMenu.BLOCK_ATLAS, emptyIcon);
        }
    }
}
