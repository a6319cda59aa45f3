// Stand-in for Minecraft's EntityType: entity kinds, registered by id, that create entities from saved data.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

public final class EntityType<T extends Entity> {
    /**
     * A null factory makes create(Level) throw NullPointerException for this type in this stub;
     * Minecraft's player type has a factory that returns null instead.
     */
    public static final EntityType<ServerPlayer> PLAYER = register("player", null);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new);
    public static final EntityType<Creeper> CREEPER = register("creeper", Creeper::new);
    public static final EntityType<Wolf> WOLF = register("wolf", Wolf::new);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new);
    public static final EntityType<Snowball> SNOWBALL = register("snowball", Snowball::new);
    public static final EntityType<LeashFenceKnotEntity> LEASH_KNOT = register("leash_knot", LeashFenceKnotEntity::new);

    private final BiFunction<EntityType<T>, Level, T> factory;

    private EntityType(BiFunction<EntityType<T>, Level, T> factory) {
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> register(String name, BiFunction<EntityType<T>, Level, T> factory) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name), new EntityType<>(factory));
    }

    public T create(Level level) {
        return factory.apply(this, level);
    }

    public static Optional<Entity> create(ValueInput input, Level level, EntitySpawnRequest request) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(input.tag().getStringOr("id", "")));
        if (type == null || type.factory == null) {
            return Optional.empty();
        }
        Entity entity = type.create(level);
        entity.load(input);
        return Optional.of(entity);
    }
}
