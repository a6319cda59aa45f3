// Stand-in for Minecraft's PlayerAdvancements: a player's progress on each advancement.
package net.minecraft.server;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();
    private final Set<AdvancementHolder> progressChanged = new HashSet<>();
    private ServerPlayer player;

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, holder -> new AdvancementProgress(holder.value().criteria()));
    }

    /**
     * Grants no rewards and announces nothing on completion, unlike Minecraft's award.
     */
    public boolean award(AdvancementHolder advancement, String criterion) {
        boolean granted = getOrStartProgress(advancement).grantProgress(criterion);
        if (granted) {
            progressChanged.add(advancement);
        }
        return granted;
    }

    public boolean revoke(AdvancementHolder advancement, String criterion) {
        boolean revoked = getOrStartProgress(advancement).revokeProgress(criterion);
        if (revoked) {
            progressChanged.add(advancement);
        }
        return revoked;
    }

    /**
     * Only clears the changed set, where Minecraft's sends it to the client.
     */
    public void flushDirty(ServerPlayer player, boolean showAdvancements) {
        progressChanged.clear();
    }
}
