/*
 * Keeps the client-side sword visuals that arrive in packets and draws them in the world. `add`
 * registers an effect, skipping duplicate sequence ids and evicting the oldest effects to stay
 * within the cap. `tick` expires effects by game time, and `cancel` drops the effects that the
 * delivery policy selects. `render` runs once per frame at the AFTER_ENTITIES stage: for each
 * active sword it emits untextured trail triangles to the dragon-rays buffer, then draws the item
 * model through a wrapper that pales its color and fades it. The EFFECTS list, the SEQUENCES set
 * and effectLevel are shared by all of these; a change of client level clears both collections.
 * Each effect caches its sampled trail colors and resolved models, and thread-local helpers avoid
 * per-frame allocation.
 */
package net.solvolin.phantomequipment.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.client.weapon.PhantomWeaponOrientation;
import net.solvolin.phantomequipment.client.weapon.PhantomWeaponRenderProfile;
import net.solvolin.phantomequipment.client.weapon.PhantomWeaponRenderProfileManager;
import net.solvolin.phantomequipment.combat.PhantomSwordPath;
import net.solvolin.phantomequipment.combat.PhantomVisualDeliveryPolicy;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.network.packet.PacketCancelPhantomSwordVisual;
import net.solvolin.phantomequipment.network.packet.PacketPhantomWeaponVisual;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryStack;

/**
 * Client-only owner of phantom weapon display items and effect lifetime.
 */
public final class PhantomWeaponVisualManager {
    /**
     * Effects in arrival order, oldest first: add appends and evicts from the front, and render
     * walks from the back so the newest effects get the per-frame sword budget first. Every
     * removal path also removes the effect's sequence id from SEQUENCES, so the two collections
     * describe the same effects.
     */
    private static final List<Effect> EFFECTS = new ArrayList<>();
    /**
     * Sequence ids of the effects currently held, used by add to ignore a packet whose sequence id
     * is already present.
     */
    private static final Set<Long> SEQUENCES = new HashSet<>();
    /**
     * Trail color used when model sampling throws or finds no sufficiently opaque pixel; it goes
     * through the same saturate-and-lighten step as a sampled color.
     */
    private static final TrailColor FALLBACK_TRAIL_COLOR = TrailColor.fromSample(132, 220, 255);
    /**
     * Hard cap on held effects; add removes oldest entries until the list is below this before
     * appending, so the list never exceeds 256.
     */
    private static final int MAX_ACTIVE_EFFECTS = 256;
    /**
     * Counts swords actually drawn in one frame across all effects. Swords skipped for range,
     * disabled flag or an empty stack do not count against it.
     */
    private static final int MAX_RENDERED_SWORDS_PER_FRAME = 96;
    /**
     * Per-frame budgets for costly trail modes. A CHROMATIC sword past its 24 becomes GORGEOUS and
     * then also draws on the 48 GORGEOUS slots; a GORGEOUS sword past 48 falls back to NORMAL.
     */
    private static final int MAX_GORGEOUS_TRAILS_PER_FRAME = 48;
    /**
     * AURORA swords beyond this count, or beyond AURORA_FULL_DETAIL_DISTANCE_SQR from the camera,
     * use the lite aurora profile instead of being downgraded to another mode.
     */
    private static final int MAX_AURORA_FULL_TRAILS_PER_FRAME = 24;
    /**
     * Squared distance compared against the target's squared distance to the camera, 1600 for 40
     * blocks, so no square root is needed per sword.
     */
    private static final double AURORA_FULL_DETAIL_DISTANCE_SQR = 40.0 * 40.0;
    /**
     * emitAuroraTrail detects full detail only by `segments > AURORA_LITE_SEGMENTS`, so the full
     * count must stay above the lite count for flares and extra ribbons to appear.
     */
    private static final int AURORA_FULL_SEGMENTS = 36;
    private static final int AURORA_LITE_SEGMENTS = 14;
    private static final int AURORA_FLARE_COUNT = 8;
    private static final int MAX_CHROMATIC_TRAILS_PER_FRAME = 24;
    private static final int GORGEOUS_MOTE_COUNT = 8;
    private static final int CHROMATIC_RIBBON_COUNT = 3;
    private static final int CHROMATIC_STAR_COUNT = 12;
    private static final int CHROMATIC_HALO_SEGMENTS = 12;
    /**
     * Capacity of the TrailPoseSamples arrays. The profiles routed through those samples (gorgeous
     * 24, normal 12, light 7) must not exceed it, or prepare throws.
     */
    private static final int MAX_STANDARD_TRAIL_SEGMENTS = 24;
    /**
     * Base factor in resolvedOuterModelScale; a 100 percent render scale with a profile multiplier
     * of 1 draws the model at half its unit size.
     */
    private static final float MODEL_UNIT_TO_WORLD_SCALE = 0.5F;
    private static final double TWO_PI = Math.PI * 2.0;
    private static final RgbColor AURORA_WHITE = new RgbColor(255, 255, 255);
    private static final RgbColor AURORA_ICE = new RgbColor(157, 255, 255);
    private static final RgbColor AURORA_CYAN = new RgbColor(53, 232, 255);
    private static final RgbColor AURORA_BLUE = new RgbColor(107, 134, 255);
    private static final RgbColor AURORA_VIOLET = new RgbColor(203, 92, 255);
    private static final RgbColor AURORA_ROSE = new RgbColor(255, 114, 215);
    private static final RgbColor AURORA_GOLD = new RgbColor(255, 226, 132);
    /**
     * Per-thread wrapper around the frame's main buffer source that records which render types
     * this pass used, so only those batches are ended.
     */
    private static final ThreadLocal<OwnedRenderTypeBufferSource> OWNED_BUFFERS =
            ThreadLocal.withInitial(OwnedRenderTypeBufferSource::new);
    /**
     * Per-thread wrapper that pales and fades item model vertices; begin and end bracket each
     * model draw.
     */
    private static final ThreadLocal<GhostBufferSource> GHOST_BUFFERS = ThreadLocal.withInitial(GhostBufferSource::new);
    /**
     * Per-thread scratch arrays of trail poses, reused by every sword in the standard trail path.
     */
    private static final ThreadLocal<TrailPoseSamples> TRAIL_POSE_SAMPLES =
            ThreadLocal.withInitial(TrailPoseSamples::new);
    /**
     * Level the held effects belong to, compared by identity with the current client level; a
     * mismatch makes add and tick discard everything.
     */
    private static ClientLevel effectLevel;

    private PhantomWeaponVisualManager() {
    }

