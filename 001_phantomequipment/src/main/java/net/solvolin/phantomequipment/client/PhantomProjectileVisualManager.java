/*
 * Tracks client-side projectiles that the server marks with a phantom bow visual and draws that
 * visual around or in place of each projectile. Packets arrive through add() and create or refresh
 * a Marker keyed by entity id. tick() prunes stale markers and records position history for ECHO
 * trails. Entity-render hooks query shouldHideEntireRender, shouldSuppressBaseModel and
 * baseRenderScale. At the AFTER_ENTITIES stage, render() gathers visible candidates, sorts them
 * nearest first and emits per-mode geometry under per-frame caps. All static state belongs to one
 * ClientLevel, and synchronizeLevel() wipes it whenever the level instance changes.
 */
package net.solvolin.phantomequipment.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.network.packet.PacketPhantomProjectileVisual;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class PhantomProjectileVisualManager {
    /**
     * Extra scale on top of the marker scale, so the tinted copy is drawn slightly larger than the
     * vanilla model, 1.045 times its size at 100%.
     */
    private static final float SPECTRAL_OVERLAY_SCALE = 1.045F;
    /**
     * Multiplies vertex alpha in TintedOverlayVertexConsumer; a fully opaque model vertex (255)
     * becomes round(255 * 0.36) = 92.
     */
    private static final float SPECTRAL_OVERLAY_ALPHA = 0.36F;
    /**
     * Tint channels multiply the model colour per channel, so a white texel (255) ends up as 104
     * red, 210 green and 255 blue.
     */
    private static final int SPECTRAL_RED = 104;
    private static final int SPECTRAL_GREEN = 210;
    private static final int SPECTRAL_BLUE = 255;
    /**
     * Squared so it can be compared with distanceToSqr without a square root; projectiles beyond
     * 128 blocks keep their vanilla look.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 128.0 * 128.0;
    /**
     * Upper bound on tracked markers; add() evicts the marker with the earliest expiry once this
     * is reached.
     */
    private static final int MAX_MARKERS = 1024;
    /**
     * Length of the ECHO position history, and also the divisor that renderEcho uses to turn a
     * sample's age into a 0..1 fade.
     */
    private static final int MAX_HISTORY_SAMPLES = 10;
    /**
     * Candidates past this count, or farther than SPECTRAL_MODEL_DISTANCE_SQR, get the cheap
     * diamond fallback instead of the tinted model copy.
     */
    private static final int MAX_SPECTRAL_OVERLAYS_PER_FRAME = 24;
    private static final double SPECTRAL_MODEL_DISTANCE_SQR = 48.0 * 48.0;
    /**
     * Comet, echo and orbit candidates beyond their caps draw nothing in that frame; Rift has no
     * cap.
     */
    private static final int MAX_COMET_TRAILS_PER_FRAME = 96;
    private static final int MAX_ECHO_TRAILS_PER_FRAME = 64;
    private static final int MAX_ORBIT_EFFECTS_PER_FRAME = 64;
    /**
     * Once the texture cache holds this many render types, resolveTexture clears it completely
     * before inserting.
     */
    private static final int MAX_RENDER_TYPE_TEXTURE_CACHE = 256;
    private static final double TWO_PI = Math.PI * 2.0;
    /**
     * The three reflection handles below are null when lookup fails, and resolveTextureUncached
     * then returns an empty texture for every render type.
     */
    private static final Field RENDER_TYPE_STATE = findRenderTypeStateField();
    private static final Field COMPOSITE_STATE_TEXTURE = findCompositeStateTextureField();
    private static final Method CUTOUT_TEXTURE = findCutoutTextureMethod();
    /**
     * Keyed by entity id; each Marker also holds the projectile UUID, so a reused entity id that
     * belongs to another entity is detected and dropped.
     */
    private static final Map<Integer, Marker> MARKERS = new HashMap<>();
    /**
     * Identity-keyed by RenderType instance. Unresolvable types are cached as Optional.empty(), so
     * a null from get() always means "not looked up yet".
     */
    private static final Map<RenderType, Optional<ResourceLocation>> RENDER_TYPE_TEXTURES = new IdentityHashMap<>();
    /**
     * Per-thread pool of candidate objects, so render() allocates no new candidate objects once
     * the pool has grown.
     */
    private static final ThreadLocal<RenderCandidateBuffer> RENDER_CANDIDATES = ThreadLocal.withInitial(RenderCandidateBuffer::new);
    /**
     * Nearest first, so the per-frame caps go to the closest projectiles; equal distances put the
     * later expiry first.
     */
    private static final Comparator<RenderCandidate> RENDER_CANDIDATE_ORDER =
            Comparator.comparingDouble(RenderCandidate::distanceSqr)
                    .thenComparing(Comparator.comparingLong((RenderCandidate candidate) -> candidate.marker.expireGameTime).reversed());
    /**
     * The level that MARKERS and the texture cache belong to; compared by identity in
     * synchronizeLevel.
     */
    private static ClientLevel activeLevel;
    /**
     * Counts render() passes. It is reset to 0 on a level change and matched against
     * Marker.suppressedForRenderPass.
     */
    private static long renderPassSequence;

    private PhantomProjectileVisualManager() {
    }

    /**
     * A marker for the same entity id and the same projectile UUID is refreshed in place. Any
     * other packet creates a fresh marker that takes over the id, replacing any marker for an
     * older projectile.
     */
    public static void add(PacketPhantomProjectileVisual packet) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        synchronizeLevel(level);
        // Packets expiring before the current game time are dropped; an expiry equal to now is
        // still accepted.
        if (level == null || packet.expireGameTime() < level.getGameTime()) {
            return;
        }

        Marker current = MARKERS.get(packet.entityId());
        // Updating in place keeps the echo history and the overlayRendererFailed flag;
        // Marker.update itself ignores packets with an older expiry.
        if (current != null && current.projectileId.equals(packet.projectileId())) {
            current.update(packet);
            return;
        }
        // Eviction happens before the put so the map never grows past MAX_MARKERS.
        if (MARKERS.size() >= MAX_MARKERS) {
            evictOldestMarker();
        }
        MARKERS.put(packet.entityId(), new Marker(packet));
    }

    /**
     * Runs once per client tick. It removes expired markers and markers whose entity is no longer
     * the same live projectile, and it samples ECHO history.
     */
    public static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        synchronizeLevel(level);
        if (level == null || MARKERS.isEmpty()) {
            return;
        }

        long now = level.getGameTime();
        Iterator<Map.Entry<Integer, Marker>> markers = MARKERS.entrySet().iterator();
        while (markers.hasNext()) {
            Map.Entry<Integer, Marker> entry = markers.next();
            Marker marker = entry.getValue();
            if (marker.expireGameTime < now) {
                markers.remove();
                continue;
            }

            Entity entity = level.getEntity(entry.getKey());
            // An entity not present in the level leaves its marker in place; the marker is dropped
            // only once it expires.
            if (entity == null) {
                continue;
            }
            if (!(entity instanceof Projectile projectile)
                    || entity.isRemoved()
                    || !marker.projectileId.equals(entity.getUUID())) {
                markers.remove();
                continue;
            }
            // Only ECHO markers keep history, and any other mode discards it, so switching modes
            // starts with an empty trail.
            if (marker.visualMode == PhantomEquipmentRules.BowVisualMode.ECHO) {
                marker.sample(projectile, now);
            } else {
                marker.clearHistory();
            }
        }
    }

    /**
     * A marker whose renderEnabled is false hides the projectile completely, including the vanilla
     * model.
     */
    public static boolean shouldHideEntireRender(Entity entity) {
        Marker marker = activeMarker(entity);
        return marker != null && !marker.renderEnabled;
    }

    /**
     * Returns true only for an enabled marker whose mode replaces the base model and whose
     * projectile is within 128 blocks of the camera.
     */
    public static boolean shouldSuppressBaseModel(Entity entity) {
        Marker marker = activeMarker(entity);
        if (marker == null
                || !marker.renderEnabled
                || !marker.visualMode.replacesBaseModel()) {
            return false;
        }
        // Keep far away projectiles vanilla. The selected visual will be drawn
        // after the vanilla model has been suppressed below.
        Vec3 cameraPosition = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        boolean suppress = entity.distanceToSqr(cameraPosition) <= MAX_RENDER_DISTANCE_SQR;
        if (suppress) {
            // render() increments renderPassSequence before comparing, so stamping sequence + 1
            // here marks the pass that is about to run. This must be called during entity
            // rendering, before render() in the same frame, for RIFT to draw.
            marker.suppressedForRenderPass = renderPassSequence + 1L;
        }
        return suppress;
    }

    /**
     * Percent to factor: a renderScalePercent of 150 yields 1.5F, and no marker or a disabled one
     * yields 1.0F.
     */
    public static float baseRenderScale(Entity entity) {
        Marker marker = activeMarker(entity);
        return marker == null || !marker.renderEnabled ? 1.0F : marker.renderScalePercent / 100.0F;
    }

    /**
     * Two phases: filter MARKERS into pooled candidates, then sort them and draw each by its mode.
     * The dragonRays batch and the candidate pool are released in the finally blocks whatever
     * happens.
     */
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || MARKERS.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        synchronizeLevel(level);
        // Checked again because synchronizeLevel may just have cleared every marker.
        if (level == null || MARKERS.isEmpty()) {
            return;
        }

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long now = level.getGameTime();
        // Pre-increment, so this value equals the stamp that shouldSuppressBaseModel wrote in this
        // frame.
        long currentRenderPass = ++renderPassSequence;
        // Fractional game time that drives every animated phase, so effects move smoothly between
        // ticks.
        double animationTime = now + partialTick;
        Vec3 cameraPosition = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();

        // Set whenever geometry may have gone into the shared dragonRays buffer, so endBatch runs
        // only when something was drawn into it.
        boolean usedDragonRays = false;
        int spectralOverlays = 0;
        int cometTrails = 0;
        int echoTrails = 0;
        int orbitEffects = 0;

        RenderCandidateBuffer candidateBuffer = RENDER_CANDIDATES.get();
        // begin() clears anything left from an earlier pass and reserves room for every marker.
        ArrayList<RenderCandidate> candidates = candidateBuffer.begin(Math.min(MARKERS.size(), MAX_MARKERS));
        try {
            Iterator<Map.Entry<Integer, Marker>> markers = MARKERS.entrySet().iterator();
            while (markers.hasNext()) {
                Map.Entry<Integer, Marker> entry = markers.next();
                Marker marker = entry.getValue();
                // The same pruning as tick(), repeated because render() can run several times
                // between ticks.
                if (marker.expireGameTime < now) {
                    markers.remove();
                    continue;
                }

                Entity entity = level.getEntity(entry.getKey());
                if (entity == null) {
                    continue;
                }
                if (!(entity instanceof Projectile projectile)
                        || entity.isRemoved()
                        || !marker.projectileId.equals(entity.getUUID())) {
                    markers.remove();
                    continue;
                }
                // Disabled, OFF and far projectiles are skipped without being removed.
                if (!marker.renderEnabled
                        || marker.visualMode == PhantomEquipmentRules.BowVisualMode.OFF
                        || entity.distanceToSqr(cameraPosition) > MAX_RENDER_DISTANCE_SQR) {
                    continue;
                }
                if (marker.visualMode == PhantomEquipmentRules.BowVisualMode.RIFT
                        && marker.suppressedForRenderPass != currentRenderPass) {
                    // The base model was not suppressed in this pass; drawing
                    // Rift as well would show two projectiles at once.
                    continue;
                }

                // Position and frame are computed once here and reused by the draw phase and its
                // bounds test.
                Vec3 position = interpolatedPosition(projectile, partialTick);
                Frame frame = frameFor(projectile);
                double scale = marker.renderScalePercent / 100.0;
                AABB visualBounds = visualBounds(projectile, marker, frame, scale);
                // RIFT skips the frustum test; it was already required to match this pass's
                // suppression stamp.
                if (marker.visualMode != PhantomEquipmentRules.BowVisualMode.RIFT
                        && !event.getFrustum().isVisible(visualBounds)) {
                    continue;
                }
                candidateBuffer.add(projectile, marker, position, frame, entity.distanceToSqr(cameraPosition));
            }
            if (candidates.size() > 1) {
                candidates.sort(RENDER_CANDIDATE_ORDER);
            }

            for (RenderCandidate candidate : candidates) {
                Projectile projectile = candidate.projectile;
                Marker marker = candidate.marker;
                Vec3 position = candidate.position;
                Frame frame = candidate.frame;
                switch (marker.visualMode) {
                    case SPECTRAL -> {
                        // The full model copy needs a free slot under the cap, a distance of 48
                        // blocks or less, no earlier failure or shown name, and the dispatcher's
                        // own visibility check; the uncapped diamond fallback covers every other
                        // case.
                        if (spectralOverlays < MAX_SPECTRAL_OVERLAYS_PER_FRAME
                                && candidate.distanceSqr <= SPECTRAL_MODEL_DISTANCE_SQR
                                && canAttemptSpectralModel(projectile, marker)
                                && dispatcher.shouldRender(projectile, event.getFrustum(), cameraPosition.x, cameraPosition.y, cameraPosition.z)) {
                            spectralOverlays++;
                            usedDragonRays = true;
                            usedDragonRays |= renderSpectral(dispatcher, projectile, marker, partialTick, position, cameraPosition, poseStack, buffers);
                        } else {
                            usedDragonRays = true;
                            renderSpectralFallback(poseStack, buffers, marker, position, frame, cameraPosition);
                        }
                    }
                    case COMET -> {
                        // Post-increment against the cap lets exactly 96 trails draw; the counter
                        // keeps rising afterwards with no further effect.
                        if (cometTrails++ < MAX_COMET_TRAILS_PER_FRAME) {
                            usedDragonRays = true;
                            renderComet(poseStack, buffers, projectile, marker, position, frame, cameraPosition, animationTime);
                        }
                    }
                    case ECHO -> {
                        if (echoTrails++ < MAX_ECHO_TRAILS_PER_FRAME) {
                            usedDragonRays = true;
                            renderEcho(poseStack, buffers, projectile, marker, position, frame, cameraPosition, animationTime);
                        }
                    }
                    case ORBIT -> {
                        if (orbitEffects++ < MAX_ORBIT_EFFECTS_PER_FRAME) {
                            usedDragonRays = true;
                            renderOrbit(poseStack, buffers, marker, position, frame, cameraPosition, animationTime);
                        }
                    }
                    case RIFT -> {
                        usedDragonRays = true;
                        renderRift(poseStack, buffers, marker, position, frame, cameraPosition, animationTime);
                    }
                    case OFF -> {
                        // Already filtered before candidate creation.
                    }
                }
            }
        } finally {
            try {
                // Flushes the shared dragonRays batch even when a draw threw. The nested finally
                // still clears the candidate pool, so no projectile references outlive the pass.
                if (usedDragonRays) {
                    buffers.endBatch(RenderType.dragonRays());
                }
            } finally {
                candidateBuffer.finish();
            }
        }
    }

    /**
     * Named projectiles and markers whose overlay failed before go straight to the fallback.
     */
    private static boolean canAttemptSpectralModel(Projectile projectile, Marker marker) {
        return !marker.overlayRendererFailed
                && !projectile.hasCustomName()
                && !projectile.shouldShowName();
    }

    /**
     * Box used for frustum culling. The projectile box is inflated by 1.25 * scale and stretched 5
     * * sqrt(scale) behind the projectile; at scale 1 that is 1.25 each way and 5 blocks back, and
     * at scale 4 it is 5 and 10.
     */
    private static AABB visualBounds(Projectile projectile, Marker marker, Frame frame, double scale) {
        AABB base = projectile.getBoundingBox()
                .inflate(1.25 * scale)
                .expandTowards(frame.forward.scale(-5.0 * Math.sqrt(scale)));
        if (marker.visualMode != PhantomEquipmentRules.BowVisualMode.ECHO || marker.history.isEmpty()) {
            return base;
        }

        // ECHO boxes also take in every history sample, padded by max(0.25, 0.35 * scale); at
        // scale 2 the padding is 0.7.
        double padding = Math.max(0.25, 0.35 * scale);
        double minimumX = base.minX;
        double minimumY = base.minY;
        double minimumZ = base.minZ;
        double maximumX = base.maxX;
        double maximumY = base.maxY;
        double maximumZ = base.maxZ;
        for (PositionSample sample : marker.history) {
            minimumX = Math.min(minimumX, sample.position.x - padding);
            minimumY = Math.min(minimumY, sample.position.y - padding);
            minimumZ = Math.min(minimumZ, sample.position.z - padding);
            maximumX = Math.max(maximumX, sample.position.x + padding);
            maximumY = Math.max(maximumY, sample.position.y + padding);
            maximumZ = Math.max(maximumZ, sample.position.z + padding);
        }
        return new AABB(minimumX, minimumY, minimumZ, maximumX, maximumY, maximumZ);
    }

    /**
     * Draws a tinted, translucent copy of the projectile model into a private
     * buffer. Returns true when the dragon-rays fallback was used instead.
     */
    private static boolean renderSpectral(EntityRenderDispatcher dispatcher,
            Projectile projectile, Marker marker, float partialTick, Vec3 position,
            Vec3 cameraPosition, PoseStack poseStack, MultiBufferSource.BufferSource buffers) {
        if (marker.overlayRendererFailed) {
            renderSpectralFallback(poseStack, buffers, marker, position, frameFor(projectile), cameraPosition);
            return true;
        }
        // Projectiles that show a name use the dragon-rays fallback instead of
        // the model overlay.
        if (projectile.hasCustomName() || projectile.shouldShowName()) {
            renderSpectralFallback(poseStack, buffers, marker, position, frameFor(projectile), cameraPosition);
            return true;
        }

        // Kept outside the try so the catch block can free the private buffers if rendering
        // throws.
        IsolatedTintedBufferSource overlayBuffers = null;
        try {
            EntityRenderer<? super Projectile> renderer = dispatcher.getRenderer(projectile);
            ResourceLocation texture = renderer.getTextureLocation(projectile);
            // A null texture is treated as a lasting failure for this marker.
            if (texture == null) {
                marker.overlayRendererFailed = true;
                renderSpectralFallback(poseStack, buffers, marker, position, frameFor(projectile), cameraPosition);
                return true;
            }
            Vec3 renderOffset = renderer.getRenderOffset(projectile, partialTick);
            // Camera-relative position plus the renderer's own offset; the event's pose stack is
            // not used for the model.
            Vec3 relative = position.subtract(cameraPosition).add(renderOffset);
            float yaw = Mth.lerp(partialTick, projectile.yRotO, projectile.getYRot());
            overlayBuffers = new IsolatedTintedBufferSource(
                    texture,
                    SPECTRAL_RED,
                    SPECTRAL_GREEN,
                    SPECTRAL_BLUE,
                    SPECTRAL_OVERLAY_ALPHA);
            PoseStack isolatedPoseStack = new PoseStack();
            isolatedPoseStack.translate(relative.x, relative.y, relative.z);
            // Overlay scale times marker scale: at 150% this is 1.045 * 1.5 = 1.5675.
            float scale = SPECTRAL_OVERLAY_SCALE * marker.renderScalePercent / 100.0F;
            isolatedPoseStack.scale(scale, scale, scale);
            renderer.render(projectile, yaw, partialTick, isolatedPoseStack, overlayBuffers, renderer.getPackedLightCoords(projectile, partialTick));
            // Builds, draws and releases the private buffers.
            overlayBuffers.flush();
            return false;
        } catch (RuntimeException | LinkageError ignored) {
            // Remember the failure so later frames use the fallback directly.
            if (overlayBuffers != null) {
                overlayBuffers.close();
            }
            marker.overlayRendererFailed = true;
            renderSpectralFallback(poseStack, buffers, marker, position, frameFor(projectile), cameraPosition);
            return true;
        }
    }

    /**
     * Two crossed diamonds, one in the forward/right plane and one in the forward/up plane. At
     * 100% they are 0.48 by 0.17 and 0.3936 by 0.1394 half-extents.
     */
    private static void renderSpectralFallback(PoseStack poseStack, MultiBufferSource buffers,
            Marker marker, Vec3 position, Frame frame, Vec3 cameraPosition) {
        VertexConsumer consumer = buffers.getBuffer(RenderType.dragonRays());
        PoseStack.Pose pose = poseStack.last();
        double scale = marker.renderScalePercent / 100.0;
        Vec3 center = position.subtract(cameraPosition);
        double length = 0.48 * scale;
        double width = 0.17 * scale;
        emitDiamond(consumer, pose, center, frame.forward, frame.right, length, width, 118, 220, 255, 118);
        emitDiamond(consumer, pose, center, frame.forward, frame.up, length * 0.82, width * 0.82, 202, 246, 255, 92);
    }

    /**
     * Two twisting ribbons half a turn apart plus a two-diamond head. Trail length is (1.35 +
     * min(3.25, 0.92 * speed)) * sqrt(scale); a speed of 3 at scale 1 gives 1.35 + 2.76 = 4.11
     * blocks, and speeds above about 3.53 reach the 4.6 maximum.
     */
    private static void renderComet(PoseStack poseStack, MultiBufferSource buffers,
            Projectile projectile, Marker marker, Vec3 position, Frame frame,
            Vec3 cameraPosition, double animationTime) {
        VertexConsumer consumer = buffers.getBuffer(RenderType.dragonRays());
        PoseStack.Pose pose = poseStack.last();
        double scale = marker.renderScalePercent / 100.0;
        // The trail grows with the projectile's speed, up to a fixed cap.
        double speed = projectile.getDeltaMovement().length();
        double length = (1.35 + Math.min(3.25, speed * 0.92)) * Math.sqrt(scale);
        // Beyond 64 blocks the ribbons use 7 segments instead of 12, which costs fewer triangles.
        int segments = projectile.distanceToSqr(cameraPosition) > 64.0 * 64.0 ? 7 : 12;
        // A per-UUID phase offset, so trails of different projectiles do not wave in step.
        double phase = animationTime * 0.42 + seedPhase(marker.projectileId);

        emitCometRibbon(consumer, pose, position, frame, cameraPosition, length, 0.105 * scale, segments,
                phase, 72, 230, 255, 184, 0.0);
        emitCometRibbon(consumer, pose, position, frame, cameraPosition, length * 0.88, 0.075 * scale, segments,
                phase + Math.PI, 157, 112, 255, 148, Math.PI / 2.0);

        Vec3 center = position.subtract(cameraPosition);
        emitDiamond(consumer, pose, center, frame.forward, frame.right, 0.42 * scale, 0.13 * scale, 190, 252, 255, 205);
        emitDiamond(consumer, pose, center, frame.forward, frame.up, 0.34 * scale, 0.09 * scale, 255, 255, 255, 220);
    }

    /**
     * Fraction 0 is at the projectile and 1 at the tail end. Width grows from 0.42 to 1.30 times
     * baseWidth, and alpha fades as (1 - f)^0.72 down to 0 at the tail. With 12 segments, segment
     * 0 joins fractions 0 and 1/12.
     */
    private static void emitCometRibbon(VertexConsumer consumer, PoseStack.Pose pose,
            Vec3 position, Frame frame, Vec3 cameraPosition, double length, double baseWidth,
            int segments, double phase, int red, int green, int blue, int alpha, double sidePhase) {
        for (int segment = 0; segment < segments; segment++) {
            double newerFraction = segment / (double) segments;
            double olderFraction = (segment + 1.0) / segments;
            Vec3 newerCenter = cometPoint(position, frame, length, baseWidth, newerFraction, phase, sidePhase)
                    .subtract(cameraPosition);
            Vec3 olderCenter = cometPoint(position, frame, length, baseWidth, olderFraction, phase, sidePhase)
                    .subtract(cameraPosition);
            Vec3 newerSide = cometSide(frame, newerFraction, phase, sidePhase);
            Vec3 olderSide = cometSide(frame, olderFraction, phase, sidePhase);
            double newerWidth = baseWidth * (0.42 + newerFraction * 0.88);
            double olderWidth = baseWidth * (0.42 + olderFraction * 0.88);
            int newerAlpha = Mth.clamp((int) Math.round(alpha * Math.pow(1.0 - newerFraction, 0.72)), 0, 255);
            int olderAlpha = Mth.clamp((int) Math.round(alpha * Math.pow(1.0 - olderFraction, 0.72)), 0, 255);
            emitDoubleSidedQuad(consumer, pose,
                    newerCenter.subtract(newerSide.scale(newerWidth)),
                    newerCenter.add(newerSide.scale(newerWidth)),
                    olderCenter.add(olderSide.scale(olderWidth)),
                    olderCenter.subtract(olderSide.scale(olderWidth)),
                    red, green, blue, newerAlpha, olderAlpha);
        }
    }

    /**
     * Steps back along forward by length * fraction and sways sideways and vertically. The spread
     * grows from 0.35 to 2.45 times the width along the trail, and the vertical sway is scaled by
     * 0.72 with a slower wave.
     */
    private static Vec3 cometPoint(Vec3 position, Frame frame, double length, double width,
            double fraction, double phase, double sidePhase) {
        double wave = phase + fraction * 8.5 + sidePhase;
        double spread = width * (0.35 + fraction * 2.1);
        return position
                .subtract(frame.forward.scale(length * fraction))
                .add(frame.right.scale(Math.sin(wave) * spread))
                .add(frame.up.scale(Math.cos(wave * 0.83) * spread * 0.72));
    }

    /**
     * Cross direction of the ribbon at this fraction. It rotates with the same wave as cometPoint,
     * so the ribbon twists along its length.
     */
    private static Vec3 cometSide(Frame frame, double fraction, double phase, double sidePhase) {
        double wave = phase + fraction * 8.5 + sidePhase;
        return frame.right.scale(Math.cos(wave)).add(frame.up.scale(Math.sin(wave))).normalize();
    }

    /**
     * Walks the history newest first and draws up to 6 echoes. Samples within 0.1 block of the
     * previous point are skipped without moving that point. Each echo links back to the newer
     * point, so together they form a chain ending at the projectile.
     */
    private static void renderEcho(PoseStack poseStack, MultiBufferSource buffers,
            Projectile projectile, Marker marker, Vec3 position, Frame frame,
            Vec3 cameraPosition, double animationTime) {
        VertexConsumer consumer = buffers.getBuffer(RenderType.dragonRays());
        PoseStack.Pose pose = poseStack.last();
        double scale = marker.renderScalePercent / 100.0;
        Iterator<PositionSample> samples = marker.history.descendingIterator();
        Vec3 newer = position;
        int echoIndex = 0;
        while (samples.hasNext() && echoIndex < 6) {
            PositionSample sample = samples.next();
            if (sample.position.distanceToSqr(newer) < 0.01) {
                continue;
            }

            // Age runs over 10 ticks. At age 0.5 the alpha is 86, red 143 and green 179, and alpha
            // never drops below 18.
            double age = Mth.clamp((animationTime - sample.gameTime) / (double) MAX_HISTORY_SAMPLES, 0.0, 1.0);
            int alpha = Mth.clamp((int) Math.round(172.0 * (1.0 - age)), 18, 172);
            int red = Mth.clamp((int) Math.round(92.0 + age * 102.0), 0, 255);
            int green = Mth.clamp((int) Math.round(224.0 - age * 90.0), 0, 255);
            int blue = 255;
            Vec3 echoDirection = newer.subtract(sample.position);
            // Coincident points give no direction, so the projectile's own forward is used.
            if (echoDirection.lengthSqr() < 1.0e-6) {
                echoDirection = frame.forward;
            } else {
                echoDirection = echoDirection.normalize();
            }
            Frame echoFrame = frameForDirection(echoDirection);
            double pulse = 0.82 + 0.18 * Math.sin(animationTime * 0.75 + echoIndex * 1.7 + seedPhase(marker.projectileId));
            Vec3 center = sample.position.subtract(cameraPosition);
            emitDiamond(consumer, pose, center, echoFrame.forward, echoFrame.right,
                    0.36 * scale * pulse, 0.13 * scale, red, green, blue, alpha);
            emitDiamond(consumer, pose, center, echoFrame.forward, echoFrame.up,
                    0.28 * scale * pulse, 0.075 * scale, 210, 244, 255, Math.max(12, alpha - 30));
            emitEchoLink(consumer, pose, newer.subtract(cameraPosition), center, echoFrame.right,
                    0.024 * scale, red, green, blue, Math.max(10, alpha / 2));

            newer = sample.position;
            echoIndex++;
        }

        // Without usable history, for example right after a mode switch, a single diamond marks
        // the projectile.
        if (echoIndex == 0) {
            Vec3 center = position.subtract(cameraPosition);
            emitDiamond(consumer, pose, center, frame.forward, frame.right,
                    0.42 * scale, 0.14 * scale, 126, 220, 255, 124);
        }
    }

    /**
     * Tapered link: the older end is 0.55 times as wide and fades to a third of the alpha.
     */
    private static void emitEchoLink(VertexConsumer consumer, PoseStack.Pose pose, Vec3 newer,
            Vec3 older, Vec3 side, double width, int red, int green, int blue, int alpha) {
        emitDoubleSidedQuad(consumer, pose,
                newer.subtract(side.scale(width)),
                newer.add(side.scale(width)),
                older.add(side.scale(width * 0.55)),
                older.subtract(side.scale(width * 0.55)),
                red, green, blue, alpha, Math.max(0, alpha / 3));
    }

    /**
     * Three rings and three satellites. The front ring spins with phase; the rear ring uses a
     * basis turned 90 degrees and spins the other way at 1.17 times the rate; the centre ring's
     * basis is turned 45 degrees and spins at 1.53 times the rate.
     */
    private static void renderOrbit(PoseStack poseStack, MultiBufferSource buffers,
            Marker marker, Vec3 position, Frame frame, Vec3 cameraPosition, double animationTime) {
        VertexConsumer consumer = buffers.getBuffer(RenderType.dragonRays());
        PoseStack.Pose pose = poseStack.last();
        double scale = marker.renderScalePercent / 100.0;
        double phase = animationTime * 0.34 + seedPhase(marker.projectileId);
        Vec3 center = position.subtract(cameraPosition);

        emitOrbitRing(consumer, pose, center.add(frame.forward.scale(0.12 * scale)), frame, 0.32 * scale,
                0.024 * scale, phase, 82, 236, 255, 152);
        emitOrbitRing(consumer, pose, center.subtract(frame.forward.scale(0.10 * scale)), new Frame(frame.forward, frame.up, frame.right.scale(-1.0)),
                0.42 * scale, 0.021 * scale, -phase * 1.17, 188, 116, 255, 138);
        emitOrbitRing(consumer, pose, center, new Frame(frame.forward, frame.right.add(frame.up).normalize(), frame.up.subtract(frame.right).normalize()),
                0.25 * scale, 0.018 * scale, phase * 1.53, 255, 222, 122, 126);

        // Satellites start 120 degrees apart on radii 0.34, 0.375 and 0.41 times the scale, spin
        // at slightly different rates and bob along forward. Their colours are (160,236,255),
        // (160,154,255) and (255,236,255).
        for (int satellite = 0; satellite < 3; satellite++) {
            double angle = phase * (1.0 + satellite * 0.16) + satellite * TWO_PI / 3.0;
            double radius = (0.34 + satellite * 0.035) * scale;
            Vec3 satelliteCenter = center
                    .add(frame.right.scale(Math.cos(angle) * radius))
                    .add(frame.up.scale(Math.sin(angle) * radius))
                    .add(frame.forward.scale(Math.sin(angle * 2.0) * 0.08 * scale));
            emitDiamond(consumer, pose, satelliteCenter, frame.forward, frame.right,
                    0.11 * scale, 0.052 * scale, satellite == 2 ? 255 : 160, satellite == 1 ? 154 : 236, 255, 176);
        }
    }

    /**
     * Sixteen quads, each spanning radius - width to radius + width between two angles; each
     * vertex is shifted along forward by sin(2a + phase) * 0.16 * radius so the ring wobbles.
     */
    private static void emitOrbitRing(VertexConsumer consumer, PoseStack.Pose pose, Vec3 center,
            Frame frame, double radius, double width, double phase, int red, int green, int blue, int alpha) {
        final int segments = 16;
        for (int segment = 0; segment < segments; segment++) {
            double angle0 = phase + TWO_PI * segment / segments;
            double angle1 = phase + TWO_PI * (segment + 1.0) / segments;
            Vec3 radial0 = frame.right.scale(Math.cos(angle0)).add(frame.up.scale(Math.sin(angle0)));
            Vec3 radial1 = frame.right.scale(Math.cos(angle1)).add(frame.up.scale(Math.sin(angle1)));
            double warp0 = Math.sin(angle0 * 2.0 + phase) * radius * 0.16;
            double warp1 = Math.sin(angle1 * 2.0 + phase) * radius * 0.16;
            Vec3 inner0 = center.add(radial0.scale(radius - width)).add(frame.forward.scale(warp0));
            Vec3 outer0 = center.add(radial0.scale(radius + width)).add(frame.forward.scale(warp0));
            Vec3 inner1 = center.add(radial1.scale(radius - width)).add(frame.forward.scale(warp1));
            Vec3 outer1 = center.add(radial1.scale(radius + width)).add(frame.forward.scale(warp1));
            emitDoubleSidedQuad(consumer, pose, inner0, outer0, outer1, inner1, red, green, blue, alpha, alpha);
        }
    }

    /**
     * Two crossed outer kites reach from 0.62 ahead to 0.72 behind with a half-width of 0.2, and
     * two brighter core kites span 0.48 each way with a half-width of 0.066. Four shards orbit
     * behind them.
     */
    private static void renderRift(PoseStack poseStack, MultiBufferSource buffers,
            Marker marker, Vec3 position, Frame frame, Vec3 cameraPosition, double animationTime) {
        VertexConsumer consumer = buffers.getBuffer(RenderType.dragonRays());
        PoseStack.Pose pose = poseStack.last();
        double scale = marker.renderScalePercent / 100.0;
        double phase = animationTime * 0.58 + seedPhase(marker.projectileId);
        Vec3 center = position.subtract(cameraPosition);
        Vec3 nose = center.add(frame.forward.scale(0.62 * scale));
        Vec3 tail = center.subtract(frame.forward.scale(0.72 * scale));
        Vec3 right = frame.right.scale(0.20 * scale);
        Vec3 up = frame.up.scale(0.20 * scale);

        emitDoubleSidedQuad(consumer, pose, nose, center.add(right), tail, center.subtract(right),
                88, 28, 184, 214, 82);
        emitDoubleSidedQuad(consumer, pose, nose, center.add(up), tail, center.subtract(up),
                35, 12, 92, 224, 92);
        Vec3 coreNose = center.add(frame.forward.scale(0.48 * scale));
        Vec3 coreTail = center.subtract(frame.forward.scale(0.48 * scale));
        Vec3 coreRight = frame.right.scale(0.066 * scale);
        Vec3 coreUp = frame.up.scale(0.066 * scale);
        emitDoubleSidedQuad(consumer, pose, coreNose, center.add(coreRight), coreTail, center.subtract(coreRight),
                232, 204, 255, 232, 124);
        emitDoubleSidedQuad(consumer, pose, coreNose, center.add(coreUp), coreTail, center.subtract(coreUp),
                255, 248, 255, 242, 132);

        // Shards sit 90 degrees apart, each farther back and farther out than the last; their
        // alpha steps 172, 148, 124, 100, so the floor of 54 is never reached.
        for (int shard = 0; shard < 4; shard++) {
            double angle = phase + shard * Math.PI * 0.5;
            Vec3 radial = frame.right.scale(Math.cos(angle)).add(frame.up.scale(Math.sin(angle)));
            Vec3 tangent = frame.right.scale(-Math.sin(angle)).add(frame.up.scale(Math.cos(angle)));
            Vec3 shardCenter = center
                    .subtract(frame.forward.scale((0.24 + shard * 0.11) * scale))
                    .add(radial.scale((0.18 + shard * 0.025) * scale));
            emitDiamond(consumer, pose, shardCenter, frame.forward, tangent,
                    (0.16 + shard * 0.018) * scale, (0.052 + shard * 0.008) * scale,
                    142, 72, 244, Math.max(54, 172 - shard * 24));
        }
    }

    /**
     * Quad with its vertices in order tip, right, tail, left; tip and right carry full alpha,
     * while tail and left carry half.
     */
    private static void emitDiamond(VertexConsumer consumer, PoseStack.Pose pose, Vec3 center,
            Vec3 longAxis, Vec3 widthAxis, double halfLength, double halfWidth,
            int red, int green, int blue, int alpha) {
        Vec3 tip = center.add(longAxis.scale(halfLength));
        Vec3 right = center.add(widthAxis.scale(halfWidth));
        Vec3 tail = center.subtract(longAxis.scale(halfLength));
        Vec3 left = center.subtract(widthAxis.scale(halfWidth));
        emitDoubleSidedQuad(consumer, pose, tip, right, tail, left, red, green, blue, alpha, Math.max(0, alpha / 2));
    }

    /**
     * Writes the quad as two triangles in one winding and the same two in reverse, 12 vertices in
     * total, so it shows from both sides. The first two corners carry leadingAlpha and the last
     * two carry trailingAlpha in every triangle.
     */
    private static void emitDoubleSidedQuad(VertexConsumer consumer, PoseStack.Pose pose,
            Vec3 first, Vec3 second, Vec3 third, Vec3 fourth, int red, int green, int blue,
            int leadingAlpha, int trailingAlpha) {
        emitTriangle(consumer, pose, first, second, third, red, green, blue, leadingAlpha, leadingAlpha, trailingAlpha);
        emitTriangle(consumer, pose, first, third, fourth, red, green, blue, leadingAlpha, trailingAlpha, trailingAlpha);
        emitTriangle(consumer, pose, third, second, first, red, green, blue, trailingAlpha, leadingAlpha, leadingAlpha);
        emitTriangle(consumer, pose, fourth, third, first, red, green, blue, trailingAlpha, trailingAlpha, leadingAlpha);
    }

    /**
     * Coordinates arrive already camera-relative and are narrowed to float here; alpha is clamped
     * into 0..255.
     */
    private static void emitTriangle(VertexConsumer consumer, PoseStack.Pose pose,
            Vec3 first, Vec3 second, Vec3 third, int red, int green, int blue,
            int firstAlpha, int secondAlpha, int thirdAlpha) {
        consumer.addVertex(pose, (float) first.x, (float) first.y, (float) first.z)
                .setColor(red, green, blue, Mth.clamp(firstAlpha, 0, 255));
        consumer.addVertex(pose, (float) second.x, (float) second.y, (float) second.z)
                .setColor(red, green, blue, Mth.clamp(secondAlpha, 0, 255));
        consumer.addVertex(pose, (float) third.x, (float) third.y, (float) third.z)
                .setColor(red, green, blue, Mth.clamp(thirdAlpha, 0, 255));
    }

    private static Vec3 interpolatedPosition(Projectile projectile, float partialTick) {
        return new Vec3(
                Mth.lerp(partialTick, projectile.xOld, projectile.getX()),
                Mth.lerp(partialTick, projectile.yOld, projectile.getY()),
                Mth.lerp(partialTick, projectile.zOld, projectile.getZ()));
    }

    /**
     * Direction comes from motion, then from the last tick's position change, then from rotation,
     * so a stopped projectile still gets a usable frame.
     */
    private static Frame frameFor(Projectile projectile) {
        Vec3 direction = projectile.getDeltaMovement();
        if (direction.lengthSqr() < 1.0e-6) {
            direction = new Vec3(projectile.getX() - projectile.xOld, projectile.getY() - projectile.yOld, projectile.getZ() - projectile.zOld);
        }
        if (direction.lengthSqr() < 1.0e-6) {
            double yaw = Math.toRadians(projectile.getYRot());
            double pitch = Math.toRadians(projectile.getXRot());
            // Projectile rotation is taken from motion: yaw 0 faces +Z, and positive pitch faces up.
            direction = new Vec3(Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        }
        return frameForDirection(direction);
    }

    /**
     * Builds an orthonormal basis. A zero direction becomes +Z, and a near-vertical forward (|y| >
     * 0.92) uses +X as the reference so the cross product does not collapse. For forward (0,0,1)
     * the result is right (-1,0,0) and up (0,1,0).
     */
    private static Frame frameForDirection(Vec3 direction) {
        Vec3 forward = direction.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : direction.normalize();
        Vec3 referenceUp = Math.abs(forward.y) > 0.92 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 right = forward.cross(referenceUp);
        if (right.lengthSqr() < 1.0e-6) {
            right = new Vec3(1.0, 0.0, 0.0);
        } else {
            right = right.normalize();
        }
        Vec3 up = right.cross(forward).normalize();
        return new Frame(forward, right, up);
    }

    /**
     * Folds both UUID halves together, takes 16 bits above bit 11 and maps 0..65535 onto 0..2π,
     * giving each projectile a fixed phase.
     */
    private static double seedPhase(UUID projectileId) {
        long mixed = projectileId.getMostSignificantBits()
                ^ Long.rotateLeft(projectileId.getLeastSignificantBits(), 17);
        return ((mixed >>> 11) & 0xFFFFL) / 65535.0 * TWO_PI;
    }

    /**
     * Finds the nested render-type class by simple name and makes its state field accessible; any
     * failure yields null.
     */
    private static Field findRenderTypeStateField() {
        try {
            for (Class<?> nestedClass : RenderType.class.getDeclaredClasses()) {
                if ("CompositeRenderType".equals(nestedClass.getSimpleName())) {
                    return findAccessibleField(nestedClass, "state");
                }
            }
            return null;
        } catch (RuntimeException | LinkageError exception) {
            return null;
        }
    }

    /**
     * The same lookup for the texture-state field of the nested composite-state class.
     */
    private static Field findCompositeStateTextureField() {
        try {
            for (Class<?> nestedClass : RenderType.class.getDeclaredClasses()) {
                if ("CompositeState".equals(nestedClass.getSimpleName())) {
                    return findAccessibleField(nestedClass, "textureState");
                }
            }
            return null;
        } catch (RuntimeException | LinkageError exception) {
            return null;
        }
    }

    /**
     * setAccessible can throw an unchecked exception on a module boundary, and that too is turned
     * into null.
     */
    private static Field findAccessibleField(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            return null;
        }
    }

    /**
     * Loads the nested texture-shard class by binary name and opens its cutoutTexture method.
     */
    private static Method findCutoutTextureMethod() {
        try {
            Class<?> textureStateType = Class.forName("net.minecraft.client.renderer.RenderStateShard$EmptyTextureStateShard");
            Method method = textureStateType.getDeclaredMethod("cutoutTexture");
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            return null;
        }
    }

    /**
     * Caches both hits and misses per render-type instance, so the reflection runs at most once
     * per instance until the cache is cleared.
     */
    private static Optional<ResourceLocation> resolveTexture(RenderType renderType) {
        Optional<ResourceLocation> cached = RENDER_TYPE_TEXTURES.get(renderType);
        if (cached != null) {
            return cached;
        }

        Optional<ResourceLocation> resolved = resolveTextureUncached(renderType);
        if (RENDER_TYPE_TEXTURES.size() >= MAX_RENDER_TYPE_TEXTURE_CACHE) {
            RENDER_TYPE_TEXTURES.clear();
        }
        RENDER_TYPE_TEXTURES.put(renderType, resolved);
        return resolved;
    }

    @SuppressWarnings("unchecked")
    private static Optional<ResourceLocation> resolveTextureUncached(RenderType renderType) {
        // Reads render type, then its state, then its texture state, then cutoutTexture(). A
        // render type without that state field makes Field.get throw, which also ends in an empty
        // result.
        if (RENDER_TYPE_STATE == null || COMPOSITE_STATE_TEXTURE == null || CUTOUT_TEXTURE == null) {
            return Optional.empty();
        }
        try {
            Object state = RENDER_TYPE_STATE.get(renderType);
            Object textureState = COMPOSITE_STATE_TEXTURE.get(state);
            Optional<ResourceLocation> resolved = (Optional<ResourceLocation>) CUTOUT_TEXTURE.invoke(textureState);
            return resolved == null ? Optional.empty() : resolved;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            return Optional.empty();
        }
    }

    /**
     * Compares by identity, so leaving a world, joining another or having the level set to null
     * wipes markers, the texture cache and this thread's candidates, and restarts the pass
     * counter.
     */
    private static void synchronizeLevel(ClientLevel level) {
        if (activeLevel != level) {
            MARKERS.clear();
            RENDER_TYPE_TEXTURES.clear();
            RENDER_CANDIDATES.get().finish();
            activeLevel = level;
            renderPassSequence = 0;
        }
    }

    /**
     * Lookup for render hooks. It rejects non-projectiles and entities of another level, and
     * removes an expired marker or one whose UUID no longer matches the entity.
     */
    private static Marker activeMarker(Entity entity) {
        if (!(entity instanceof Projectile)) {
            return null;
        }
        ClientLevel level = Minecraft.getInstance().level;
        synchronizeLevel(level);
        if (level == null || entity.level() != level) {
            return null;
        }

        Marker marker = MARKERS.get(entity.getId());
        if (marker == null) {
            return null;
        }
        if (marker.expireGameTime < level.getGameTime() || !marker.projectileId.equals(entity.getUUID())) {
            MARKERS.remove(entity.getId());
            return null;
        }
        return marker;
    }

    /**
     * Removes the marker with the smallest expiry; among equal expiries the first one met in
     * HashMap order goes. An empty map removes nothing.
     */
    private static void evictOldestMarker() {
        Integer oldestId = null;
        long oldestExpiry = Long.MAX_VALUE;
        for (Map.Entry<Integer, Marker> entry : MARKERS.entrySet()) {
            if (entry.getValue().expireGameTime < oldestExpiry) {
                oldestExpiry = entry.getValue().expireGameTime;
                oldestId = entry.getKey();
            }
        }
        if (oldestId != null) {
            MARKERS.remove(oldestId);
        }
    }

    /**
     * A render type asking for 4096 bytes starts with 1536; a request of 256 stays at 256.
     */
    static int isolatedBufferInitialCapacity(int requestedCapacity) {
        // Caps the initial allocation of each private overlay buffer.
        return Math.min(requestedCapacity, 1536);
    }

    /**
     * Forward, right and up vectors. frameForDirection makes them unit length and perpendicular,
     * and renderOrbit also builds rotated copies.
     */
    private record Frame(Vec3 forward, Vec3 right, Vec3 up) {
    }

    /**
     * Game time of the tick when the sample was taken, and the projectile's previous-tick
     * position.
     */
    private record PositionSample(long gameTime, Vec3 position) {
    }

    /**
     * Mutable so instances can be pooled; clear() drops references so a pooled entry holds no
     * projectile between passes.
     */
    private static final class RenderCandidate {
        private Projectile projectile;
        private Marker marker;
        private Vec3 position;
        private Frame frame;
        private double distanceSqr;

        private void set(Projectile projectile, Marker marker, Vec3 position, Frame frame, double distanceSqr) {
            this.projectile = projectile;
            this.marker = marker;
            this.position = position;
            this.frame = frame;
            this.distanceSqr = distanceSqr;
        }

        private double distanceSqr() {
            return distanceSqr;
        }

        private void clear() {
            this.projectile = null;
            this.marker = null;
            this.position = null;
            this.frame = null;
            this.distanceSqr = 0.0;
        }
    }

    /**
     * active lists this pass's candidates in order; pool keeps every instance ever created, and
     * count is how many pool entries are in use.
     */
    private static final class RenderCandidateBuffer {
        // Candidates are pooled and reused between frames.
        private final ArrayList<RenderCandidate> active = new ArrayList<>(64);
        private final ArrayList<RenderCandidate> pool = new ArrayList<>(64);
        private int count;

        /**
         * Calls finish() first, so candidates left by an aborted pass never leak into this one.
         */
        private ArrayList<RenderCandidate> begin(int capacity) {
            finish();
            active.ensureCapacity(capacity);
            pool.ensureCapacity(capacity);
            return active;
        }

        /**
         * Reuses pool slot count when it exists and grows the pool otherwise.
         */
        private void add(Projectile projectile, Marker marker, Vec3 position, Frame frame, double distanceSqr) {
            RenderCandidate candidate;
            if (count < pool.size()) {
                candidate = pool.get(count);
            } else {
                candidate = new RenderCandidate();
                pool.add(candidate);
            }
            candidate.set(projectile, marker, position, frame, distanceSqr);
            active.add(candidate);
            count++;
        }

        /**
         * Clears only the entries used in this pass, then empties the active list.
         */
        private void finish() {
            for (int index = 0; index < count; index++) {
                pool.get(index).clear();
            }
            active.clear();
            count = 0;
        }
    }

    /**
     * Per-projectile state taken from packets. overlayRendererFailed is never reset by update, so
     * it lasts as long as the marker.
     */
    private static final class Marker {
        private final UUID projectileId;
        private final Deque<PositionSample> history = new ArrayDeque<>();
        private long expireGameTime;
        private int renderScalePercent;
        private PhantomEquipmentRules.BowVisualMode visualMode;
        private boolean renderEnabled;
        private boolean overlayRendererFailed;
        /**
         * Long.MIN_VALUE means nothing has been sampled yet, so the first tick's sample is always
         * taken.
         */
        private long lastSampleGameTime = Long.MIN_VALUE;
        private long suppressedForRenderPass = Long.MIN_VALUE;

        private Marker(PacketPhantomProjectileVisual packet) {
            this.projectileId = packet.projectileId();
            update(packet);
        }

        /**
         * A packet with an earlier expiry than the current one is ignored, so out-of-order packets
         * cannot roll settings back; an equal expiry is applied.
         */
        private void update(PacketPhantomProjectileVisual packet) {
            if (packet.expireGameTime() < expireGameTime) {
                return;
            }
            this.expireGameTime = packet.expireGameTime();
            this.renderScalePercent = packet.renderScalePercent();
            this.visualMode = packet.visualMode();
            this.renderEnabled = packet.renderEnabled();
            if (visualMode != PhantomEquipmentRules.BowVisualMode.ECHO) {
                clearHistory();
            }
        }

        /**
         * At most one sample per game time. It stores the previous-tick position (xOld), and once
         * more than 10 samples exist the oldest are dropped.
         */
        private void sample(Projectile projectile, long gameTime) {
            if (lastSampleGameTime == gameTime) {
                return;
            }
            lastSampleGameTime = gameTime;
            history.addLast(new PositionSample(gameTime, new Vec3(projectile.xOld, projectile.yOld, projectile.zOld)));
            while (history.size() > MAX_HISTORY_SAMPLES) {
                history.removeFirst();
            }
        }

        private void clearHistory() {
            if (!history.isEmpty()) {
                history.clear();
            }
            // Resetting the timestamp lets the next sample() call record immediately.
            lastSampleGameTime = Long.MIN_VALUE;
        }
    }

    /**
     * MultiBufferSource given to the entity renderer for the spectral copy. Each requested type is
     * remapped and written into its own native buffer through a tinting wrapper. flush() must be
     * called once to draw everything, and it closes the source, after which getBuffer throws.
     */
    private static final class IsolatedTintedBufferSource implements MultiBufferSource, AutoCloseable {
        private final ResourceLocation texture;
        private final int tintRed;
        private final int tintGreen;
        private final int tintBlue;
        private final float overlayAlpha;
        private final List<RenderBatch> batches = new ArrayList<>();
        private RenderBatch lastBatch;
        private boolean closed;

        private IsolatedTintedBufferSource(ResourceLocation texture, int tintRed, int tintGreen,
                int tintBlue, float overlayAlpha) {
            this.texture = texture;
            this.tintRed = tintRed;
            this.tintGreen = tintGreen;
            this.tintBlue = tintBlue;
            this.overlayAlpha = overlayAlpha;
        }

        @Override
        public VertexConsumer getBuffer(RenderType requested) {
            if (closed) {
                throw new IllegalStateException("Phantom projectile overlay buffers are already closed");
            }

            RenderType overlayType;
            // Entity-format geometry becomes entityTranslucent, using the requested type's own
            // texture when reflection finds it and the renderer's texture otherwise. Other formats
            // pass through unchanged.
            if (requested.format() == DefaultVertexFormat.NEW_ENTITY) {
                overlayType = RenderType.entityTranslucent(resolveTexture(requested).orElse(texture));
            } else if (requested.format() == DefaultVertexFormat.BLOCK) {
                // Block-format geometry is redrawn with the translucent block type.
                overlayType = RenderType.translucent();
            } else {
                overlayType = requested;
            }

            IsolatedBuffer isolated;
            // Consecutive requests for an equal type that can consolidate geometry share one
            // batch; anything else opens a new batch, so drawing keeps the order of the requests.
            if (lastBatch != null
                    && lastBatch.renderType.equals(overlayType)
                    && overlayType.canConsolidateConsecutiveGeometry()) {
                isolated = lastBatch.buffer;
            } else {
                isolated = new IsolatedBuffer(overlayType);
                lastBatch = new RenderBatch(overlayType, isolated);
                batches.add(lastBatch);
            }
            // A new wrapper each call; wrappers for one batch all write into the same builder.
            return new TintedOverlayVertexConsumer(isolated.builder, tintRed, tintGreen, tintBlue, overlayAlpha);
        }

        /**
         * Builds, optionally sorts and draws each batch in request order. The finally block closes
         * the source even if a draw throws, so the native memory is always freed.
         */
        private void flush() {
            if (closed) {
                return;
            }
            try {
                for (RenderBatch batch : batches) {
                    RenderType renderType = batch.renderType;
                    IsolatedBuffer buffer = batch.buffer;
                    // build() yields null when nothing was written to the batch.
                    MeshData meshData = buffer.builder.build();
                    if (meshData == null) {
                        continue;
                    }
                    // Translucent types are sorted with the current vertex sorting before drawing.
                    if (renderType.sortOnUpload()) {
                        meshData.sortQuads(buffer.byteBuffer, RenderSystem.getVertexSorting());
                    }
                    renderType.draw(meshData);
                }
            } finally {
                close();
            }
        }

        /**
         * Idempotent; frees every batch's native buffer and forgets the batches.
         */
        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            for (RenderBatch batch : batches) {
                batch.buffer.byteBuffer.close();
            }
            batches.clear();
            lastBatch = null;
        }

        private record RenderBatch(RenderType renderType, IsolatedBuffer buffer) {
        }

        /**
         * Pairs a builder with the native memory it writes into, using the render type's mode and
         * format.
         */
        private static final class IsolatedBuffer {
            private final ByteBufferBuilder byteBuffer;
            private final BufferBuilder builder;

            private IsolatedBuffer(RenderType renderType) {
                // Initial size is capped by isolatedBufferInitialCapacity.
                this.byteBuffer = new ByteBufferBuilder(isolatedBufferInitialCapacity(renderType.bufferSize()));
                this.builder = new BufferBuilder(byteBuffer, renderType.mode(), renderType.format());
            }
        }
    }

    /**
     * Scales each colour channel by tint / 255 with integer division and multiplies alpha by
     * overlayAlpha. A vertex coloured (128, 255, 255, 255) becomes (52, 210, 255, 92).
     */
    private record TintedOverlayVertexConsumer(VertexConsumer delegate,
            int tintRed, int tintGreen, int tintBlue, float overlayAlpha) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            delegate.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            delegate.setColor(
                    Mth.clamp(red * tintRed / 255, 0, 255),
                    Mth.clamp(green * tintGreen / 255, 0, 255),
                    Mth.clamp(blue * tintBlue / 255, 0, 255),
                    Math.round(Mth.clamp(alpha, 0, 255) * overlayAlpha));
            return this;
        }

        /**
         * Bulk path used by model renderers; the packed ARGB colour is split, tinted and repacked
         * with alpha first.
         */
        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v,
                int packedOverlay, int packedLight, float normalX, float normalY, float normalZ) {
            int tintedColor = FastColor.ARGB32.color(
                    Math.round(FastColor.ARGB32.alpha(color) * overlayAlpha),
                    Mth.clamp(FastColor.ARGB32.red(color) * tintRed / 255, 0, 255),
                    Mth.clamp(FastColor.ARGB32.green(color) * tintGreen / 255, 0, 255),
                    Mth.clamp(FastColor.ARGB32.blue(color) * tintBlue / 255, 0, 255));
            // Tint the packed color and forward the complete vertex.
            delegate.addVertex(x, y, z, tintedColor, u, v, packedOverlay, packedLight, normalX, normalY, normalZ);
        }

        /**
         * Pass-through setters return the wrapper, not the delegate, so chained calls stay inside
         * the tinting consumer.
         */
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
    }
}
