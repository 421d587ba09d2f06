/*
 * Persists one world rule overlay in the overworld's data storage and resolves the rules a world
 * should use. get loads the record or creates it through FACTORY; load reads NBT, migrates older
 * data and marks it dirty, and save writes it back with the current data version. replaceRules
 * merges a requested document into the current baseline under the policy lock and, on a real
 * change, switches the overlay on and bumps worldRevision; clearWorldOverride switches it off.
 * effectiveRulesView returns the global rules, the world rules, or a lock-merged result cached
 * against the world, global and policy revisions, so every mutation has to bump worldRevision.
 */
package net.solvolin.phantomequipment.config;

import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * 世界级规则保存数据。
 *
 * <p>这里只保存“世界覆盖层”本身，数据挂在主世界的数据存储上。</p>
 */
public final class PhantomEquipmentRulesSavedData extends SavedData {
    /**
     * Key under which the overworld data storage keeps this record, so every dimension shares the
     * same one.
     */
    private static final String DATA_NAME = "phantom_equipment_rules";

    private static final String RULES_TAG = "Rules";
    private static final String WORLD_OVERRIDE_TAG = "HasWorldOverride";
    private static final String WORLD_REVISION_TAG = "WorldRevision";
    private static final String DATA_VERSION_TAG = "DataVersion";
    /**
     * Written by every save; load marks any record with a smaller stored value dirty so that it is
     * rewritten at this version.
     */
    private static final int CURRENT_DATA_VERSION = 10;

    /**
     * computeIfAbsent uses the no-argument constructor when no stored record exists and load
     * otherwise.
     */
    private static final Factory<PhantomEquipmentRulesSavedData> FACTORY =
            new Factory<>(PhantomEquipmentRulesSavedData::new, PhantomEquipmentRulesSavedData::load);

    /**
     * 当前世界保存的规则快照。
     *
     * <p>当 {@code hasWorldOverride=false} 时，这里保存的是从全局规则取来的投影；
     * 只有 {@code hasWorldOverride=true} 时，这些字段才真正代表当前世界自己的规则版本。</p>
     *
     * <p>注意：这里不使用 {@code final}，因为 {@link #replaceRules} 会替换它。</p>
     */
    private PhantomEquipmentRules rules;

    /**
     * 是否存在当前世界自己的规则版本。
     *
     * <p>{@code false} 时，有效规则完全跟随全局；{@code true} 时，有效规则以世界私有版本为基础。</p>
     */
    private boolean hasWorldOverride;
    /**
     * Raised by one on each accepted replaceRules and each clearWorldOverride, and never negative
     * because both constructors clamp it; it is the world part of the merge-cache key.
     */
    private long worldRevision;
    /**
     * Lock-merged effective rules, rebuilt only when one of the three revisions below differs from
     * the one recorded at build time.
     */
    private transient PhantomEquipmentRules cachedEffectiveRules;
    /**
     * Long.MIN_VALUE marks an empty cache, and the null check on cachedEffectiveRules forces a
     * rebuild in any case.
     */
    private transient long cachedEffectiveWorldRevision = Long.MIN_VALUE;
    private transient long cachedEffectiveGlobalRevision = Long.MIN_VALUE;
    private transient long cachedEffectivePolicyRevision = Long.MIN_VALUE;

    /**
     * 构造一个新的世界级规则存档对象。
     *
     * <p>这里不创建独立的世界版本，而是直接引用当前全局规则视图；
     * {@code hasWorldOverride} 保持为 {@code false}。</p>
     */
    public PhantomEquipmentRulesSavedData() {
        // A new record starts as a projection of the global view with the overlay off, and it is
        // marked dirty so that it is written on the next save.
        this.rules = PhantomEquipmentConfig.externalRulesView();
        this.hasWorldOverride = false;
        this.worldRevision = 0L;
        setDirty();
    }

    /**
     * 使用已经解析好的文档对象构造存档实例。
     */
    PhantomEquipmentRulesSavedData(PhantomEquipmentRules rules, boolean hasWorldOverride, long worldRevision) {
        // Stores a read-only snapshot and does not mark itself dirty; load decides that after
        // migration.
        this.rules = rules.readOnlySnapshot();
        this.hasWorldOverride = hasWorldOverride;
        this.worldRevision = Math.max(0L, worldRevision);
    }

