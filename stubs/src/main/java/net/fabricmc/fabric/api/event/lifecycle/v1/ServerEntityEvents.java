// Stand-in for Fabric API's ServerEntityEvents: entities loaded from chunk storage, added to and leaving a level.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class ServerEntityEvents {
    public static final Event<AllowLoad> ALLOW_LOAD = new Event<>(listeners -> (entity, level) -> listeners.stream().allMatch(listener -> listener.allowLoad(entity, level)));
    public static final Event<Load> ENTITY_LOAD = new Event<>(listeners -> (entity, level) -> listeners.forEach(listener -> listener.onLoad(entity, level)));
    public static final Event<Unload> ENTITY_UNLOAD = new Event<>(listeners -> (entity, level) -> listeners.forEach(listener -> listener.onUnload(entity, level)));

    private ServerEntityEvents() {
    }

    public interface AllowLoad {
        boolean allowLoad(Entity entity, ServerLevel level);
    }

    public interface Load {
        void onLoad(Entity entity, ServerLevel level);
    }

    public interface Unload {
        void onUnload(Entity entity, ServerLevel level);
    }
}
