/*
 * Decides which entities get snapshotted and under which EntitySnapshot category. isTracked is the
 * yes/no form of the same test, used by the passenger and relation capture code.
 */
package com.drabetro.snapshot;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.VehicleEntity;

public final class EntityTrackingPolicy {
    private EntityTrackingPolicy() {
    }

    public static Optional<EntitySnapshot.Kind> kindFor(Entity entity) {
        // Players and the ender dragon with its parts are never tracked, whatever else they are.
        if (entity instanceof ServerPlayer || entity instanceof EnderDragon || entity instanceof EnderDragonPart) {
            return Optional.empty();
        }

        // Entities that would not be written to disk are skipped before they are categorised.
        if (!entity.shouldBeSaved()) {
            return Optional.empty();
        }

        // The checks run in order and the first match wins, so any LivingEntity, such as an armor
        // stand, becomes LIVING. A saved entity that matches no test falls through to GENERIC.
        if (entity instanceof ItemEntity) {
            return Optional.of(EntitySnapshot.Kind.ITEM);
        }

        if (entity instanceof LivingEntity) {
            return Optional.of(EntitySnapshot.Kind.LIVING);
        }

        if (entity instanceof ExperienceOrb) {
            return Optional.of(EntitySnapshot.Kind.XP_ORB);
        }

        if (entity instanceof VehicleEntity) {
            return Optional.of(EntitySnapshot.Kind.VEHICLE);
        }

        if (entity instanceof Projectile) {
            return Optional.of(EntitySnapshot.Kind.PROJECTILE);
        }

        if (entity instanceof HangingEntity) {
            return Optional.of(EntitySnapshot.Kind.DECORATION);
        }

        return Optional.of(EntitySnapshot.Kind.GENERIC);
    }

    public static boolean isTracked(Entity entity) {
        return kindFor(entity).isPresent();
    }
}