    public static PhantomEquipmentRulesSavedData get(MinecraftServer server) {
        // Falls back to server.overworld() when the keyed lookup returns null, so the record
        // always lives on the overworld.
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld == null) {
            overworld = server.overworld();
        }
        return overworld.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    /**
     * 从 NBT 中读入世界级规则数据。
     *
     * <p>规则本体通过 {@link PhantomEquipmentRules#load(CompoundTag)} 解析；旧版本数据会在迁移后标记为待保存。</p>
     */
    public static PhantomEquipmentRulesSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        // Missing tags read as 0 or as an empty compound, so records without DataVersion count as
        // older than version 1.
        int dataVersion = tag.getInt(DATA_VERSION_TAG);
        CompoundTag serializedRules = tag.getCompound(RULES_TAG);
        // Read before parsing only to decide below whether the record needs rewriting.
        int rulesSchemaVersion = serializedRules.getInt("RulesSchemaVersion");
        PhantomEquipmentRules rules = PhantomEquipmentRules.load(serializedRules);
        boolean hasWorldOverride = tag.contains(WORLD_OVERRIDE_TAG)
                ? tag.getBoolean(WORLD_OVERRIDE_TAG)
                : false;
        // Without a stored revision, an existing override starts at 1 so that it differs from the
        // 0 of a world that follows global rules.
        long worldRevision = tag.contains(WORLD_REVISION_TAG)
                ? Math.max(0L, tag.getLong(WORLD_REVISION_TAG))
                : (hasWorldOverride ? 1L : 0L);
        boolean migrated = false;
        // The migration edits the parsed rules before the constructor takes its read-only
        // snapshot; an interval of 1 in data older than version 1 becomes 3.
        if (dataVersion < 1 && rules.phantomBowShotIntervalTicks() == 1) {
            rules.setPhantomBowShotIntervalTicks(3);
            migrated = true;
        }
        PhantomEquipmentRulesSavedData data = new PhantomEquipmentRulesSavedData(rules, hasWorldOverride, worldRevision);
        // For example, a record stored with DataVersion 9 is marked dirty, and its next save
        // writes 10, so the check does not fire again.
        if (migrated || dataVersion < CURRENT_DATA_VERSION || rulesSchemaVersion < 12) {
            data.setDirty();
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt(DATA_VERSION_TAG, CURRENT_DATA_VERSION);
        tag.putBoolean(WORLD_OVERRIDE_TAG, hasWorldOverride);
        tag.putLong(WORLD_REVISION_TAG, worldRevision);
        tag.put(RULES_TAG, rules.save());
        return tag;
    }

    /**
     * 返回当前世界文档的可变副本。
     *
     * <p>当 {@code hasWorldOverride=false} 时，返回的是全局规则的投影，不代表世界私有版本。</p>
     */
    public PhantomEquipmentRules rules() {
        // A copy, so edits by the caller never reach the stored snapshot; rulesView below hands
        // out the stored instance itself.
        return rules.copy();
    }

    public PhantomEquipmentRules rulesView() {
        return rules;
    }

    public boolean hasWorldOverride() {
        return hasWorldOverride;
    }

    public long worldRevision() {
        return worldRevision;
    }

    /**
     * 返回当前世界有效规则的可变副本。
     *
     * <ul>
     *     <li>存在世界覆盖层：使用当前世界自己的 {@code rules}。</li>
     *     <li>不存在世界覆盖层：使用传入的全局规则，为空时使用默认规则。</li>
     * </ul>
     */
    public PhantomEquipmentRules effectiveRules(PhantomEquipmentRules globalRules) {
        return effectiveRulesView(globalRules).copy();
    }

    /**
     * Ignores locks and the cache; a null global yields a fresh default read-only document on each
     * call.
     */
    public PhantomEquipmentRules effectiveRulesView(PhantomEquipmentRules globalRules) {
        if (this.hasWorldOverride) {
            return this.rules;
        }
        return globalRules == null ? new PhantomEquipmentRules().readOnlySnapshot() : globalRules;
    }

