// Stand-in for Minecraft's level: its side, dimension, registries, game rules and the entities in it (which may move to another level),
// and explosions, which push the living entities near them.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.ExplosionKnockbackEvent;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceKey.<Level>createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")), ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(
            ResourceKey.<Level>createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")), ResourceLocation.withDefaultNamespace("the_nether"));

    private final boolean clientSide;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final List<Entity> entities = new ArrayList<>();
    private final GameRules gameRules = new GameRules();
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime;

    protected Level(boolean clientSide, ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        this.clientSide = clientSide;
        this.dimension = dimension;
        this.registryAccess = registryAccess;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public long getGameTime() {
        return gameTime;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public FeatureFlagSet enabledFeatures() {
        return FeatureFlagSet.EMPTY;
    }

    /** The server this level runs on; null on the client. */
    public abstract MinecraftServer getServer();

    /** Posts the join event; a cancelled entity stays out of the level. */
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        entities.add(entity);
        entity.onAddedToLevel();
        return true;
    }

    /** Takes the entity out of this level without removing it: it moves to another level. */
    public void removeForTransfer(Entity entity) {
        entities.remove(entity);
    }

    /**
     * An explosion of the radius at (x, y, z), caused directly by the source entity: each living entity whose eyes are within
     * the radius is pushed away from the centre, the less the farther, by the velocity the listeners of ExplosionKnockbackEvent
     * leave. There are no blocks to break, and it deals no damage.
     */
    public Explosion explode(Entity source, double x, double y, double z, float radius) {
        Explosion explosion = new Explosion(source);
        Vec3 centre = new Vec3(x, y, z);
        for (LivingEntity entity : getEntitiesOfClass(LivingEntity.class, new AABB(centre, centre).inflate(radius))) {
            Vec3 away = new Vec3(entity.getX(), entity.getEyeY(), entity.getZ()).subtract(centre);
            double distance = away.length();
            if (distance < radius && distance > 1.0e-6) {
                Vec3 push = away.scale((1.0 - distance / radius) / distance);
                entity.setDeltaMovement(entity.getDeltaMovement().add(
                        NeoForge.EVENT_BUS.post(new ExplosionKnockbackEvent(explosion, entity, push)).getKnockbackVelocity()));
            }
        }
        return explosion;
    }

    public List<Entity> getEntities() {
        entities.removeIf(Entity::isRemoved);
        return List.copyOf(entities);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return getEntitiesOfClass(type, area, entity -> true);
    }

    /** The entities (not removed) of the class whose boxes meet the area and that pass the filter. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getEntities()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(area) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }
}
