/*
 * Records which entity rides which as a pair of UUIDs, and remounts them later. capture lists one
 * link for each restorable rider of a vehicle. restore looks up both entities on the server,
 * detaches the rider from whatever it is on, and mounts it on the stored vehicle.
 */
package com.drabetro.snapshot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public record PassengerLinkSnapshot(UUID vehicleUuid, UUID passengerUuid) {
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    public static final Codec<PassengerLinkSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUID_CODEC.fieldOf("vehicle_uuid").forGetter(PassengerLinkSnapshot::vehicleUuid),
            UUID_CODEC.fieldOf("passenger_uuid").forGetter(PassengerLinkSnapshot::passengerUuid)
    ).apply(instance, PassengerLinkSnapshot::new));

    public static List<PassengerLinkSnapshot> capture(Entity vehicle) {
        List<PassengerLinkSnapshot> links = new ArrayList<>();
        for (Entity passenger : vehicle.getPassengers()) {
            // Players are kept as riders even though the tracking policy excludes them as
            // entities.
            if (isRestorablePassenger(passenger)) {
                links.add(new PassengerLinkSnapshot(vehicle.getUUID(), passenger.getUUID()));
            }
        }

        return List.copyOf(links);
    }

    public boolean restore(MinecraftServer server) {
        Optional<Entity> vehicle = findEntity(server, this.vehicleUuid);
        Optional<Entity> passenger = findEntity(server, this.passengerUuid);
        // Both ends must be loaded in the same level; otherwise nothing changes and false is
        // returned.
        if (vehicle.isEmpty() || passenger.isEmpty() || vehicle.get().level() != passenger.get().level()) {
            return false;
        }

        // Dismounting first frees a rider that is seated elsewhere, so it can be moved onto the
        // stored vehicle.
        passenger.get().stopRiding();
        return passenger.get().startRiding(vehicle.get(), true, true);
    }

    private static boolean isRestorablePassenger(Entity passenger) {
        return passenger instanceof ServerPlayer || EntityTrackingPolicy.isTracked(passenger);
    }

    /**
     * Online players are found through the player list first; otherwise the levels are queried in
     * turn and the first hit is returned.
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
}
