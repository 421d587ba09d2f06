// Stand-in for Minecraft's entity types: only the ones the code and its tests make, with their sizes, tracking ranges (in chunks)
// and loot (the stand-in has no loot tables: a type may name the item it drops). A type made with a factory can make its
// entities (as a client does for the entities it is sent); players are made by the client itself.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("player", 0.6F, 1.8F, 32);
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = register("item", 0.25F, 0.25F, 6);
    public static final EntityType<net.minecraft.world.entity.projectile.Arrow> ARROW = register("arrow", new EntityType<>(net.minecraft.world.entity.projectile.Arrow::new, 0.5F, 0.5F, 4));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", 0.5F, 0.5F, 6);
    public static final EntityType<net.minecraft.world.entity.monster.EnderMan> ENDERMAN = register("enderman", 0.6F, 2.9F, 8);
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> ZOMBIE = register("zombie", 0.6F, 1.95F, 8);

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final int clientTrackingRange;
    private final Item loot;

    public EntityType(float width, float height, int clientTrackingRange) {
        this(width, height, clientTrackingRange, null);
    }

    public EntityType(float width, float height, int clientTrackingRange, Item loot) {
        this(null, width, height, clientTrackingRange, loot);
    }

    public EntityType(EntityFactory<T> factory, float width, float height, int clientTrackingRange) {
        this(factory, width, height, clientTrackingRange, null);
    }

    private EntityType(EntityFactory<T> factory, float width, float height, int clientTrackingRange, Item loot) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.clientTrackingRange = clientTrackingRange;
        this.loot = loot;
    }

    private static <T extends Entity> EntityType<T> register(String name, float width, float height, int clientTrackingRange) {
        return register(name, new EntityType<>(width, height, clientTrackingRange));
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType<T> type) {
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(name), type);
        return type;
    }

    /** A new entity of this type in the level, or null if the type has no factory. */
    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    /** The item an entity of this type drops on death, or null for none. */
    public Item loot() {
        return loot;
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