    /**
     * Accepts a visual only when a level is loaded, the kind is the sword kind, there is at least
     * one item and at least one render-enabled entry. A new level clears old effects first, a
     * repeated sequence id is ignored, and the start tick comes from the packet rather than the
     * local clock.
     */
    public static void add(PacketPhantomWeaponVisual packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null
                || packet.kindId() != PhantomEquipmentKind.SWORD.id()
                || packet.visualItems().isEmpty()
                || !packet.renderEnabled().contains(true)) {
            return;
        }
        // Effects from a previous level are dropped before the new one is recorded, so positions
        // and entity ids are never resolved against the wrong level.
        if (effectLevel != minecraft.level) {
            clearEffects();
            effectLevel = minecraft.level;
        }
        // Set.add returns false for an id already present, which is how duplicate deliveries of
        // the same sequence are ignored.
        if (!SEQUENCES.add(packet.sequenceId())) {
            return;
        }
        // Eviction keeps SEQUENCES in step: a removed effect's id is forgotten, so a later packet
        // with that id would be accepted again.
        while (EFFECTS.size() >= MAX_ACTIVE_EFFECTS) {
            Effect removed = EFFECTS.removeFirst();
            SEQUENCES.remove(removed.packet.sequenceId());
        }
        // Timing is measured from the packet's start game time, so render's local time already
        // includes any delay between that start and the packet's arrival.
        EFFECTS.add(new Effect(packet, packet.startGameTime()));
    }

    /**
     * Runs once per client tick. With no level it drops everything; on a level change it clears
     * and returns without expiring. Otherwise it removes expired effects while keeping the
     * survivors in their original order.
     */
    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            clearEffects();
            effectLevel = null;
            return;
        }
        if (effectLevel != minecraft.level) {
            clearEffects();
            effectLevel = minecraft.level;
            return;
        }
        long now = minecraft.level.getGameTime();
        int retained = 0;
        // In-place compaction: survivors are shifted down to index `retained`, and the tail is
        // trimmed afterwards, which avoids repeated mid-list removals.
        for (int index = 0, size = EFFECTS.size(); index < size; index++) {
            Effect effect = EFFECTS.get(index);
            // Expiry is strict. For example, with a last delay of 10 the lifetime is ceil(10 +
            // 14.2857 + 2) = 27, so an effect started at tick 100 survives through tick 127 and is
            // dropped at tick 128.
            if (now - effect.startTick > effect.lifetimeTicks()) {
                SEQUENCES.remove(effect.packet.sequenceId());
            } else {
                if (retained != index) {
                    EFFECTS.set(retained, effect);
                }
                retained++;
            }
        }
        // Trims the stale entries left past the compacted survivors.
        while (EFFECTS.size() > retained) {
            EFFECTS.removeLast();
        }
    }

    /**
     * Removes every held effect for which the delivery policy reports that this cancel packet
     * covers the effect's attacker and sequence id. A null packet or an empty list is a no-op.
     * Removed effects also lose their sequence ids and cached colors and models.
     */
    public static void cancel(PacketCancelPhantomSwordVisual packet) {
        if (packet == null || EFFECTS.isEmpty()) {
            return;
        }
        // Same order-preserving in-place compaction as tick, so the oldest-first invariant used by
        // add's eviction still holds.
        int retained = 0;
        for (int index = 0, size = EFFECTS.size(); index < size; index++) {
            Effect effect = EFFECTS.get(index);
            PacketPhantomWeaponVisual visual = effect.packet;
            if (PhantomVisualDeliveryPolicy.shouldCancelSwordVisual(
                    visual.attackerId(),
                    visual.sequenceId(),
                    packet.attackerEntityId(),
                    packet.throughSequenceId()
            )) {
                SEQUENCES.remove(visual.sequenceId());
                effect.clearRenderCaches();
            } else {
                if (retained != index) {
                    EFFECTS.set(retained, effect);
                }
                retained++;
            }
        }
        while (EFFECTS.size() > retained) {
            EFFECTS.removeLast();
        }
    }

    /**
     * Clears both collections together so SEQUENCES never names an effect that is gone.
     */
    private static void clearEffects() {
        EFFECTS.clear();
        SEQUENCES.clear();
    }

    /**
     * Empties every held effect's color and model cache, so the next render samples trail colors
     * and resolves models again.
     */
    public static void clearRenderCaches() {
        for (Effect effect : EFFECTS) {
            effect.clearRenderCaches();
        }
    }

    /**
     * Draws all active swords once per frame, only at the AFTER_ENTITIES stage and only while the
     * held effects belong to the current level and a player exists. All geometry goes through the
     * owned buffer wrapper, whose batches are flushed in the finally block even if a draw throws.
     */
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || EFFECTS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || effectLevel != minecraft.level || minecraft.player == null) {
            return;
        }
        // Partial tick used to interpolate entity positions and to make local time continuous
        // between ticks.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long gameTime = minecraft.level.getGameTime();
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        OwnedRenderTypeBufferSource ownedBuffers = OWNED_BUFFERS.get();
        // The wrapper must be begun before any getBuffer call, because getBuffer throws while no
        // delegate is set.
        ownedBuffers.begin(buffers);
        try {
            int chromaticTrails = 0;
            int fullAuroraTrails = 0;
            int gorgeousTrails = 0;

            int renderedSwords = 0;
            // Iterates newest first and stops once the per-frame sword budget is used up, so older
            // effects are the ones left undrawn.
            for (int effectIndex = EFFECTS.size() - 1;
                 effectIndex >= 0 && renderedSwords < MAX_RENDERED_SWORDS_PER_FRAME;
                 effectIndex--) {
                Effect effect = EFFECTS.get(effectIndex);
                PacketPhantomWeaponVisual packet = effect.packet;
                // Attacker or target may be missing on this client; the packet's recorded
                // positions are used for either one in that case.
                Entity attacker = minecraft.level.getEntity(packet.attackerId());
                Entity target = minecraft.level.getEntity(packet.targetId());
                Vec3 attackerPos = attacker == null
                        ? packet.attackerPosition()
                        : attacker.getPosition(partialTick);
                Vec3 targetPos = target == null
                        ? packet.targetPosition()
                        : PhantomSwordPath.targetAnchor(target.getPosition(partialTick), target.getBbHeight());
                // Swords whose target is more than 64 blocks from the camera (squared 4096) are
                // skipped entirely and don't use any budget.
                double targetDistanceSqr = targetPos.distanceToSqr(camera);
                if (targetDistanceSqr > 64.0 * 64.0) {
                    continue;
                }
                List<ItemStack> items = packet.visualItems();
                // Ticks elapsed since the effect's start, fractional through partialTick.
                double localTime = gameTime + partialTick - effect.startTick;
                // Flight time of one sword in ticks. progress goes from 0 to 1 over this span, and
                // Effect.lifetimeTicks uses the same value.
                double duration = 14.285714285714286;
                // The two binary searches find the swords whose start delay lies in [localTime -
                // duration, localTime]; they rely on dueDelayTicks being sorted ascending. For
                // delays [0, 3, 6, 20] at localTime 18: lowerBound(3.71) is 2 and upperBound(18)
                // is 3, so only the sword with delay 6 is active.
                int firstActive = lowerBound(packet.dueDelayTicks(), localTime - duration);
                int endActive = upperBound(packet.dueDelayTicks(), localTime);
                for (int sourceIndex = firstActive;
                     sourceIndex < endActive && renderedSwords < MAX_RENDERED_SWORDS_PER_FRAME;
                     sourceIndex++) {
                    double startTime = packet.dueDelayTicks().get(sourceIndex);
                    double progress = (localTime - startTime) / duration;
                    // Keeps progress within 0..1 and honors the per-source render flag;
                    // renderEnabled, visualItems and renderScalePercents are read with the same
                    // index.
                    if (progress < 0.0 || progress > 1.0 || !packet.renderEnabled().get(sourceIndex)) {
                        continue;
                    }
                    ItemStack stack = items.get(sourceIndex);
                    if (stack.isEmpty()) {
                        continue;
                    }
                    // Counted before drawing, so a sword that throws while rendering still used
                    // its slot.
                    renderedSwords++;
                    // Without an attacker, the anchor height 1.15 and a null look angle are passed
                    // to playerEndpoint.
                    double attackerHeight = attacker == null
                            ? 1.15
                            : PhantomSwordPath.attackerAnchorHeight(attacker.getBbHeight());
                    Vec3 playerEndpoint = PhantomSwordPath.playerEndpoint(
                            attackerPos,
                            attackerHeight,
                            targetPos,
                            attacker == null ? null : attacker.getLookAngle()
                    );
                    Vec3 targetEndpoint = PhantomSwordPath.targetEndpoint(playerEndpoint, targetPos);
                    PhantomEquipmentRules.SwordTrailMode trailMode = packet.swordTrailMode();
                    boolean reducedAurora = false;
                    // Downgrades run in this order, so a CHROMATIC sword that is over budget
                    // becomes GORGEOUS and is then checked against the GORGEOUS budget as well.
                    // Counters are post-incremented even past their limits, which keeps the
                    // comparison true for the rest of the frame.
                    if (trailMode == PhantomEquipmentRules.SwordTrailMode.CHROMATIC) {
                        trailMode = chromaticTrails++ < MAX_CHROMATIC_TRAILS_PER_FRAME
                                ? trailMode
                                : PhantomEquipmentRules.SwordTrailMode.GORGEOUS;
                    }
                    // Only full-detail aurora trails consume the aurora budget; reduced ones are
                    // unlimited and only change the profile.
                    if (trailMode == PhantomEquipmentRules.SwordTrailMode.AURORA) {
                        reducedAurora = targetDistanceSqr > AURORA_FULL_DETAIL_DISTANCE_SQR
                                || fullAuroraTrails >= MAX_AURORA_FULL_TRAILS_PER_FRAME;
                        if (!reducedAurora) {
                            fullAuroraTrails++;
                        }
                    }
                    if (trailMode == PhantomEquipmentRules.SwordTrailMode.GORGEOUS) {
                        trailMode = gorgeousTrails++ < MAX_GORGEOUS_TRAILS_PER_FRAME
                                ? trailMode
                                : PhantomEquipmentRules.SwordTrailMode.NORMAL;
                    }
                    // OFF needs no trail, so the pose is computed directly and no path is
                    // prepared; swordPath stays null, and renderSword reads it only when the mode
                    // is not OFF.
                    PhantomSwordPath.PreparedPath swordPath = null;
                    PhantomSwordPath.Pose swordPose;
                    if (trailMode == PhantomEquipmentRules.SwordTrailMode.OFF) {
                        swordPose = PhantomSwordPath.pose(
                                playerEndpoint,
                                targetEndpoint,
                                packet.sequenceId(),
                                sourceIndex,
                                progress
                        );
                    } else {
                        swordPath = PhantomSwordPath.prepare(
                                playerEndpoint,
                                targetEndpoint,
                                packet.sequenceId(),
                                sourceIndex
                        );
                        // Trail and blade sample the same prepared path, so the trail head at this
                        // progress lines up with the blade.
                        swordPose = swordPath.pose(progress);
                    }
                    renderSword(
                            minecraft,
                            poseStack,
                            ownedBuffers,
                            effect,
                            stack,
                            attacker,
                            swordPose,
                            camera,
                            packet.sequenceId() + sourceIndex,
                            swordPath,
                            packet.sequenceId(),
                            sourceIndex,
                            progress,
                            trailMode,
                            reducedAurora,
                            packet.renderScalePercents().get(sourceIndex)
                    );
                }
            }
        } finally {
            ownedBuffers.endOwnedBatches();
        }
    }

    /**
     * Returns the first index whose value is at least the threshold, or the list size if none is.
     * For [0, 3, 6] and 3.0 it returns 1; for 7.0 it returns 3.
     */
    private static int lowerBound(List<Integer> values, double threshold) {
        int low = 0;
        int high = values.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (values.get(middle) < threshold) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    /**
     * Returns the first index whose value is strictly greater than the threshold. For [0, 3, 6]
     * and 3.0 it returns 2, so a sword starting exactly now is included.
     */
    private static int upperBound(List<Integer> values, double threshold) {
        int low = 0;
        int high = values.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (values.get(middle) <= threshold) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    /**
     * Draws one sword: the trail first (unless OFF), then the item model. The model transform
     * translates to the camera-relative pose position, orients by the profile and the path axes,
     * scales, and finally shifts by the profile's anchor offset in scaled model units, so that
     * anchor point sits on the path position.
     */
    private static void renderSword(
            Minecraft minecraft,
            PoseStack poseStack,
            MultiBufferSource buffers,
            Effect effect,
            ItemStack stack,
            Entity attacker,
            PhantomSwordPath.Pose swordPose,
            Vec3 camera,
            long seed,
            PhantomSwordPath.PreparedPath swordPath,
            long sequence,
            int index,
            double progress,
            PhantomEquipmentRules.SwordTrailMode trailMode,
            boolean reducedAurora,
            int renderScalePercent
    ) {
        if (trailMode != PhantomEquipmentRules.SwordTrailMode.OFF) {
            TrailProfile profile = TrailProfile.forMode(trailMode, reducedAurora);
            // Colors and models are cached per effect and source index, so texture sampling and
            // model lookup happen once per sword, not once per frame.
            TrailColor color = effect.trailColor(minecraft, stack, attacker, seed, index);
            renderSwordTrail(poseStack, buffers, swordPath, sequence, index, progress, camera, profile, color);
        }
        WeaponRenderInfo renderInfo = effect.weaponRenderInfo(minecraft, stack, attacker, seed, index);
        BakedModel model = renderInfo.model();
        PhantomWeaponRenderProfile renderProfile = renderInfo.profile();
        poseStack.pushPose();
        try {
            Vec3 relative = swordPose.position().subtract(camera);
            poseStack.translate(relative.x, relative.y, relative.z);
            PhantomWeaponOrientation.apply(
                    poseStack,
                    renderProfile,
                    swordPose.outward(),
                    swordPose.planeNormal()
            );
            // Scale is applied before the anchor translation, so anchorOffset is expressed in
            // model units rather than world units.
            float renderScale = resolvedOuterModelScale(renderScalePercent, renderProfile);
            poseStack.scale(renderScale, renderScale, renderScale);
            Vec3 anchorOffset = renderProfile.anchorOffset();
            poseStack.translate(-anchorOffset.x, -anchorOffset.y, -anchorOffset.z);
            renderModel(
                    minecraft,
                    poseStack,
                    buffers,
                    stack,
                    model,
                    swordPose.position(),
                    renderProfile.displayContext(),
                    0.78F
            );
        } finally {
            // popPose in finally keeps the shared event pose stack balanced even if item rendering
            // throws.
            poseStack.popPose();
        }
    }

    /**
     * Model scale = 0.5 × clamped percent / 100 × profile multiplier, with the default profile
     * standing in for null. For example, a percent of 150 that the clamp leaves unchanged and a
     * multiplier of 1 gives 0.75.
     */
    static float resolvedOuterModelScale(int renderScalePercent, PhantomWeaponRenderProfile renderProfile) {
        PhantomWeaponRenderProfile safeProfile = renderProfile == null
                ? PhantomWeaponRenderProfile.DEFAULT
                : renderProfile;
        return MODEL_UNIT_TO_WORLD_SCALE
                * PacketPhantomWeaponVisual.clampRenderScalePercent(renderScalePercent)
                / 100.0F
                * safeProfile.scaleMultiplier();
    }

    /**
     * Chooses the trail style from the profile and emits it as untextured colored triangles.
     * Opacity follows sin(π·progress), which is zero at launch and arrival and peaks mid-flight.
     * The 0.35 power flattens that curve: at progress 0.05 the envelope 0.156 becomes an alpha
     * factor of about 0.52.
     */
    private static void renderSwordTrail(
            PoseStack poseStack,
            MultiBufferSource buffers,
            PhantomSwordPath.PreparedPath swordPath,
            long sequence,
            int index,
            double progress,
            Vec3 camera,
            TrailProfile profile,
            TrailColor color
    ) {
        double clampedProgress = Mth.clamp(progress, 0.0, 1.0);
        double speedEnvelope = Math.sin(Math.PI * clampedProgress);
        // At progress 0 or 1 the envelope is zero, so nothing is emitted for a sword that has not
        // moved or has already arrived.
        if (speedEnvelope <= 0.0001) {
            return;
        }
        float motionAlpha = (float) Math.pow(speedEnvelope, 0.35);
        // All trail emitters write position-and-color vertices three at a time into this one
        // buffer, so every shape is built from whole triangles.
        VertexConsumer consumer = buffers.getBuffer(RenderType.dragonRays());
        // Chromatic draws, in order, the veil, the helical ribbons, a whitened core, the stars and
        // the halo, then returns. It uses the path-sampling layer overload because its 30 segments
        // exceed the 24-slot sample arrays.
        if (profile.chromatic) {
            emitChromaticVeil(
                    consumer, poseStack.last(), swordPath, sequence, index,
                    clampedProgress, camera, profile, color, motionAlpha
            );
            emitChromaticRibbons(
                    consumer, poseStack.last(), swordPath, sequence, index,
                    clampedProgress, camera, profile, color, motionAlpha
            );
            emitTrailLayer(
                    consumer, poseStack.last(), swordPath, clampedProgress, camera, profile,
                    TrailColor.mix(color.highlightRed, 255, 0.72),
                    TrailColor.mix(color.highlightGreen, 255, 0.72),
                    TrailColor.mix(color.highlightBlue, 255, 0.72),
                    profile.halfWidth * profile.coreWidthScale,
                    profile.coreAlpha * motionAlpha,
                    0.012
            );
            emitChromaticStars(
                    consumer, poseStack.last(), swordPath, sequence, index,
                    clampedProgress, camera, profile, color, motionAlpha
            );
            emitChromaticHalo(
                    consumer, poseStack.last(), swordPath, sequence, index,
                    clampedProgress, camera, color, motionAlpha
            );
            return;
        }
        // Aurora has its own lance, flare and head geometry and skips the standard layers below.
        if (profile.aurora) {
            emitAuroraTrail(
                    consumer, poseStack.last(), swordPath, sequence, index,
                    clampedProgress, camera, profile, color, motionAlpha
            );
            return;
        }
        // Standard trails sample the path poses once and reuse them for two or three layers,
        // instead of calling pose() again for every layer.
        TrailPoseSamples trailSamples = TRAIL_POSE_SAMPLES.get();
        trailSamples.prepare(swordPath, clampedProgress, profile);

        // The gorgeous aura is 1.44 times wider and 0.44 as opaque as the base. Normal offsets of
        // -0.008, 0 and 0.006 along the plane normal keep the aura, base and core ribbons from
        // lying in exactly the same plane.
        if (profile.gorgeous) {
            int auraRed = TrailColor.mix(color.baseRed, 170, 0.46);
            int auraGreen = TrailColor.mix(color.baseGreen, 126, 0.46);
            int auraBlue = TrailColor.mix(color.baseBlue, 255, 0.46);
            emitTrailLayer(
                    consumer, poseStack.last(), trailSamples, camera, profile,
                    auraRed, auraGreen, auraBlue,
                    profile.halfWidth * 1.44,
                    profile.baseAlpha * 0.44F * motionAlpha,
                    -0.008
            );
        }
        emitTrailLayer(
                consumer, poseStack.last(), trailSamples, camera, profile,
                color.baseRed, color.baseGreen, color.baseBlue,
                profile.halfWidth,
                profile.baseAlpha * motionAlpha,
                0.0
        );
        emitTrailLayer(
                consumer, poseStack.last(), trailSamples, camera, profile,
                color.highlightRed, color.highlightGreen, color.highlightBlue,
                profile.halfWidth * profile.coreWidthScale,
                profile.coreAlpha * motionAlpha,
                0.006
        );
        if (profile.gorgeous) {
            // Motes come after the ribbons, so they are written last into the same buffer.
            emitGorgeousMotes(
                    consumer, poseStack.last(), swordPath, sequence, index,
                    clampedProgress, camera, profile, color, motionAlpha
            );
        }
    }

    /**
     * Renders the aurora trail as untextured geometry: a tapered lance,
     * flares when at full detail, and a bright head at the blade.
     */
    private static void emitAuroraTrail(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            PhantomSwordPath.PreparedPath swordPath,
            long sequence,
            int index,
            double progress,
            Vec3 camera,
            TrailProfile profile,
            TrailColor itemColor,
            float motionAlpha
    ) {
        // Full detail is inferred from the segment count: only the full aurora profile has more
        // than the lite count.
        boolean fullDetail = profile.segments > AURORA_LITE_SEGMENTS;
        emitAuroraLance(
                consumer, pose, swordPath, sequence, index,
                progress, camera, profile, itemColor, motionAlpha, fullDetail
        );
        if (fullDetail) {
            emitAuroraFlares(
                    consumer, pose, swordPath, sequence, index,
                    progress, camera, profile, itemColor, motionAlpha
            );
        }
        emitAuroraHead(
                consumer, pose, swordPath, sequence, index,
                progress, camera, itemColor, motionAlpha
        );
    }

    /**
     * Builds the aurora's main streak from segment pairs along the recent path. Each pair gets a
     * blade ribbon and a white core, and at full detail also a rippling outer aura and a thin
     * cross ribbon turned along the plane normal. Segment fractions come from
     * auroraSampleFraction, so segments bunch near the blade: with 36 segments the first covers
     * about 1% of the span instead of 2.8%.
     */
    private static void emitAuroraLance(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            PhantomSwordPath.PreparedPath swordPath,
            long sequence,
            int index,
            double progress,
            Vec3 camera,
            TrailProfile profile,
            TrailColor itemColor,
            float motionAlpha,
            boolean fullDetail
    ) {
        double seedPhase = chromaticSeedPhase(sequence, index);
        for (int segment = 0; segment < profile.segments; segment++) {
            double newerFraction = auroraSampleFraction(segment, profile.segments);
            double olderFraction = auroraSampleFraction(segment + 1, profile.segments);
            double newerProgress = progress - profile.progressSpan * newerFraction;
            double olderProgress = Math.max(0.0, progress - profile.progressSpan * olderFraction);
            // Stops once the newer sample would fall before launch, or once clamping the older
            // sample to 0 collapses the segment; later segments would lie even earlier.
            if (newerProgress <= 0.0 || newerProgress - olderProgress < 0.00001) {
                break;
            }

            PhantomSwordPath.Pose newer = swordPath.pose(newerProgress);
            PhantomSwordPath.Pose older = swordPath.pose(olderProgress);
            double newerTaper = auroraTaper(newerFraction);
            double olderTaper = auroraTaper(olderFraction);
            float newerSoftFade = trailFade(newerFraction);
            float olderSoftFade = trailFade(olderFraction);
            // The square root of the soft fade keeps the blade and core bright further down the
            // tail than the outer aura, which uses the soft fade unchanged.
            float newerLongFade = (float) Math.sqrt(newerSoftFade);
            float olderLongFade = (float) Math.sqrt(olderSoftFade);
            // The pulse multiplier varies between 0.80 and 1.00 along the trail and over time, and
            // is offset per sword by the seed phase.
            double newerPulse = 0.90 + 0.10 * Math.sin(
                    seedPhase + progress * 31.0 - newerFraction * 13.0
            );
            double olderPulse = 0.90 + 0.10 * Math.sin(
                    seedPhase + progress * 31.0 - olderFraction * 13.0
            );
            RgbColor newerColor = auroraColor(
                    itemColor,
                    newerFraction,
                    seedPhase + progress * 4.2 - newerFraction * 8.0
            );
            RgbColor olderColor = auroraColor(
                    itemColor,
                    olderFraction,
                    seedPhase + progress * 4.2 - olderFraction * 8.0
            );

            if (fullDetail) {
                double newerRipple = Math.sin(
                        seedPhase + progress * 19.0 - newerFraction * 15.0
                ) * 0.010 * newerTaper;
                double olderRipple = Math.sin(
                        seedPhase + progress * 19.0 - olderFraction * 15.0
                ) * 0.010 * olderTaper;
                // The aura centerline wobbles along the plane normal by up to 0.010 times the
                // taper, so the wobble shrinks to nothing at the tail.
                Vec3 newerAuraCenter = newer.position().add(newer.planeNormal().scale(newerRipple));
                Vec3 olderAuraCenter = older.position().add(older.planeNormal().scale(olderRipple));
                int newerAuraAlpha = Mth.clamp(Math.round(
                        255.0F * profile.baseAlpha * 0.23F * motionAlpha * newerSoftFade
                ), 0, 255);
                int olderAuraAlpha = Mth.clamp(Math.round(
                        255.0F * profile.baseAlpha * 0.23F * motionAlpha * olderSoftFade
                ), 0, 255);
                emitAuroraRibbon(
                        consumer, pose, camera,
                        newerAuraCenter, newer.outward(), profile.halfWidth * newerTaper,
                        olderAuraCenter, older.outward(), profile.halfWidth * olderTaper,
                        newerColor, olderColor, newerAuraAlpha, olderAuraAlpha
                );
            }

            // The blade ribbon is the gradient color pushed 18% toward white, at 0.45 of the
            // profile half-width.
            RgbColor newerBladeColor = newerColor.mix(255, 255, 255, 0.18);
            RgbColor olderBladeColor = olderColor.mix(255, 255, 255, 0.18);
            int newerBladeAlpha = Mth.clamp(Math.round(
                    255.0F * profile.baseAlpha * motionAlpha * newerLongFade * (float) newerPulse
            ), 0, 255);
            int olderBladeAlpha = Mth.clamp(Math.round(
                    255.0F * profile.baseAlpha * motionAlpha * olderLongFade * (float) olderPulse
            ), 0, 255);
            emitAuroraRibbon(
                    consumer, pose, camera,
                    newer.position(), newer.outward(), profile.halfWidth * 0.45 * newerTaper,
                    older.position(), older.outward(), profile.halfWidth * 0.45 * olderTaper,
                    newerBladeColor, olderBladeColor, newerBladeAlpha, olderBladeAlpha
            );

            // The core is 88% white and uses the profile's core width scale, giving a narrow
            // bright spine inside the blade ribbon.
            RgbColor newerCoreColor = newerColor.mix(255, 255, 255, 0.88);
            RgbColor olderCoreColor = olderColor.mix(255, 255, 255, 0.88);
            int newerCoreAlpha = Mth.clamp(Math.round(
                    255.0F * profile.coreAlpha * motionAlpha * newerLongFade * (float) newerPulse
            ), 0, 255);
            int olderCoreAlpha = Mth.clamp(Math.round(
                    255.0F * profile.coreAlpha * motionAlpha * olderLongFade * (float) olderPulse
            ), 0, 255);
            emitAuroraRibbon(
                    consumer, pose, camera,
                    newer.position(), newer.outward(), profile.halfWidth
                            * profile.coreWidthScale * newerTaper,
                    older.position(), older.outward(), profile.halfWidth
                            * profile.coreWidthScale * olderTaper,
                    newerCoreColor, olderCoreColor, newerCoreAlpha, olderCoreAlpha
            );

            // The cross ribbon uses the plane normal as its width axis, so it stands perpendicular
            // to the other ribbons and keeps the streak visible when they are seen edge-on.
            if (fullDetail) {
                RgbColor newerCrossColor = newerColor.mix(255, 255, 255, 0.58);
                RgbColor olderCrossColor = olderColor.mix(255, 255, 255, 0.58);
                int newerCrossAlpha = Mth.clamp(Math.round(
                        255.0F * 0.72F * motionAlpha * newerSoftFade
                ), 0, 255);
                int olderCrossAlpha = Mth.clamp(Math.round(
                        255.0F * 0.72F * motionAlpha * olderSoftFade
                ), 0, 255);
                emitAuroraRibbon(
                        consumer, pose, camera,
                        newer.position(), newer.planeNormal(), profile.halfWidth * 0.064 * newerTaper,
                        older.position(), older.planeNormal(), profile.halfWidth * 0.064 * olderTaper,
                        newerCrossColor, olderCrossColor, newerCrossAlpha, olderCrossAlpha
                );
            }
        }
    }

    /**
     * Scatters eight small crossed spears around the recent path at full detail. Sample fractions
     * run from (0 + 0.72) / 9.2 ≈ 0.078 to (7 + 0.72) / 9.2 ≈ 0.839 of the span. Each flare orbits
     * the path at a radius of 0.018 to 0.048 that shrinks with the taper. Even samples lean toward
     * gold and odd samples toward white.
     */
    private static void emitAuroraFlares(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            PhantomSwordPath.PreparedPath swordPath,
            long sequence,
            int index,
            double progress,
            Vec3 camera,
            TrailProfile profile,
            TrailColor itemColor,
            float motionAlpha
    ) {
        double seedPhase = chromaticSeedPhase(sequence, index);
        for (int sample = 0; sample < AURORA_FLARE_COUNT; sample++) {
            double fraction = (sample + 0.72) / (AURORA_FLARE_COUNT + 1.2);
            double flareProgress = progress - profile.progressSpan * fraction;
            // Flares are ordered head to tail, so the first one that falls before launch ends the
            // loop.
            if (flareProgress <= 0.0) {
                break;
            }
            PhantomSwordPath.Pose flarePose = swordPath.pose(flareProgress);
            Vec3 tangent = auroraPathTangent(swordPath, flareProgress, flarePose);
            long hash = gorgeousHash(sequence, index, sample + 401);
            // Sixteen hash bits scaled to 0..1 give each flare a stable length variation that
            // doesn't change from frame to frame.
            double sizeJitter = ((hash >>> 20) & 0xffffL) / 65535.0;
            double angle = seedPhase + progress * 16.0 + sample * 2.399963229728653;
            double taper = auroraTaper(fraction);
            double radius = 0.018 + 0.030 * taper;
            Vec3 center = flarePose.position()
                    .add(flarePose.outward().scale(Math.cos(angle) * radius))
                    .add(flarePose.planeNormal().scale(Math.sin(angle) * radius));
            // Flare length ranges from 0.055 to 0.115 at the head, reduced to 46% of that at the
            // tail.
            double length = (0.055 + sizeJitter * 0.060) * (0.46 + taper * 0.54);
            double pulse = 0.80 + 0.20 * Math.sin(progress * 35.0 + sample * 1.9 + seedPhase);
            int alpha = Mth.clamp(Math.round(
                    255.0F * 0.82F * motionAlpha * (float) Math.sqrt(trailFade(fraction)) * (float) pulse
            ), 0, 255);
            RgbColor color = auroraColor(itemColor, fraction, angle);
            color = (sample & 1) == 0
                    ? color.mix(AURORA_GOLD.red, AURORA_GOLD.green, AURORA_GOLD.blue, 0.46)
                    : color.mix(255, 255, 255, 0.42);
            emitAuroraSpear(
                    consumer, pose, camera, center, tangent, flarePose.outward(),
                    length, length * 0.68, length * 0.150, color, alpha
            );
            // The second spear of each flare lies across the plane normal, shorter and at 62%
            // alpha, making a cross shape.
            emitAuroraSpear(
                    consumer, pose, camera, center, tangent, flarePose.planeNormal(),
                    length * 0.82, length * 0.56, length * 0.085,
                    color.mix(255, 255, 255, 0.30), Math.round(alpha * 0.62F)
            );
        }
    }

    /**
     * Draws the bright head at the blade as four spears along the path tangent: two wide outer
     * ones, on the outward axis and on the plane normal, then two narrow inner ones closer to
     * white. All four scale with a 0.80 to 1.00 pulse and fade with the motion alpha.
     */
    private static void emitAuroraHead(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            PhantomSwordPath.PreparedPath swordPath,
            long sequence,
            int index,
            double progress,
            Vec3 camera,
            TrailColor itemColor,
            float motionAlpha
    ) {
        PhantomSwordPath.Pose bladePose = swordPath.pose(progress);
        Vec3 tangent = auroraPathTangent(swordPath, progress, bladePose);
        double seedPhase = chromaticSeedPhase(sequence, index);
        double pulse = 0.90 + 0.10 * Math.sin(seedPhase + progress * 34.0);
        RgbColor outerColor = auroraColor(itemColor, 0.08, seedPhase + progress * 5.0)
                .mix(255, 255, 255, 0.18);
        RgbColor innerColor = outerColor.mix(255, 255, 255, 0.92);

        int outerAlpha = Mth.clamp(Math.round(255.0F * 0.84F * motionAlpha), 0, 255);
        int innerAlpha = Mth.clamp(Math.round(255.0F * 0.98F * motionAlpha), 0, 255);
        emitAuroraSpear(
                consumer, pose, camera, bladePose.position(), tangent, bladePose.outward(),
                0.62 * pulse, 0.34 * pulse, 0.055 * pulse, outerColor, outerAlpha
        );
        emitAuroraSpear(
                consumer, pose, camera, bladePose.position(), tangent, bladePose.planeNormal(),
                0.58 * pulse, 0.31 * pulse, 0.034 * pulse,
                outerColor.mix(255, 255, 255, 0.26), Math.round(outerAlpha * 0.82F)
        );
        emitAuroraSpear(
                consumer, pose, camera, bladePose.position(), tangent, bladePose.outward(),
                0.50 * pulse, 0.27 * pulse, 0.017 * pulse, innerColor, innerAlpha
        );
        emitAuroraSpear(
                consumer, pose, camera, bladePose.position(), tangent, bladePose.planeNormal(),
                0.46 * pulse, 0.25 * pulse, 0.010 * pulse, AURORA_WHITE, Math.round(innerAlpha * 0.88F)
        );
    }

    /**
     * Emits one two-color ribbon segment between two centers. Each width axis is normalized, so
     * only the half-widths set the size. A near-zero axis at either end skips the segment rather
     * than normalizing a zero vector. Positions are made camera-relative, matching the camera
     * subtraction renderSword uses for the model.
     */
    private static void emitAuroraRibbon(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            Vec3 camera,
            Vec3 newerCenter,
            Vec3 newerAcross,
            double newerHalfWidth,
            Vec3 olderCenter,
            Vec3 olderAcross,
            double olderHalfWidth,
            RgbColor newerColor,
            RgbColor olderColor,
            int newerAlpha,
            int olderAlpha
    ) {
        if (newerAcross.lengthSqr() <= 0.00000001 || olderAcross.lengthSqr() <= 0.00000001) {
            return;
        }
        Vec3 newerWidth = newerAcross.normalize().scale(newerHalfWidth);
        Vec3 olderWidth = olderAcross.normalize().scale(olderHalfWidth);
        Vec3 newerLeft = newerCenter.subtract(newerWidth).subtract(camera);
        Vec3 newerRight = newerCenter.add(newerWidth).subtract(camera);
        Vec3 olderLeft = olderCenter.subtract(olderWidth).subtract(camera);
        Vec3 olderRight = olderCenter.add(olderWidth).subtract(camera);
        emitGradientDoubleSidedTrailQuad(
                consumer, pose,
                newerLeft, newerRight, olderRight, olderLeft,
                newerColor, olderColor, newerAlpha, olderAlpha
        );
    }

    /**
     * Emits a diamond aligned with longAxis: the tip is forwardLength ahead of center, the tail
     * backwardLength behind it, and both side points sit at a shoulder 8% of forwardLength behind
     * center. For example, lengths 0.62 and 0.34 with half-width 0.055 give a diamond 0.96 long
     * and 0.11 wide.
     */
    private static void emitAuroraSpear(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            Vec3 camera,
            Vec3 center,
            Vec3 longAxis,
            Vec3 widthAxis,
            double forwardLength,
            double backwardLength,
            double halfWidth,
            RgbColor color,
            int alpha
    ) {
        if (longAxis.lengthSqr() <= 0.00000001 || widthAxis.lengthSqr() <= 0.00000001) {
            return;
        }
        Vec3 forward = longAxis.normalize();
        Vec3 across = widthAxis.normalize();
        Vec3 tip = center.add(forward.scale(forwardLength)).subtract(camera);
        Vec3 shoulder = center.subtract(forward.scale(forwardLength * 0.08));
        Vec3 right = shoulder.add(across.scale(halfWidth)).subtract(camera);
        Vec3 tail = center.subtract(forward.scale(backwardLength)).subtract(camera);
        Vec3 left = shoulder.subtract(across.scale(halfWidth)).subtract(camera);
        emitColoredDoubleSidedQuad(consumer, pose, tip, right, tail, left, color, alpha);
    }

    /**
     * Estimates the direction of travel as the difference of path positions at progress ±0.006,
     * clamped to 0..1. If that is degenerate it falls back to planeNormal × outward, and then to
     * outward, so callers always get a direction.
     */
    private static Vec3 auroraPathTangent(
            PhantomSwordPath.PreparedPath swordPath,
            double progress,
            PhantomSwordPath.Pose fallbackPose
    ) {
        double delta = 0.006;
        double beforeProgress = Math.max(0.0, progress - delta);
        double afterProgress = Math.min(1.0, progress + delta);
        Vec3 tangent = swordPath.pose(afterProgress).position()
                .subtract(swordPath.pose(beforeProgress).position());
        if (tangent.lengthSqr() <= 0.00000001) {
            tangent = fallbackPose.planeNormal().cross(fallbackPose.outward());
        }
        if (tangent.lengthSqr() <= 0.00000001) {
            return fallbackPose.outward();
        }
        return tangent.normalize();
    }

    /**
     * Maps a segment boundary to a trail fraction with a 1.28 power, which packs more segments
     * near the blade. With 36 segments, boundary 18 maps to 0.5^1.28 ≈ 0.41 instead of 0.5.
     */
    private static double auroraSampleFraction(int sample, int segments) {
        return Math.pow(Mth.clamp((double) sample / segments, 0.0, 1.0), 1.28);
    }

    /**
     * Width factor 1 at the head falling to 0 at the tail; fraction 0.5 gives 0.5^1.55 ≈ 0.34.
     */
    private static double auroraTaper(double fraction) {
        return Math.pow(Mth.clamp(1.0 - fraction, 0.0, 1.0), 1.55);
    }

    /**
     * Shifts the gradient position by up to ±0.032 with the shimmer phase, then blends 12% toward
     * the item's highlight color so the aurora keeps a trace of the weapon's tint.
     */
    private static RgbColor auroraColor(TrailColor itemColor, double fraction, double shimmerPhase) {
        double shimmer = Math.sin(shimmerPhase) * 0.032;
        RgbColor spectrum = auroraGradient(Mth.clamp(fraction + shimmer, 0.0, 1.0));
        return spectrum.mix(itemColor.highlightRed, itemColor.highlightGreen, itemColor.highlightBlue, 0.12);
    }

    /**
     * Five smoothstepped bands run white, ice, cyan, blue, violet and rose along the fraction. For
     * fraction 0.5, scaled is 2.5, so band 2 blends halfway from cyan to blue; fraction 1 stays in
     * band 4 with blend 1, which is rose.
     */
    private static RgbColor auroraGradient(double fraction) {
        double scaled = Mth.clamp(fraction, 0.0, 1.0) * 5.0;
        int band = Math.min(4, (int) Math.floor(scaled));
        double blend = scaled - band;
        blend = blend * blend * (3.0 - 2.0 * blend);
        RgbColor from = switch (band) {
            case 0 -> AURORA_WHITE;
            case 1 -> AURORA_ICE;
            case 2 -> AURORA_CYAN;
            case 3 -> AURORA_BLUE;
            default -> AURORA_VIOLET;
        };
        RgbColor to = switch (band) {
            case 0 -> AURORA_ICE;
            case 1 -> AURORA_CYAN;
            case 2 -> AURORA_BLUE;
            case 3 -> AURORA_VIOLET;
            default -> AURORA_ROSE;
        };
        return from.mix(to.red, to.green, to.blue, blend);
    }

    /**
     * Wraps into [0, 1) for negative inputs too; -0.25 becomes 0.75.
     */
    private static double fractional(double value) {
        return value - Math.floor(value);
    }

    /**
     * Broad, rippling veil behind the blade, tinted around the item's
     * measured hue.
     */
    private static void emitChromaticVeil(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            PhantomSwordPath.PreparedPath swordPath,
            long sequence,
            int index,
            double progress,
            Vec3 camera,
            TrailProfile profile,
            TrailColor itemColor,
            float motionAlpha
    ) {
        double seedPhase = chromaticSeedPhase(sequence, index);
        // The veil uses evenly spaced segment fractions, unlike the aurora's power curve. Its
        // width wobbles between 0.84 and 1.00 times the tapered half-width, and its centerline
        // ripples up to ±0.018 along the plane normal.
        for (int segment = 0; segment < profile.segments; segment++) {
            double newerFraction = (double) segment / profile.segments;
            double olderFraction = (segment + 1.0) / profile.segments;
            double newerProgress = progress - profile.progressSpan * newerFraction;
            double olderProgress = Math.max(0.0, progress - profile.progressSpan * olderFraction);
            if (newerProgress <= 0.0 || newerProgress - olderProgress < 0.00001) {
                break;
            }
            PhantomSwordPath.Pose newer = swordPath.pose(newerProgress);
            PhantomSwordPath.Pose older = swordPath.pose(olderProgress);
            double newerTailScale = profile.widthScale(newerFraction);
            double olderTailScale = profile.widthScale(olderFraction);
            double newerRipple = 0.018 * Math.sin(
                    seedPhase + progress * 18.0 - newerFraction * 11.0
            );
            double olderRipple = 0.018 * Math.sin(
                    seedPhase + progress * 18.0 - olderFraction * 11.0
            );
            double newerWidth = profile.halfWidth * newerTailScale * (
                    0.92 + 0.08 * Math.cos(seedPhase + newerFraction * TWO_PI * 2.0)
            );
            double olderWidth = profile.halfWidth * olderTailScale * (
                    0.92 + 0.08 * Math.cos(seedPhase + olderFraction * TWO_PI * 2.0)
            );
            Vec3 newerCenter = newer.position().add(newer.planeNormal().scale(newerRipple));
            Vec3 olderCenter = older.position().add(older.planeNormal().scale(olderRipple));
            Vec3 newerLeft = newerCenter.subtract(newer.outward().scale(newerWidth)).subtract(camera);
            Vec3 newerRight = newerCenter.add(newer.outward().scale(newerWidth)).subtract(camera);
            Vec3 olderLeft = olderCenter.subtract(older.outward().scale(olderWidth)).subtract(camera);
            Vec3 olderRight = olderCenter.add(older.outward().scale(olderWidth)).subtract(camera);

            // The hue phase advances with progress and falls along the trail, so colors appear to
            // flow toward the tail as the sword moves.
            RgbColor newerColor = chromaticItemColor(
                    itemColor,
                    seedPhase / TWO_PI + progress * 1.35 - newerFraction * 0.78,
                    seedPhase / TWO_PI,
                    false
            );
            RgbColor olderColor = chromaticItemColor(
                    itemColor,
                    seedPhase / TWO_PI + progress * 1.35 - olderFraction * 0.78,
                    seedPhase / TWO_PI,
                    false
            );
            int newerAlpha = Mth.clamp(Math.round(
                    255.0F * profile.baseAlpha * motionAlpha * trailFade(newerFraction)
            ), 0, 255);
            int olderAlpha = Mth.clamp(Math.round(
                    255.0F * profile.baseAlpha * motionAlpha * trailFade(olderFraction)
            ), 0, 255);
            emitGradientDoubleSidedTrailQuad(
                    consumer, pose,
                    newerLeft, newerRight, olderRight, olderLeft,
                    newerColor, olderColor, newerAlpha, olderAlpha
            );
        }
    }

    /**
     * Winds three thin ribbons around the path, a third of a turn apart. Each segment center
     * orbits at 0.12 to 0.28 of the half-width, depending on the tail width. The width axis
     * outward·cos − normal·sin is perpendicular to the orbit offset outward·sin + normal·cos, so
     * each strip lies along its orbit circle rather than pointing out from the path.
     */
    private static void emitChromaticRibbons(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            PhantomSwordPath.PreparedPath swordPath,
            long sequence,
            int index,
            double progress,
            Vec3 camera,
            TrailProfile profile,
            TrailColor itemColor,
            float motionAlpha
    ) {
        double seedPhase = chromaticSeedPhase(sequence, index);
        for (int ribbon = 0; ribbon < CHROMATIC_RIBBON_COUNT; ribbon++) {
            // A ribbon's phase advances 1.55 turns over the flight and 2.35 turns from head to
            // tail, which produces the helical twist.
            double ribbonPhase = seedPhase + ribbon * TWO_PI / CHROMATIC_RIBBON_COUNT;
            for (int segment = 0; segment < profile.segments; segment++) {
                double newerFraction = (double) segment / profile.segments;
                double olderFraction = (segment + 1.0) / profile.segments;
                double newerProgress = progress - profile.progressSpan * newerFraction;
                double olderProgress = Math.max(0.0, progress - profile.progressSpan * olderFraction);
                if (newerProgress <= 0.0 || newerProgress - olderProgress < 0.00001) {
                    break;
                }
                PhantomSwordPath.Pose newer = swordPath.pose(newerProgress);
                PhantomSwordPath.Pose older = swordPath.pose(olderProgress);
                double newerAngle = ribbonPhase + progress * TWO_PI * 1.55
                        - newerFraction * TWO_PI * 2.35;
                double olderAngle = ribbonPhase + progress * TWO_PI * 1.55
                        - olderFraction * TWO_PI * 2.35;
                double newerTailScale = profile.widthScale(newerFraction);
                double olderTailScale = profile.widthScale(olderFraction);
                double newerRadius = profile.halfWidth * (0.12 + newerTailScale * 0.16);
                double olderRadius = profile.halfWidth * (0.12 + olderTailScale * 0.16);
                Vec3 newerCenter = newer.position()
                        .add(newer.outward().scale(Math.sin(newerAngle) * newerRadius))
                        .add(newer.planeNormal().scale(Math.cos(newerAngle) * newerRadius));
                Vec3 olderCenter = older.position()
                        .add(older.outward().scale(Math.sin(olderAngle) * olderRadius))
                        .add(older.planeNormal().scale(Math.cos(olderAngle) * olderRadius));
                Vec3 newerAcross = newer.outward().scale(Math.cos(newerAngle))
                        .subtract(newer.planeNormal().scale(Math.sin(newerAngle))).normalize();
                Vec3 olderAcross = older.outward().scale(Math.cos(olderAngle))
                        .subtract(older.planeNormal().scale(Math.sin(olderAngle))).normalize();
                double newerWidth = profile.halfWidth * 0.075 * (0.5 + newerTailScale * 0.5);
                double olderWidth = profile.halfWidth * 0.075 * (0.5 + olderTailScale * 0.5);
                Vec3 newerLeft = newerCenter.subtract(newerAcross.scale(newerWidth)).subtract(camera);
                Vec3 newerRight = newerCenter.add(newerAcross.scale(newerWidth)).subtract(camera);
                Vec3 olderLeft = olderCenter.subtract(olderAcross.scale(olderWidth)).subtract(camera);
                Vec3 olderRight = olderCenter.add(olderAcross.scale(olderWidth)).subtract(camera);
                RgbColor newerColor = chromaticItemColor(
                        itemColor,
                        seedPhase / TWO_PI + progress * 1.70 - newerFraction * 1.08 + ribbon / 3.0,
                        seedPhase / TWO_PI,
                        true
                );
                RgbColor olderColor = chromaticItemColor(
                        itemColor,
                        seedPhase / TWO_PI + progress * 1.70 - olderFraction * 1.08 + ribbon / 3.0,
                        seedPhase / TWO_PI,
                        true
                );
                int newerAlpha = Mth.clamp(Math.round(255.0F * 0.78F * motionAlpha * trailFade(newerFraction)), 0, 255);
                int olderAlpha = Mth.clamp(Math.round(255.0F * 0.78F * motionAlpha * trailFade(olderFraction)), 0, 255);
                emitGradientDoubleSidedTrailQuad(
                        consumer, pose,
                        newerLeft, newerRight, olderRight, olderLeft,
                        newerColor, olderColor, newerAlpha, olderAlpha
                );
            }
        }
    }

    /**
     * Places up to twelve camera-facing four-point stars around the recent path, at fractions (s +
     * 0.55) / 13.5 of the span. Each star is an upright diamond 1.55 times as tall as it is wide,
     * plus a smaller diagonal diamond at 0.62 of the size, 28% whiter and at 72% alpha.
     */
    private static void emitChromaticStars(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            PhantomSwordPath.PreparedPath swordPath,
            long sequence,
            int index,
            double progress,
            Vec3 camera,
            TrailProfile profile,
            TrailColor itemColor,
            float motionAlpha
    ) {
        double seedPhase = chromaticSeedPhase(sequence, index);
        for (int sample = 0; sample < CHROMATIC_STAR_COUNT; sample++) {
            double fraction = (sample + 0.55) / (CHROMATIC_STAR_COUNT + 1.5);
            double starProgress = progress - profile.progressSpan * fraction;
            if (starProgress <= 0.0) {
                break;
            }
            PhantomSwordPath.Pose starPose = swordPath.pose(starProgress);
            long hash = gorgeousHash(sequence, index, sample + 31);
            // Separate hash bit ranges give independent, stable orbit and size variations for each
            // star.
            double jitter = ((hash >>> 24) & 0xffffL) / 65535.0;
            double sizeJitter = ((hash >>> 40) & 0xffL) / 255.0;
            double phase = seedPhase + progress * TWO_PI * 2.10 + sample * 2.399963229728653;
            double tailScale = profile.widthScale(fraction);
            double orbitRadius = (0.10 + jitter * 0.12) * (0.58 + tailScale * 0.42);
            Vec3 worldCenter = starPose.position()
                    .add(starPose.outward().scale(Math.cos(phase) * orbitRadius))
                    .add(starPose.planeNormal().scale(Math.sin(phase) * orbitRadius));
            Vec3 center = worldCenter.subtract(camera);
            Vec3 viewDirection = camera.subtract(worldCenter);
            if (viewDirection.lengthSqr() <= 0.00000001) {
                continue;
            }
            viewDirection = viewDirection.normalize();
            // The billboard basis is built from a world reference axis. It switches to X when the
            // view is nearly vertical, so the cross product doesn't vanish.
            Vec3 referenceAxis = Math.abs(viewDirection.y) > 0.9
                    ? new Vec3(1.0, 0.0, 0.0)
                    : new Vec3(0.0, 1.0, 0.0);
            Vec3 acrossAxis = referenceAxis.cross(viewDirection);
            if (acrossAxis.lengthSqr() <= 0.00000001) {
                continue;
            }
            acrossAxis = acrossAxis.normalize();
            Vec3 uprightAxis = viewDirection.cross(acrossAxis).normalize();
            double pulse = 0.78 + 0.22 * Math.sin(progress * 30.0 + sample * 1.7);
            double size = (0.038 + sizeJitter * 0.044) * (0.58 + tailScale * 0.42) * pulse;
            Vec3 across = acrossAxis.scale(size);
            Vec3 upright = uprightAxis.scale(size * 1.55);
            RgbColor color = chromaticItemColor(
                    itemColor,
                    seedPhase / TWO_PI + progress * 1.90 + sample / 12.0,
                    seedPhase / TWO_PI,
                    true
            );
            int alpha = Mth.clamp(Math.round(255.0F * 0.86F * motionAlpha * trailFade(fraction)), 0, 255);
            emitColoredDoubleSidedQuad(
                    consumer, pose,
                    center.add(upright), center.add(across), center.subtract(upright), center.subtract(across),
                    color, alpha
            );
            Vec3 diagonalAcross = acrossAxis.add(uprightAxis).normalize().scale(size * 0.62);
            Vec3 diagonalUpright = uprightAxis.subtract(acrossAxis).normalize().scale(size * 0.62);
            emitColoredDoubleSidedQuad(
                    consumer, pose,
                    center.add(diagonalUpright), center.add(diagonalAcross),
                    center.subtract(diagonalUpright), center.subtract(diagonalAcross),
                    color.mix(255, 255, 255, 0.28), Math.round(alpha * 0.72F)
            );
        }
    }

    /**
     * Draws a rotating ring of twelve gradient segments around the blade. The ring lies in the
     * plane of outward and planeNormal × outward, and its center is pushed 0.025 along the plane
     * normal. The outer radius pulses between 0.215 and 0.285, and the inner radius is 0.038
     * smaller but never below 0.12. It returns without drawing if the second axis is degenerate.
     */
    private static void emitChromaticHalo(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            PhantomSwordPath.PreparedPath swordPath,
            long sequence,
            int index,
            double progress,
            Vec3 camera,
            TrailColor itemColor,
            float motionAlpha
    ) {
        PhantomSwordPath.Pose bladePose = swordPath.pose(progress);
        Vec3 firstAxis = bladePose.outward().normalize();
        Vec3 secondAxis = bladePose.planeNormal().cross(firstAxis);
        if (secondAxis.lengthSqr() <= 0.00000001) {
            return;
        }
        secondAxis = secondAxis.normalize();
        Vec3 center = bladePose.position().add(bladePose.planeNormal().scale(0.025)).subtract(camera);
        double seedPhase = chromaticSeedPhase(sequence, index);
        // The ring turns 2.4 times over the flight, starting from the sword's seed phase, so
        // neighboring swords are out of step.
        double rotation = seedPhase + progress * TWO_PI * 2.4;
        double outerRadius = 0.250 + 0.035 * Math.sin(progress * 28.0 + seedPhase);
        double innerRadius = Math.max(0.12, outerRadius - 0.038);
        int alpha = Mth.clamp(Math.round(255.0F * 0.68F * motionAlpha), 0, 255);
        for (int segment = 0; segment < CHROMATIC_HALO_SEGMENTS; segment++) {
            double firstAngle = rotation + segment * TWO_PI / CHROMATIC_HALO_SEGMENTS;
            double secondAngle = rotation + (segment + 1.0) * TWO_PI / CHROMATIC_HALO_SEGMENTS;
            Vec3 firstDirection = firstAxis.scale(Math.cos(firstAngle))
                    .add(secondAxis.scale(Math.sin(firstAngle)));
            Vec3 secondDirection = firstAxis.scale(Math.cos(secondAngle))
                    .add(secondAxis.scale(Math.sin(secondAngle)));
            Vec3 firstOuter = center.add(firstDirection.scale(outerRadius));
            Vec3 firstInner = center.add(firstDirection.scale(innerRadius));
            Vec3 secondInner = center.add(secondDirection.scale(innerRadius));
            Vec3 secondOuter = center.add(secondDirection.scale(outerRadius));
            RgbColor firstColor = chromaticItemColor(
                    itemColor,
                    seedPhase / TWO_PI + progress * 1.60 + segment / 12.0,
                    seedPhase / TWO_PI,
                    true
            );
            RgbColor secondColor = chromaticItemColor(
                    itemColor,
                    seedPhase / TWO_PI + progress * 1.60 + (segment + 1.0) / 12.0,
                    seedPhase / TWO_PI,
                    true
            );
            emitGradientDoubleSidedTrailQuad(
                    consumer, pose,
                    firstOuter, firstInner, secondInner, secondOuter,
                    firstColor, secondColor, alpha, alpha
            );
        }
    }

    /**
     * Emits one flat ribbon layer by sampling the path directly for every segment. The chromatic
     * core uses it because its segment count is larger than the TrailPoseSamples capacity. Width
     * tapers by the profile's widthScale and alpha by trailFade, both at 1 at the head.
     */
    private static void emitTrailLayer(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            PhantomSwordPath.PreparedPath swordPath,
            double progress,
            Vec3 camera,
            TrailProfile profile,
            int red,
            int green,
            int blue,
            double halfWidth,
            float alpha,
            double normalOffset
    ) {
        for (int segment = 0; segment < profile.segments; segment++) {
            double newerFraction = (double) segment / profile.segments;
            double olderFraction = (segment + 1.0) / profile.segments;
            double newerProgress = progress - profile.progressSpan * newerFraction;
            double olderProgress = Math.max(0.0, progress - profile.progressSpan * olderFraction);
            if (newerProgress <= 0.0 || newerProgress - olderProgress < 0.00001) {
                break;
            }

            PhantomSwordPath.Pose newer = swordPath.pose(newerProgress);
            PhantomSwordPath.Pose older = swordPath.pose(olderProgress);
            Vec3 newerOffset = newer.planeNormal().scale(normalOffset);
            Vec3 olderOffset = older.planeNormal().scale(normalOffset);
            double newerWidth = halfWidth * profile.widthScale(newerFraction);
            double olderWidth = halfWidth * profile.widthScale(olderFraction);
            Vec3 newerLeft = newer.position().subtract(newer.outward().scale(newerWidth))
                    .add(newerOffset)
                    .subtract(camera);
            Vec3 newerRight = newer.position().add(newer.outward().scale(newerWidth))
                    .add(newerOffset)
                    .subtract(camera);
            Vec3 olderLeft = older.position().subtract(older.outward().scale(olderWidth))
                    .add(olderOffset)
                    .subtract(camera);
            Vec3 olderRight = older.position().add(older.outward().scale(olderWidth))
                    .add(olderOffset)
                    .subtract(camera);

            int newerAlpha = Mth.clamp(Math.round(255.0F * alpha * trailFade(newerFraction)), 0, 255);
            int olderAlpha = Mth.clamp(Math.round(255.0F * alpha * trailFade(olderFraction)), 0, 255);
            emitDoubleSidedTrailQuad(
                    consumer, pose,
                    newerLeft, newerRight, olderRight, olderLeft,
                    red, green, blue,
                    newerAlpha, olderAlpha
            );
        }
    }

    /**
     * Same ribbon as the path-sampling overload, but it reads poses prepared by TrailPoseSamples.
     * The samples must have been prepared with this same profile, because the fractions are
     * recomputed from the segment index and profile.segments.
     */
    private static void emitTrailLayer(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            TrailPoseSamples samples,
            Vec3 camera,
            TrailProfile profile,
            int red,
            int green,
            int blue,
            double halfWidth,
            float alpha,
            double normalOffset
    ) {
        for (int segment = 0; segment < samples.count; segment++) {
            double newerFraction = (double) segment / profile.segments;
            double olderFraction = (segment + 1.0) / profile.segments;
            PhantomSwordPath.Pose newer = samples.newer[segment];
            PhantomSwordPath.Pose older = samples.older[segment];
            Vec3 newerOffset = newer.planeNormal().scale(normalOffset);
            Vec3 olderOffset = older.planeNormal().scale(normalOffset);
            double newerWidth = halfWidth * profile.widthScale(newerFraction);
            double olderWidth = halfWidth * profile.widthScale(olderFraction);
            Vec3 newerLeft = newer.position().subtract(newer.outward().scale(newerWidth))
                    .add(newerOffset)
                    .subtract(camera);
            Vec3 newerRight = newer.position().add(newer.outward().scale(newerWidth))
                    .add(newerOffset)
                    .subtract(camera);
            Vec3 olderLeft = older.position().subtract(older.outward().scale(olderWidth))
                    .add(olderOffset)
                    .subtract(camera);
            Vec3 olderRight = older.position().add(older.outward().scale(olderWidth))
                    .add(olderOffset)
                    .subtract(camera);

            int newerAlpha = Mth.clamp(Math.round(255.0F * alpha * trailFade(newerFraction)), 0, 255);
            int olderAlpha = Mth.clamp(Math.round(255.0F * alpha * trailFade(olderFraction)), 0, 255);
            emitDoubleSidedTrailQuad(
                    consumer, pose,
                    newerLeft, newerRight, olderRight, olderLeft,
                    red, green, blue,
                    newerAlpha, olderAlpha
            );
        }
    }

    /**
     * Deterministic sparks placed along the sword's recent path, jittered by
     * a per-sample hash.
     */
    private static void emitGorgeousMotes(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            PhantomSwordPath.PreparedPath swordPath,
            long sequence,
            int index,
            double progress,
            Vec3 camera,
            TrailProfile profile,
            TrailColor color,
            float motionAlpha
    ) {
        for (int sample = 0; sample < GORGEOUS_MOTE_COUNT; sample++) {
            // Mote fractions run from 0.05 to 0.75 of the trail span, so no mote sits exactly on
            // the blade or at the tail's end.
            double fraction = (sample + 0.5) / (GORGEOUS_MOTE_COUNT + 2.0);
            double moteProgress = progress - profile.progressSpan * fraction;
            if (moteProgress <= 0.0) {
                break;
            }

            PhantomSwordPath.Pose motePose = swordPath.pose(moteProgress);
            long hash = gorgeousHash(sequence, index, sample);
            // Sixteen hash bits mapped to -1..1 spread motes to either side, up to 0.72 of the
            // tapered half-width.
            double lateralJitter = (((hash >>> 8) & 0xffffL) / 32767.5) - 1.0;
            double normalJitter = (((hash >>> 24) & 0xffffL) / 32767.5) - 1.0;
            double sizeJitter = ((hash >>> 40) & 0xffL) / 255.0;
            double tailScale = profile.widthScale(fraction);
            // The swirl adds up to ±0.035 along the normal over time; the sequence's low four bits
            // shift its phase between effects.
            double swirl = Math.sin(progress * 25.0 + sample * 1.9 + (sequence & 0xfL)) * 0.035;

            Vec3 worldCenter = motePose.position()
                    .add(motePose.outward().scale(lateralJitter * profile.halfWidth * 0.72 * tailScale))
                    .add(motePose.planeNormal().scale(normalJitter * 0.100 + swirl));
            Vec3 center = worldCenter.subtract(camera);
            double size = (0.030 + sizeJitter * 0.040) * (0.55 + tailScale * 0.45);

            // Face the mote toward the camera; keep the blade axes when the view direction is degenerate.
            Vec3 acrossAxis = motePose.outward();
            Vec3 uprightAxis = motePose.planeNormal();
            Vec3 viewDirection = camera.subtract(worldCenter);
            if (viewDirection.lengthSqr() > 0.00000001) {
                viewDirection = viewDirection.normalize();
                Vec3 referenceAxis = Math.abs(viewDirection.y) > 0.9
                        ? new Vec3(1.0, 0.0, 0.0)
                        : new Vec3(0.0, 1.0, 0.0);
                Vec3 billboardAcross = referenceAxis.cross(viewDirection);
                if (billboardAcross.lengthSqr() > 0.00000001) {
                    acrossAxis = billboardAcross.normalize();
                    uprightAxis = viewDirection.cross(acrossAxis).normalize();
                }
            }
            Vec3 across = acrossAxis.scale(size);
            Vec3 upright = uprightAxis.scale(size * 1.30);
            Vec3 top = center.add(upright);
            Vec3 right = center.add(across);
            Vec3 bottom = center.subtract(upright);
            Vec3 left = center.subtract(across);

            // Even samples lean toward (112, 238, 255) and odd ones toward (214, 142, 255), each
            // mixed 56% away from the highlight color.
            boolean cyan = (sample & 1) == 0;
            int red = TrailColor.mix(color.highlightRed, cyan ? 112 : 214, 0.56);
            int green = TrailColor.mix(color.highlightGreen, cyan ? 238 : 142, 0.56);
            int blue = TrailColor.mix(color.highlightBlue, 255, 0.56);
            int alpha = Mth.clamp(Math.round(255.0F * 0.72F * motionAlpha * trailFade(fraction)), 0, 255);
            emitDoubleSidedTrailQuad(
                    consumer, pose,
                    top, right, bottom, left,
                    red, green, blue,
                    alpha, alpha
            );
        }
    }

    /**
     * Mixes sequence, index and sample with xor-shift and multiply steps into a deterministic
     * 64-bit value. The same inputs give the same jitter every frame, so sparks don't flicker.
     * Callers add different offsets to the sample number (401 for flares, 31 for stars, 97 for the
     * seed phase), so those streams don't share values for the same sample.
     */
    private static long gorgeousHash(long sequence, int index, int sample) {
        long value = sequence ^ (index * -7046029254386353131L) ^ (sample * -3335678366873096957L);
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    /**
     * Sixteen hash bits scaled to [0, 2π) give each sword a fixed phase offset shared by all its
     * chromatic and aurora animations.
     */
    private static double chromaticSeedPhase(long sequence, int index) {
        long hash = gorgeousHash(sequence, index, 97);
        return ((hash >>> 16) & 0xffffL) / 65536.0 * TWO_PI;
    }

    /**
     * Derives a hue-shifted color from the item's measured color; neutral
     * items fall back to the given hue. Saturation and value stay in a bright
     * range.
     */
    private static RgbColor chromaticItemColor(
            TrailColor itemColor,
            double phase,
            double fallbackHue,
            boolean highlightBias
    ) {
        double red = itemColor.baseRed / 255.0;
        double green = itemColor.baseGreen / 255.0;
        double blue = itemColor.baseBlue / 255.0;
        double maximum = Math.max(red, Math.max(green, blue));
        double minimum = Math.min(red, Math.min(green, blue));
        double delta = maximum - minimum;
        double itemHue;
        // Hue is computed in the standard RGB-to-HSV way, as a fraction 0..1. For base (255, 128,
        // 0) red is the maximum, so the hue is (0.502 / 1) / 6 ≈ 0.084. A grey item has no hue and
        // uses the fallback instead.
        if (delta <= 0.00001) {
            itemHue = fractional(fallbackHue);
        } else if (maximum == red) {
            itemHue = fractional(((green - blue) / delta) / 6.0);
        } else if (maximum == green) {
            itemHue = fractional((((blue - red) / delta) + 2.0) / 6.0);
        } else {
            itemHue = fractional((((red - green) / delta) + 4.0) / 6.0);
        }
        double itemSaturation = maximum <= 0.00001 ? 0.0 : delta / maximum;
        double colorCycle = fractional(phase);
        double angle = colorCycle * TWO_PI;
        // The hue swings by up to about ±0.105 around the item's hue as the color cycle advances,
        // so tints stay related to the item's color.
        double hueSwing = Math.sin(angle) * 0.085 + Math.sin(angle * 2.0 + 1.15) * 0.020;
        // Saturation is kept between 0.60 and 0.91 and value between 0.94 and 1.0, so even dull or
        // dark items produce bright chromatic colors.
        float saturation = (float) Mth.clamp(0.60 + itemSaturation * 0.31, 0.60, 0.91);
        float value = (float) Mth.clamp(0.94 + 0.06 * (0.5 + 0.5 * Math.cos(angle * 0.75 - 0.60)), 0.94, 1.0);
        RgbColor relatedHue = RgbColor.fromHsv(itemHue + hueSwing, saturation, value);
        // The result is pulled 48% toward the highlight color for accents, or 54% toward the base
        // color for the veil.
        return highlightBias
                ? relatedHue.mix(itemColor.highlightRed, itemColor.highlightGreen, itemColor.highlightBlue, 0.48)
                : relatedHue.mix(itemColor.baseRed, itemColor.baseGreen, itemColor.baseBlue, 0.54);
    }

    /**
     * Smoothstep of the remaining length: 1 at the head, 0 at the tail, and fraction 0.25 gives
     * 0.75² × 1.5 ≈ 0.84.
     */
    private static float trailFade(double fraction) {
        double remaining = Mth.clamp(1.0 - fraction, 0.0, 1.0);
        return (float) (remaining * remaining * (3.0 - 2.0 * remaining));
    }

    /**
     * Draws both windings so the ribbon stays visible from either side.
     */
    private static void emitDoubleSidedTrailQuad(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            Vec3 newerLeft,
            Vec3 newerRight,
            Vec3 olderRight,
            Vec3 olderLeft,
            int red,
            int green,
            int blue,
            int newerAlpha,
            int olderAlpha
    ) {
        // The first two triangles split the quad along the newerLeft–olderRight diagonal; the last
        // two repeat the same halves with reversed vertex order. Vertices at the newer end take
        // newerAlpha and those at the older end olderAlpha, so a segment fades smoothly along its
        // length.
        emitTrailTriangle(
                consumer, pose, newerLeft, newerRight, olderRight,
                red, green, blue, newerAlpha, newerAlpha, olderAlpha
        );
        emitTrailTriangle(
                consumer, pose, newerLeft, olderRight, olderLeft,
                red, green, blue, newerAlpha, olderAlpha, olderAlpha
        );
        emitTrailTriangle(
                consumer, pose, newerLeft, olderRight, newerRight,
                red, green, blue, newerAlpha, olderAlpha, newerAlpha
        );
        emitTrailTriangle(
                consumer, pose, newerLeft, olderLeft, olderRight,
                red, green, blue, newerAlpha, olderAlpha, olderAlpha
        );
    }

    /**
     * Single-color, single-alpha form of the double-sided quad, used for diamonds, where the four
     * points are tip, side, tail and side rather than ribbon corners.
     */
    private static void emitColoredDoubleSidedQuad(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            Vec3 first,
            Vec3 second,
            Vec3 third,
            Vec3 fourth,
            RgbColor color,
            int alpha
    ) {
        emitDoubleSidedTrailQuad(
                consumer, pose,
                first, second, third, fourth,
                color.red, color.green, color.blue, alpha, alpha
        );
    }

    /**
     * Same four-triangle, both-windings layout as emitDoubleSidedTrailQuad, but newer and older
     * vertices also get their own colors, so hue blends along each segment.
     */
    private static void emitGradientDoubleSidedTrailQuad(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            Vec3 newerLeft,
            Vec3 newerRight,
            Vec3 olderRight,
            Vec3 olderLeft,
            RgbColor newerColor,
            RgbColor olderColor,
            int newerAlpha,
            int olderAlpha
    ) {
        emitGradientTrailTriangle(
                consumer, pose, newerLeft, newerRight, olderRight,
                newerColor, newerColor, olderColor,
                newerAlpha, newerAlpha, olderAlpha
        );
        emitGradientTrailTriangle(
                consumer, pose, newerLeft, olderRight, olderLeft,
                newerColor, olderColor, olderColor,
                newerAlpha, olderAlpha, olderAlpha
        );
        emitGradientTrailTriangle(
                consumer, pose, newerLeft, olderRight, newerRight,
                newerColor, olderColor, newerColor,
                newerAlpha, olderAlpha, newerAlpha
        );
        emitGradientTrailTriangle(
                consumer, pose, newerLeft, olderLeft, olderRight,
                newerColor, olderColor, olderColor,
                newerAlpha, olderAlpha, olderAlpha
        );
    }

    /**
     * Each vertex is transformed by the pose passed in; positions arrive camera-relative and are
     * narrowed to float.
     */
    private static void emitGradientTrailTriangle(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            Vec3 first,
            Vec3 second,
            Vec3 third,
            RgbColor firstColor,
            RgbColor secondColor,
            RgbColor thirdColor,
            int firstAlpha,
            int secondAlpha,
            int thirdAlpha
    ) {
        consumer.addVertex(pose, (float) first.x, (float) first.y, (float) first.z)
                .setColor(firstColor.red, firstColor.green, firstColor.blue, firstAlpha);
        consumer.addVertex(pose, (float) second.x, (float) second.y, (float) second.z)
                .setColor(secondColor.red, secondColor.green, secondColor.blue, secondAlpha);
        consumer.addVertex(pose, (float) third.x, (float) third.y, (float) third.z)
                .setColor(thirdColor.red, thirdColor.green, thirdColor.blue, thirdAlpha);
    }

    private static void emitTrailTriangle(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            Vec3 first,
            Vec3 second,
            Vec3 third,
            int red,
            int green,
            int blue,
            int firstAlpha,
            int secondAlpha,
            int thirdAlpha
    ) {
        consumer.addVertex(pose, (float) first.x, (float) first.y, (float) first.z)
                .setColor(red, green, blue, firstAlpha);
        consumer.addVertex(pose, (float) second.x, (float) second.y, (float) second.z)
                .setColor(red, green, blue, secondAlpha);
        consumer.addVertex(pose, (float) third.x, (float) third.y, (float) third.z)
                .setColor(red, green, blue, thirdAlpha);
    }

    /**
     * Measures a representative color for the item. It collects distinct sprite and tint pairs
     * from all render passes of the model, or falls back to the particle sprite untinted, then
     * averages their pixels. Any RuntimeException during lookup or sampling yields the fallback
     * color, so one broken model cannot break the render loop.
     */
    private static TrailColor calculateTrailColor(Minecraft minecraft, ItemStack stack, Entity attacker, long seed) {
        try {
            BakedModel model = minecraft.getItemRenderer().getModel(
                    stack,
                    minecraft.level,
                    attacker instanceof LivingEntity living ? living : null,
                    (int) seed
            );
            // Record equality removes repeated sprite and tint pairs, so a sprite used by many
            // quads is weighted once.
            Set<SpriteSample> samples = new LinkedHashSet<>();
            for (BakedModel pass : model.getRenderPasses(stack, true)) {
                collectSpriteSamples(minecraft, stack, pass, samples);
            }
            if (samples.isEmpty()) {
                samples.add(new SpriteSample(model.getParticleIcon(), -1));
            }
            return averageSpriteColor(samples);
        } catch (RuntimeException exception) {
            return FALLBACK_TRAIL_COLOR;
        }
    }

    private static void collectSpriteSamples(Minecraft minecraft, ItemStack stack, BakedModel model, Set<SpriteSample> samples) {
        // The random source is reseeded with 42 before each query, so models that choose quads
        // randomly give the same quads, and thus the same color, every time.
        RandomSource random = RandomSource.create(42L);
        for (Direction direction : Direction.values()) {
            random.setSeed(42L);
            collectSpriteSamples(minecraft, stack, model.getQuads(null, direction, random), samples);
        }
        random.setSeed(42L);
        collectSpriteSamples(minecraft, stack, model.getQuads(null, null, random), samples);
    }

    private static void collectSpriteSamples(Minecraft minecraft, ItemStack stack, List<BakedQuad> quads, Set<SpriteSample> samples) {
        for (BakedQuad quad : quads) {
            // Untinted quads use -1, whose channels are all 255, so the multiply in
            // averageSpriteColor leaves their pixels unchanged.
            int tint = quad.isTinted() ? minecraft.getItemColors().getColor(stack, quad.getTintIndex()) : -1;
            samples.add(new SpriteSample(quad.getSprite(), tint));
        }
    }

    /**
     * Averages the colors of the collected sprites, weighting each sampled pixel by its alpha, the
     * tint's alpha, saturation and luminance, so bright saturated pixels count somewhat more. An
     * opaque grey (128, 128, 128) pixel with a white tint gets weight 0.78 × (0.68 + 0.502 × 0.32)
     * ≈ 0.66.
     */
    private static TrailColor averageSpriteColor(Set<SpriteSample> samples) {
        double redTotal = 0.0;
        double greenTotal = 0.0;
        double blueTotal = 0.0;
        double weightTotal = 0.0;
        for (SpriteSample sample : samples) {
            TextureAtlasSprite sprite = sample.sprite;
            int width = sprite.contents().width();
            int height = sprite.contents().height();
            // The stride limits sampling to about 64 pixels per axis: a 16-pixel sprite uses
            // stride 1, a 128-pixel one stride 2, a 256-pixel one stride 4.
            int stride = Math.max(1, (Math.max(width, height) + 63) / 64);
            int tintRed = FastColor.ARGB32.red(sample.tint);
            int tintGreen = FastColor.ARGB32.green(sample.tint);
            int tintBlue = FastColor.ARGB32.blue(sample.tint);
            int tintAlpha = FastColor.ARGB32.alpha(sample.tint);
            for (int y = 0; y < height; y += stride) {
                for (int x = 0; x < width; x += stride) {
                    // Only the first animation frame is sampled, and its pixel is decoded with the
                    // ABGR32 accessors, while the tint is decoded as ARGB32.
                    int pixel = sprite.getPixelRGBA(0, x, y);
                    int alpha = FastColor.ABGR32.alpha(pixel);
                    // Pixels with alpha below 24 are treated as background and don't contribute.
                    if (alpha < 24) {
                        continue;
                    }
                    double red = FastColor.ABGR32.red(pixel) * tintRed / 255.0;
                    double green = FastColor.ABGR32.green(pixel) * tintGreen / 255.0;
                    double blue = FastColor.ABGR32.blue(pixel) * tintBlue / 255.0;
                    double maximum = Math.max(red, Math.max(green, blue));
                    double minimum = Math.min(red, Math.min(green, blue));
                    double saturation = maximum <= 0.00001 ? 0.0 : (maximum - minimum) / maximum;
                    double luminance = (red * 0.2126 + green * 0.7152 + blue * 0.0722) / 255.0;
                    double weight = (alpha / 255.0) * (tintAlpha / 255.0)
                            * (0.78 + saturation * 0.22)
                            * (0.68 + luminance * 0.32);
                    redTotal += red * weight;
                    greenTotal += green * weight;
                    blueTotal += blue * weight;
                    weightTotal += weight;
                }
            }
        }
        // If every sprite was transparent, the weight total is zero and the fallback color is
        // used.
        if (weightTotal <= 0.00001) {
            return FALLBACK_TRAIL_COLOR;
        }
        return TrailColor.fromSample(
                Mth.clamp((int) Math.round(redTotal / weightTotal), 0, 255),
                Mth.clamp((int) Math.round(greenTotal / weightTotal), 0, 255),
                Mth.clamp((int) Math.round(blueTotal / weightTotal), 0, 255)
        );
    }

    /**
     * Draws the item model through the ghost wrapper, lit by the light level at the sword's block
     * position. Left-hand display contexts set the left-hand flag. end runs in finally, because
     * begin throws if the wrapper is still active for the next sword.
     */
    private static void renderModel(Minecraft minecraft, PoseStack poseStack, MultiBufferSource buffers, ItemStack stack, BakedModel model, Vec3 position, ItemDisplayContext displayContext, float alpha) {
        int light = LevelRenderer.getLightColor(minecraft.level, BlockPos.containing(position));
        GhostBufferSource ghostBuffers = GHOST_BUFFERS.get();
        ghostBuffers.begin(buffers, alpha);
        boolean leftHand = displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        try {
            minecraft.getItemRenderer().render(
                    stack,
                    displayContext,
                    leftHand,
                    poseStack,
                    ghostBuffers,
                    light,
                    OverlayTexture.NO_OVERLAY,
                    model
            );
        } finally {
            ghostBuffers.end();
        }
    }

    /**
     * Maps the solid, cutout and translucent block sheets and the translucent item sheet to the
     * translucent item sheet, so the reduced alpha can blend. Any other render type passes through
     * unchanged.
     */
    private static RenderType ghostRenderType(RenderType requested) {
        if (requested == Sheets.solidBlockSheet()
                || requested == Sheets.cutoutBlockSheet()
                || requested == Sheets.translucentCullBlockSheet()
                || requested == Sheets.translucentItemSheet()) {
            return Sheets.translucentItemSheet();
        }
        return requested;
    }

    /**
     * Forwards vertices to a real consumer after lightening the color toward white and scaling
     * alpha by the ghost alpha. Both the per-attribute path and the packed addVertex path apply
     * the same change.
     */
    private static final class GhostVertexConsumer implements VertexConsumer {
        private static final float[] FULL_BRIGHTNESS = new float[]{1.0F, 1.0F, 1.0F, 1.0F};
        /**
         * Scratch array reused for every call, so it is only valid until the next putBulkData on
         * this wrapper.
         */
        private final int[] uniformPackedLights = new int[4];
        private VertexConsumer delegate;
        private float alpha;

        private void reset(VertexConsumer delegate, float alpha) {
            this.delegate = delegate;
            this.alpha = alpha;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            delegate.addVertex(x, y, z);
            return this;
        }

        /**
         * With ghost alpha 0.78, an incoming alpha of 255 becomes 199.
         */
        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            delegate.setColor(
                    coolRed(red),
                    coolGreen(green),
                    coolBlue(blue),
                    Math.round(alpha * this.alpha)
            );
            return this;
        }

        @Override
        public void addVertex(
                float x,
                float y,
                float z,
                int color,
                float u,
                float v,
                int packedOverlay,
                int packedLight,
                float normalX,
                float normalY,
                float normalZ
        ) {
            int ghostColor = FastColor.ARGB32.color(
                    Math.round(FastColor.ARGB32.alpha(color) * alpha),
                    coolRed(FastColor.ARGB32.red(color)),
                    coolGreen(FastColor.ARGB32.green(color)),
                    coolBlue(FastColor.ARGB32.blue(color))
            );
            delegate.addVertex(x, y, z, ghostColor, u, v, packedOverlay, packedLight, normalX, normalY, normalZ);
        }

        /**
         * These overloads use full per-vertex brightness and the same packed light for all four
         * vertices. They delegate to the array form, which feeds this wrapper's own addVertex so
         * the ghost tint applies to baked quads too.
         */
        public void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha, int packedLight, int packedOverlay) {
            putBulkData(pose, quad, FULL_BRIGHTNESS, red, green, blue, alpha, uniformPackedLights(packedLight), packedOverlay, false);
        }

        public void putBulkData(
                PoseStack.Pose pose,
                BakedQuad quad,
                float red,
                float green,
                float blue,
                float alpha,
                int packedLight,
                int packedOverlay,
                boolean readExistingColor
        ) {
            putBulkData(pose, quad, FULL_BRIGHTNESS, red, green, blue, alpha, uniformPackedLights(packedLight), packedOverlay, readExistingColor);
        }

        private int[] uniformPackedLights(int packedLight) {
            uniformPackedLights[0] = packedLight;
            uniformPackedLights[1] = packedLight;
            uniformPackedLights[2] = packedLight;
            uniformPackedLights[3] = packedLight;
            return uniformPackedLights;
        }

        /**
         * Unpacks each baked vertex: eight ints are copied into a scratch buffer the size of the
         * block vertex format, and position, color bytes and UV are read at their byte offsets. It
         * computes color from the baked color (when readExistingColor) or from the tint alone, and
         * lets the delegate apply baked lighting and normals. The brightness and light arrays are
         * indexed per vertex, so they need at least as many entries as the quad has vertices.
         */
        public void putBulkData(
                PoseStack.Pose pose,
                BakedQuad quad,
                float[] brightness,
                float red,
                float green,
                float blue,
                float alpha,
                int[] packedLights,
                int packedOverlay,
                boolean readExistingColor
        ) {
            int[] vertices = quad.getVertices();
            Vec3i direction = quad.getDirection().getNormal();
            Matrix4f poseMatrix = pose.pose();
            Vector3f normal = pose.transformNormal(direction.getX(), direction.getY(), direction.getZ(), new Vector3f());
            int stride = 8;
            int count = vertices.length / stride;
            // The alpha argument 0..1 is converted to 0..255 by truncation, for vertices that
            // ignore the baked color.
            int fallbackAlpha = (int) (alpha * 0xff);
            // Stack memory is released when the try block closes, so no heap buffer is allocated
            // per quad.
            try (MemoryStack memory = MemoryStack.stackPush()) {
                ByteBuffer bytes = memory.malloc(DefaultVertexFormat.BLOCK.getVertexSize());
                IntBuffer ints = bytes.asIntBuffer();
                Vector3f transformed = new Vector3f();
                for (int index = 0; index < count; index++) {
                    ints.clear();
                    ints.put(vertices, index * stride, stride);
                    float x = bytes.getFloat(0);
                    float y = bytes.getFloat(4);
                    float z = bytes.getFloat(8);
                    float vertexRed;
                    float vertexGreen;
                    float vertexBlue;
                    int vertexAlpha;
                    if (readExistingColor) {
                        vertexRed = (bytes.get(12) & 0xff) * brightness[index] * red;
                        vertexGreen = (bytes.get(13) & 0xff) * brightness[index] * green;
                        vertexBlue = (bytes.get(14) & 0xff) * brightness[index] * blue;
                        vertexAlpha = (int) (alpha * (bytes.get(15) & 0xff));
                    } else {
                        vertexRed = brightness[index] * red * 0xff;
                        vertexGreen = brightness[index] * green * 0xff;
                        vertexBlue = brightness[index] * blue * 0xff;
                        vertexAlpha = fallbackAlpha;
                    }
                    int color = FastColor.ARGB32.color(vertexAlpha, (int) vertexRed, (int) vertexGreen, (int) vertexBlue);
                    int light = delegate.applyBakedLighting(packedLights[index], bytes);
                    float u = bytes.getFloat(16);
                    float v = bytes.getFloat(20);
                    poseMatrix.transformPosition(x, y, z, transformed);
                    delegate.applyBakedNormals(normal, bytes, pose.normal());
                    addVertex(transformed.x(), transformed.y(), transformed.z(), color, u, v, packedOverlay, light, normal.x(), normal.y(), normal.z());
                }
            }
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            delegate.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            delegate.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            delegate.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            delegate.setNormal(x, y, z);
            return this;
        }

        /**
         * Moves a channel three quarters of the way toward itself and a quarter toward 255: 0
         * becomes 63 and 255 stays 255.
         */
        private static int coolRed(int red) {
            return (red * 3 + 0xff) / 4;
        }

        private static int coolGreen(int green) {
            return (green * 3 + 0xff) / 4;
        }

        /**
         * Blue gets a larger lift than red and green: 0 becomes 75, and 255 would reach 266, so it
         * is capped at 255, which gives the ghost a cool tint.
         */
        private static int coolBlue(int blue) {
            return Math.min(0xff, (blue * 3 + 0x012c) / 4);
        }
    }

    /**
     * Wraps requested buffers in ghost-tinting consumers. Wrappers are pooled
     * per thread and reset after every item.
     */
    private static final class GhostBufferSource implements MultiBufferSource {
        private final List<GhostVertexConsumer> pool = new ArrayList<>(4);
        private final List<VertexConsumer> activeDelegates = new ArrayList<>(4);
        private MultiBufferSource delegate;
        private float alpha;

        /**
         * Only one item may be drawn at a time; a begin without a matching end throws.
         */
        private void begin(MultiBufferSource delegate, float alpha) {
            if (this.delegate != null) {
                throw new IllegalStateException("Nested Phantom ghost item rendering");
            }
            this.delegate = delegate;
            this.alpha = alpha;
            activeDelegates.clear();
        }

        /**
         * The requested type is remapped by ghostRenderType before it reaches the delegate. If the
         * returned consumer was already wrapped for this item, the same wrapper is returned, so
         * each underlying consumer has exactly one wrapper. Pool index i always pairs with
         * activeDelegates index i.
         */
        @Override
        public VertexConsumer getBuffer(RenderType requested) {
            MultiBufferSource activeDelegate = delegate;
            if (activeDelegate == null) {
                throw new IllegalStateException("Phantom ghost item buffers are not active");
            }
            VertexConsumer active = activeDelegate.getBuffer(PhantomWeaponVisualManager.ghostRenderType(requested));
            for (int index = 0; index < activeDelegates.size(); index++) {
                if (activeDelegates.get(index) == active) {
                    return pool.get(index);
                }
            }
            int index = activeDelegates.size();
            GhostVertexConsumer wrapper;
            if (index < pool.size()) {
                wrapper = pool.get(index);
            } else {
                wrapper = new GhostVertexConsumer();
                pool.add(wrapper);
            }
            wrapper.reset(active, alpha);
            activeDelegates.add(active);
            return wrapper;
        }

        /**
         * Clears each used wrapper's delegate, so pooled wrappers don't keep this frame's buffers
         * alive, and allows the next begin.
         */
        private void end() {
            for (int index = 0; index < activeDelegates.size(); index++) {
                pool.get(index).reset(null, 0.0F);
            }
            activeDelegates.clear();
            delegate = null;
            alpha = 0.0F;
        }
    }

    /**
     * Reusable, thread-local buffer source that records every {@link RenderType}
     * requested during a render pass so only those batches are ended afterwards.
     */
    private static final class OwnedRenderTypeBufferSource implements MultiBufferSource {
        private final List<RenderType> ownedRenderTypes = new ArrayList<>(8);
        private MultiBufferSource.BufferSource delegate;

        private void begin(MultiBufferSource.BufferSource delegate) {
            ownedRenderTypes.clear();
            this.delegate = delegate;
        }

        /**
         * Types are matched by identity in a short list; the ghost wrapper's remapped types pass
         * through here too, so they are recorded and flushed.
         */
        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            MultiBufferSource.BufferSource activeDelegate = delegate;
            if (activeDelegate == null) {
                throw new IllegalStateException("Phantom weapon render buffers are not active");
            }
            boolean tracked = false;
            for (RenderType ownedRenderType : ownedRenderTypes) {
                if (ownedRenderType == renderType) {
                    tracked = true;
                    break;
                }
            }
            if (!tracked) {
                ownedRenderTypes.add(renderType);
            }
            return activeDelegate.getBuffer(renderType);
        }

        /**
         * Ends exactly the batches this pass requested, in the order they were first requested.
         * The finally block resets the wrapper even if ending a batch throws. Without a prior
         * begin it does nothing.
         */
        private void endOwnedBatches() {
            MultiBufferSource.BufferSource activeDelegate = delegate;
            if (activeDelegate == null) {
                return;
            }
            try {
                for (RenderType renderType : ownedRenderTypes) {
                    activeDelegate.endBatch(renderType);
                }
            } finally {
                ownedRenderTypes.clear();
                delegate = null;
            }
        }
    }

    /**
     * Per-thread reusable pose samples for standard trails; each sword
     * overwrites the prepared prefix before use. Standard profiles use at most
     * 24 segments.
     */
    private static final class TrailPoseSamples {
        private final PhantomSwordPath.Pose[] newer = new PhantomSwordPath.Pose[MAX_STANDARD_TRAIL_SEGMENTS];
        private final PhantomSwordPath.Pose[] older = new PhantomSwordPath.Pose[MAX_STANDARD_TRAIL_SEGMENTS];
        private int count;

        private void prepare(
                PhantomSwordPath.PreparedPath swordPath,
                double progress,
                TrailProfile profile
        ) {
            // Fails loudly instead of overflowing the arrays if a profile with more than 24
            // segments is routed here.
            if (profile.segments > newer.length) {
                throw new IllegalArgumentException(
                        "Standard Phantom trail exceeds prepared sample capacity: " + profile.segments
                );
            }
            // Entries left from a longer previous sword are nulled, so the arrays hold no poses
            // beyond count.
            int previousCount = count;
            count = 0;
            for (int segment = 0; segment < profile.segments; segment++) {
                double newerFraction = (double) segment / profile.segments;
                double olderFraction = (segment + 1.0) / profile.segments;
                double newerProgress = progress - profile.progressSpan * newerFraction;
                double olderProgress = Math.max(0.0, progress - profile.progressSpan * olderFraction);
                // Same stop rule as the other segment loops, so count may be smaller than
                // profile.segments early in the flight.
                if (newerProgress <= 0.0 || newerProgress - olderProgress < 0.00001) {
                    break;
                }
                newer[count] = swordPath.pose(newerProgress);
                older[count] = swordPath.pose(olderProgress);
                count++;
            }
            for (int index = count; index < previousCount; index++) {
                newer[index] = null;
                older[index] = null;
            }
        }
    }

    /**
     * A received visual together with its start tick and per-source caches. The caches are sized
     * to the item list and filled lazily at render time.
     */
    private static final class Effect {
        private final PacketPhantomWeaponVisual packet;
        private final long startTick;
        private final TrailColor[] trailColors;
        private final WeaponRenderInfo[] weaponRenderInfos;

        private Effect(PacketPhantomWeaponVisual packet, long startTick) {
            this.packet = packet;
            this.startTick = startTick;
            this.trailColors = new TrailColor[packet.visualItems().size()];
            this.weaponRenderInfos = new WeaponRenderInfo[packet.visualItems().size()];
        }

        /**
         * Lifetime = last start delay + flight duration + 2 ticks of slack, rounded up. For delays
         * ending at 10 that is 27 ticks; with no delays it is ceil(16.29) = 17.
         */
        private int lifetimeTicks() {
            int lastLaunch = packet.dueDelayTicks().isEmpty() ? 0 : packet.dueDelayTicks().getLast();
            return (int) Math.ceil(lastLaunch + 14.285714285714286 + 2.0);
        }

        private TrailColor trailColor(
                Minecraft minecraft,
                ItemStack stack,
                Entity attacker,
                long seed,
                int sourceIndex
        ) {
            // An out-of-range index is computed but not cached, so it never writes outside the
            // array.
            if (sourceIndex < 0 || sourceIndex >= trailColors.length) {
                return calculateTrailColor(minecraft, stack, attacker, seed);
            }
            TrailColor color = trailColors[sourceIndex];
            if (color == null) {
                color = calculateTrailColor(minecraft, stack, attacker, seed);
                trailColors[sourceIndex] = color;
            }
            return color;
        }

        private WeaponRenderInfo weaponRenderInfo(
                Minecraft minecraft,
                ItemStack stack,
                Entity attacker,
                long seed,
                int sourceIndex
        ) {
            if (sourceIndex < 0 || sourceIndex >= weaponRenderInfos.length) {
                return resolveWeaponRenderInfo(minecraft, stack, attacker, seed);
            }
            WeaponRenderInfo info = weaponRenderInfos[sourceIndex];
            if (info == null) {
                info = resolveWeaponRenderInfo(minecraft, stack, attacker, seed);
                weaponRenderInfos[sourceIndex] = info;
            }
            return info;
        }

        private void clearRenderCaches() {
            Arrays.fill(trailColors, null);
            Arrays.fill(weaponRenderInfos, null);
        }
    }

    /**
     * Looks up the item's model with the seed narrowed to int and the attacker when it is a living
     * entity, then asks the profile manager for the matching render profile.
     */
    private static WeaponRenderInfo resolveWeaponRenderInfo(
            Minecraft minecraft,
            ItemStack stack,
            Entity attacker,
            long seed
    ) {
        BakedModel model = minecraft.getItemRenderer().getModel(
                stack,
                minecraft.level,
                attacker instanceof LivingEntity living ? living : null,
                (int) seed
        );
        PhantomWeaponRenderProfile profile = PhantomWeaponRenderProfileManager.INSTANCE.resolve(stack, model);
        return new WeaponRenderInfo(model, profile);
    }

    /**
     * Record equality on sprite and tint lets the set in calculateTrailColor merge duplicates.
     */
    private record SpriteSample(TextureAtlasSprite sprite, int tint) {
    }

    private record WeaponRenderInfo(BakedModel model, PhantomWeaponRenderProfile profile) {
    }

    /**
     * Geometry and opacity settings for one trail mode. progressSpan is how far back in progress
     * the trail reaches, halfWidth its head half-width, and tailWidthScale the width factor
     * reached at the tail. The three flags choose the emitter branch in renderSwordTrail.
     */
    private record TrailProfile(
            int segments,
            double progressSpan,
            double halfWidth,
            float baseAlpha,
            float coreAlpha,
            double coreWidthScale,
            double tailWidthScale,
            boolean gorgeous,
            boolean chromatic,
            boolean aurora
    ) {
        private static final TrailProfile CHROMATIC_PROFILE = new TrailProfile(
                30, 0.440, 0.620, 0.38F, 0.82F, 0.14, 0.08, false, true, false
        );
        private static final TrailProfile AURORA_FULL_PROFILE = new TrailProfile(
                AURORA_FULL_SEGMENTS, 0.760, 0.190, 0.70F, 0.96F, 0.116, 0.0, false, false, true
        );
        private static final TrailProfile AURORA_LITE_PROFILE = new TrailProfile(
                AURORA_LITE_SEGMENTS, 0.760, 0.170, 0.65F, 0.94F, 0.130, 0.0, false, false, true
        );
        private static final TrailProfile GORGEOUS_PROFILE = new TrailProfile(
                24, 0.340, 0.560, 0.34F, 0.72F, 0.22, 0.16, true, false, false
        );
        private static final TrailProfile NORMAL_PROFILE = new TrailProfile(
                12, 0.170, 0.480, 0.32F, 0.54F, 0.34, 1.0, false, false, false
        );
        private static final TrailProfile LIGHT_PROFILE = new TrailProfile(
                7, 0.095, 0.380, 0.22F, 0.38F, 0.30, 1.0, false, false, false
        );

        /**
         * OFF maps to the light profile only to keep the switch total; renderSword never asks for
         * a profile when the mode is OFF. NORMAL and HEAVY share one profile.
         */
        private static TrailProfile forMode(
                PhantomEquipmentRules.SwordTrailMode mode,
                boolean reducedAurora
        ) {
            return switch (mode) {
                case LIGHT, OFF -> LIGHT_PROFILE;
                case NORMAL, HEAVY -> NORMAL_PROFILE;
                case CHROMATIC -> CHROMATIC_PROFILE;
                case AURORA -> reducedAurora ? AURORA_LITE_PROFILE : AURORA_FULL_PROFILE;
                case GORGEOUS -> GORGEOUS_PROFILE;
            };
        }

        /**
         * Interpolates the width factor from 1 at the head to tailWidthScale at the tail: gorgeous
         * at fraction 0.5 gives 0.58, while normal and light stay at 1 along the whole trail.
         */
        private double widthScale(double fraction) {
            return Mth.lerp(Mth.clamp(fraction, 0.0, 1.0), 1.0, tailWidthScale);
        }
    }

    /**
     * Base and highlight colors derived from one sampled RGB value. The sample's saturation is
     * first boosted by 1.12 around its luminance; base moves 18% toward a pale blue-white and
     * highlight moves a further 42% toward white. For the fallback sample (132, 220, 255) this
     * gives base (143, 227, 255) and highlight (190, 239, 255).
     */
    private record TrailColor(
            int baseRed,
            int baseGreen,
            int baseBlue,
            int highlightRed,
            int highlightGreen,
            int highlightBlue
    ) {
        private static TrailColor fromSample(int red, int green, int blue) {
            double luminance = red * 0.2126 + green * 0.7152 + blue * 0.0722;
            red = saturate(red, luminance, 1.12);
            green = saturate(green, luminance, 1.12);
            blue = saturate(blue, luminance, 1.12);

            int baseRed = mix(red, 235, 0.18);
            int baseGreen = mix(green, 248, 0.18);
            int baseBlue = mix(blue, 255, 0.18);
            return new TrailColor(
                    baseRed,
                    baseGreen,
                    baseBlue,
                    mix(baseRed, 255, 0.42),
                    mix(baseGreen, 255, 0.42),
                    mix(baseBlue, 255, 0.42)
            );
        }

        /**
         * Pushes a channel away from the luminance by the given factor and clamps: with luminance
         * 203.8, a channel of 255 would reach 261 and is clamped to 255.
         */
        private static int saturate(int channel, double luminance, double amount) {
            return Mth.clamp((int) Math.round(luminance + (channel - luminance) * amount), 0, 255);
        }

        /**
         * Rounded linear blend clamped to 0..255; an amount of 0 returns from and 1 returns to.
         */
        private static int mix(int from, int to, double amount) {
            return Mth.clamp((int) Math.round(from + (to - from) * amount), 0, 255);
        }
    }

    private record RgbColor(int red, int green, int blue) {
        /**
         * Wraps the hue into [0, 1), so hue swings that go below 0 or above 1 still give valid
         * colors; the packed result is read with the ARGB32 accessors.
         */
        private static RgbColor fromHsv(double hue, float saturation, float value) {
            double normalizedHue = hue - Math.floor(hue);
            int packed = Mth.hsvToRgb(
                    (float) normalizedHue,
                    Mth.clamp(saturation, 0.0F, 1.0F),
                    Mth.clamp(value, 0.0F, 1.0F)
            );
            return new RgbColor(
                    FastColor.ARGB32.red(packed),
                    FastColor.ARGB32.green(packed),
                    FastColor.ARGB32.blue(packed)
            );
        }

        private RgbColor mix(int targetRed, int targetGreen, int targetBlue, double amount) {
            return new RgbColor(
                    TrailColor.mix(red, targetRed, amount),
                    TrailColor.mix(green, targetGreen, amount),
                    TrailColor.mix(blue, targetBlue, amount)
            );
        }
    }
}