    /**
     * The cache is keyed only on revision numbers and never compares the passed globalRules
     * object, so callers must pass a new globalRevision or policyRevision whenever that content
     * changes.
     */
    public PhantomEquipmentRules effectiveRulesView(
            PhantomEquipmentRules globalRules,
            long globalRevision,
            PhantomEquipmentConfigLockState lockState,
            long policyRevision) {
        PhantomEquipmentRules resolvedGlobal = globalRules == null
                ? new PhantomEquipmentRules().readOnlySnapshot()
                : globalRules;
        PhantomEquipmentConfigLockState resolvedLock = lockState == null
                ? PhantomEquipmentConfigLockState.unlocked()
                : lockState;
        if (!this.hasWorldOverride) {
            return resolvedGlobal;
        }
        // With no lock active, the world document is used as it stands and nothing is merged or
        // cached.
        if (!resolvedLock.hasAnyLock()) {
            return this.rules;
        }
        // 合并结果按世界、全局与策略三个版本号缓存
        if (this.cachedEffectiveRules == null
                || this.cachedEffectiveWorldRevision != this.worldRevision
                || this.cachedEffectiveGlobalRevision != globalRevision
                || this.cachedEffectivePolicyRevision != policyRevision) {
            this.cachedEffectiveRules = PhantomEquipmentRuleSections.mergeEffective(resolvedGlobal, this.rules, resolvedLock)
                    .readOnlySnapshot();
            this.cachedEffectiveWorldRevision = this.worldRevision;
            this.cachedEffectiveGlobalRevision = globalRevision;
            this.cachedEffectivePolicyRevision = policyRevision;
        }
        return this.cachedEffectiveRules;
    }

    /**
     * 用给定文档覆写世界级数据，并激活世界级覆盖层。
     *
     * <ul>
     *     <li>完全锁定时不做任何修改；</li>
     *     <li>请求的文档会按锁定状态与当前基线合并，结果与基线相同时不做任何修改；</li>
     *     <li>否则记为 {@code hasWorldOverride=true} 并递增世界版本号。</li>
     * </ul>
     */
    public void replaceRules(PhantomEquipmentRules rules) {
        // Uses the live global view and the current policy state as inputs for the merge.
        replaceRules(rules, PhantomEquipmentConfig.externalRulesView(), PhantomEquipmentPolicy.state());
    }

    void replaceRules(
            PhantomEquipmentRules requestedRules,
            PhantomEquipmentRules globalRules,
            PhantomEquipmentConfigLockState lockState
    ) {
        PhantomEquipmentRules resolvedGlobal = globalRules == null
                ? new PhantomEquipmentRules().readOnlySnapshot()
                : globalRules;
        PhantomEquipmentConfigLockState resolvedLock = lockState == null
                ? PhantomEquipmentConfigLockState.unlocked()
                : lockState;
        // A fully locked policy accepts nothing, so the overlay and revision stay unchanged.
        if (resolvedLock.isFullyLocked()) {
            return;
        }
        // Without an overlay, the request is merged against the global rules, so the world
        // diverges only in what the lock lets through.
        PhantomEquipmentRules baseline = this.hasWorldOverride ? this.rules : resolvedGlobal;
        PhantomEquipmentRules accepted = PhantomEquipmentRuleSections.mergeAccepted(baseline, requestedRules, resolvedLock);
        // Equal fingerprints leave the record alone: a request identical to the global rules on a
        // world without an overlay keeps it following global, and the revision does not move.
        if (baseline.fingerprint().equals(accepted.fingerprint())) {
            return;
        }
        this.rules = accepted.readOnlySnapshot();
        this.hasWorldOverride = true;
        // The new revision changes the cache key in effectiveRulesView, and setDirty below makes
        // the change persist.
        this.worldRevision++;
        invalidateEffectiveCache();
        setDirty();
    }

    /**
     * 清除世界级覆盖层，把当前世界重新切回使用全局配置文档。
     *
     * <p>若当前策略存在任何锁定，则拒绝清除。</p>
     */
    public void clearWorldOverride() {
        // Any active lock refuses the clear; the stored rules stay in the record but are ignored
        // while the overlay is off.
        if (!this.hasWorldOverride || PhantomEquipmentPolicy.state().hasAnyLock()) {
            return;
        }
        this.hasWorldOverride = false;
        // The revision still rises, so consumers keyed on worldRevision notice the switch back to
        // global rules.
        this.worldRevision++;
        invalidateEffectiveCache();
        setDirty();
    }

    /**
     * Also drops the reference to the merged document, not only the keys that a revision bump
     * would already make stale.
     */
    private void invalidateEffectiveCache() {
        this.cachedEffectiveRules = null;
        this.cachedEffectiveWorldRevision = Long.MIN_VALUE;
        this.cachedEffectiveGlobalRevision = Long.MIN_VALUE;
        this.cachedEffectivePolicyRevision = Long.MIN_VALUE;
    }
}
