/*
 * Captures an entity's links to other entities as references by UUID or block position that can be
 * encoded through CODEC: the riders on it, its leash holder, its tamed owner and its projectile
 * shooter. capture turns one live entity into a list of these records. restore later looks up both
 * ends on a running server and reapplies the link, using the method picked by the switch for that
 * kind. It returns false when an end is missing, of the wrong type or in another level. All
 * lookups go through findEntity, which checks online players before searching the levels.
 */
package com.drabetro.snapshot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.projectile.Projectile;

public record EntityRelationSnapshot(
        Kind kind,
        UUID subjectUuid,
        Optional<UUID> targetUuid,
        Optional<BlockPos> targetBlockPos
) {
    /**
     * UUIDs are stored in their hyphenated text form; a malformed string makes UUID.fromString
     * throw during decoding.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    /**
     * Encoded data holds the serialized names, not the constant names, so renaming a constant
     * keeps old data readable but changing a name string does not.
     */
    public enum Kind {
        PASSENGER("passenger"),
        LEASH("leash"),
        OWNER("owner"),
        PROJECTILE_OWNER("projectile_owner");

        private static final Codec<Kind> CODEC = Codec.STRING.xmap(Kind::fromSerializedName, Kind::serializedName);

        private final String serializedName;

        Kind(String serializedName) {
            this.serializedName = serializedName;
        }

        private String serializedName() {
            return this.serializedName;
        }

        private static Kind fromSerializedName(String serializedName) {
            for (Kind kind : values()) {
                if (kind.serializedName.equals(serializedName)) {
                    return kind;
                }
            }

            // The exception escapes the decode call rather than becoming a codec error result.
            throw new IllegalArgumentException("Unknown entity relation kind: " + serializedName);
        }
    }

    /**
     * Only kind and subject_uuid are required; a leash stored by fence position carries
     * target_block_pos and no target_uuid, while the other kinds carry target_uuid.
     */
    public static final Codec<EntityRelationSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Kind.CODEC.fieldOf("kind").forGetter(EntityRelationSnapshot::kind),
            UUID_CODEC.fieldOf("subject_uuid").forGetter(EntityRelationSnapshot::subjectUuid),
            UUID_CODEC.optionalFieldOf("target_uuid").forGetter(EntityRelationSnapshot::targetUuid),
            BlockPos.CODEC.optionalFieldOf("target_block_pos").forGetter(EntityRelationSnapshot::targetBlockPos)
    ).apply(instance, EntityRelationSnapshot::new));

    /**
     * The subject is the rider and the target is the vehicle, the reverse of the field order in
     * PassengerLinkSnapshot.
     */
    public static EntityRelationSnapshot passenger(UUID passengerUuid, UUID vehicleUuid) {
        return new EntityRelationSnapshot(Kind.PASSENGER, passengerUuid, Optional.of(vehicleUuid), Optional.empty());
    }

    public static List<EntityRelationSnapshot> capture(Entity entity) {
        List<EntityRelationSnapshot> snapshots = new ArrayList<>();

        // Riders are recorded even when this entity is itself untracked, as long as each rider is
        // a player or is tracked.
        for (Entity passenger : entity.getPassengers()) {
            if (isRestorablePassenger(passenger)) {
                snapshots.add(passenger(passenger.getUUID(), entity.getUUID()));
            }
        }

        // The remaining links have this entity as subject, so they are kept only for entities that
        // the tracking policy would snapshot.
        if (!EntityTrackingPolicy.isTracked(entity)) {
            return List.copyOf(snapshots);
        }

        captureLeash(entity).ifPresent(snapshots::add);
        captureOwner(entity).ifPresent(snapshots::add);
        captureProjectileOwner(entity).ifPresent(snapshots::add);
        return List.copyOf(snapshots);
    }

    public boolean restore(MinecraftServer server) {
        return switch (this.kind) {
            case PASSENGER -> this.restorePassenger(server);
            case LEASH -> this.restoreLeash(server);
            case OWNER -> this.restoreOwner(server);
            case PROJECTILE_OWNER -> this.restoreProjectileOwner(server);
        };
    }

    private boolean restorePassenger(MinecraftServer server) {
        Optional<Entity> subject = findEntity(server, this.subjectUuid);
        Optional<Entity> target = this.targetUuid.flatMap(targetUuid -> findEntity(server, targetUuid));
        // Mounting across levels is refused, so both ends must be loaded in the same level object.
        if (subject.isEmpty() || target.isEmpty() || subject.get().level() != target.get().level()) {
            return false;
        }

        return subject.get().startRiding(target.get(), true, true);
    }

    private boolean restoreLeash(MinecraftServer server) {
        Optional<Entity> subject = findEntity(server, this.subjectUuid);
        if (subject.isEmpty() || !(subject.get() instanceof Leashable leashable)) {
            return false;
        }

        // The holder is found by UUID first. If there is no UUID, or it finds no entity, the
        // stored block position is used to reuse or create a fence knot in the subject's level. A
        // UUID that no longer resolves, with no position recorded, yields null.
        Entity holder = this.targetUuid.flatMap(targetUuid -> findEntity(server, targetUuid))
                .orElseGet(() -> this.targetBlockPos
                        .filter(pos -> subject.get().level() instanceof ServerLevel)
                        .map(pos -> LeashFenceKnotEntity.getOrCreateKnot(subject.get().level(), pos))
                        .orElse(null));

        // A holder found by UUID in another level is rejected here.
        if (holder == null || holder.level() != subject.get().level()) {
            return false;
        }

        leashable.setLeashedTo(holder, true);
        return true;
    }

    private boolean restoreOwner(MinecraftServer server) {
        Optional<Entity> subject = findEntity(server, this.subjectUuid);
        Optional<Entity> target = this.targetUuid.flatMap(targetUuid -> findEntity(server, targetUuid));
        // Only a TamableAnimal can take the owner back, and the owner must currently be found as a
        // LivingEntity; an owner that cannot be found leaves the relation unrestored.
        if (subject.isEmpty() || !(subject.get() instanceof TamableAnimal tamableAnimal) || !(target.orElse(null) instanceof LivingEntity owner)) {
            return false;
        }

        tamableAnimal.setOwnerReference(EntityReference.of(owner));
        return true;
    }

    private boolean restoreProjectileOwner(MinecraftServer server) {
        Optional<Entity> subject = findEntity(server, this.subjectUuid);
        Optional<Entity> target = this.targetUuid.flatMap(targetUuid -> findEntity(server, targetUuid));
        // Unlike the owner case, the shooter may be any kind of entity found for the UUID.
        if (subject.isEmpty() || !(subject.get() instanceof Projectile projectile) || target.isEmpty()) {
            return false;
        }

        projectile.setOwner(target.get());
        return true;
    }

    private static Optional<EntityRelationSnapshot> captureLeash(Entity entity) {
        if (!(entity instanceof Leashable leashable) || !leashable.isLeashed()) {
            return Optional.empty();
        }

        // A live holder is stored by its UUID. Otherwise the pending leash info supplies the
        // target, holding either a UUID or a fence position that is not yet resolved.
        Entity holder = leashable.getLeashHolder();
        if (holder != null) {
            return Optional.of(new EntityRelationSnapshot(
                    Kind.LEASH,
                    entity.getUUID(),
                    Optional.of(holder.getUUID()),
                    Optional.empty()
            ));
        }

        Leashable.LeashData leashData = leashable.getLeashData();
        if (leashData == null || leashData.delayedLeashInfo == null) {
            return Optional.empty();
        }

        // delayedLeashInfo is an Either: the left branch becomes a UUID target and the right
        // branch becomes a copied block position.
        return Optional.of(leashData.delayedLeashInfo.map(
                holderUuid -> new EntityRelationSnapshot(
                        Kind.LEASH,
                        entity.getUUID(),
                        Optional.of(holderUuid),
                        Optional.empty()
                ),
                holderPos -> new EntityRelationSnapshot(
                        Kind.LEASH,
                        entity.getUUID(),
                        Optional.empty(),
                        Optional.of(holderPos.immutable())
                )
        ));
    }

    private static Optional<EntityRelationSnapshot> captureOwner(Entity entity) {
        if (!(entity instanceof OwnableEntity ownableEntity)) {
            return Optional.empty();
        }

        // The owner reference carries the UUID itself, so ownership is captured without looking
        // the owner up.
        EntityReference<LivingEntity> ownerReference = ownableEntity.getOwnerReference();
        if (ownerReference == null) {
            return Optional.empty();
        }

        return Optional.of(new EntityRelationSnapshot(
                Kind.OWNER,
                entity.getUUID(),
                Optional.of(ownerReference.getUUID()),
                Optional.empty()
        ));
    }

    private static Optional<EntityRelationSnapshot> captureProjectileOwner(Entity entity) {
        if (!(entity instanceof Projectile projectile)) {
            return Optional.empty();
        }

        Entity owner = projectile.getOwner();
        if (owner == null) {
            return Optional.empty();
        }

        return Optional.of(new EntityRelationSnapshot(
                Kind.PROJECTILE_OWNER,
                entity.getUUID(),
                Optional.of(owner.getUUID()),
                Optional.empty()
        ));
    }

    /**
     * Online players are checked first through the player list. Otherwise each level is asked in
     * turn and the first hit wins, so an unknown UUID costs one query per level before returning
     * empty.
     */
    private static Optional<Entity> findEntity(MinecraftServer server, UUID uuid) {
        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
        if (player != null) {
            return Optional.of(player);
        }

        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntityInAnyDimension(uuid);
            if (entity != null) {
                return Optional.of(entity);
            }
        }

        return Optional.empty();
    }

    /**
     * Players count as riders even though the tracking policy excludes them, so a player seated on
     * a tracked vehicle can be remounted.
     */
    private static boolean isRestorablePassenger(Entity passenger) {
        return passenger instanceof ServerPlayer || EntityTrackingPolicy.isTracked(passenger);
    }
}
