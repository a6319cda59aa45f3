/*
 * Checks how saved rollback data and player snapshots are read from JSON, with no server involved.
 * It covers defaults and clamping for settings, the choice between the current and legacy snapshot
 * layouts, when the timeline is migrated from the legacy form, and how loading trims the timeline.
 */
package com.drabetro.rollback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drabetro.config.RbdConfig;
import com.drabetro.snapshot.PlayerSnapshot;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

class SavedDataCodecTest {
    /**
     * A player entry that is both granted and enabled.
     */
    static final String ACTIVE = "{\"granted\": true, \"enabled\": true}";

    static RollbackSavedData load(String json) {
        return RollbackSavedData.TYPE.codec().decode(JsonParser.parseString(json));
    }

    /**
     * Unlike PersistenceTest.uuid there is no "OfflinePlayer:" prefix, so these ids only have to
     * agree within this file.
     */
    static UUID id(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes());
    }

    @Test
    void absentSettingsTakeDefaultsAndNumbersAreClamped() {
        // An empty config object and a missing one both give the defaults.
        assertEquals(RbdConfig.DEFAULT, load("{\"timeline_format\": 2, \"config\": {}}").getConfig());
        assertEquals(RbdConfig.DEFAULT, load("{}").getConfig());
        RbdConfig low = load("""
                {"timeline_format": 2, "config": {"interval_seconds": 5, "checkpoint_chance_percent": -4,
                 "checkpoint_randomness_seconds": -1}}""").getConfig();
        RbdConfig high = load("""
                {"timeline_format": 2, "config": {"interval_seconds": 500, "checkpoint_chance_percent": 150,
                 "checkpoint_randomness_seconds": 999}}""").getConfig();
        // Low values clamp up: 5 to 30, -4 to 0, -1 to 0; high values clamp down: 500 to 120, 150
        // to 100, 999 to 120. The ranges are therefore 30–120, 0–100 and 0–120.
        assertEquals(List.of(30, 0, 0), List.of(low.intervalSeconds(), low.checkpointChancePercent(), low.checkpointRandomnessSeconds()));
        assertEquals(List.of(120, 100, 120), List.of(high.intervalSeconds(), high.checkpointChancePercent(), high.checkpointRandomnessSeconds()));
    }

    @Test
    void playerSnapshotFallsBackToLegacyLayoutOnlyWhenCurrentDoesNotFit() {
        JsonObject legacy = JsonParser.parseString(PersistenceTest.LEGACY_SNAPSHOT).getAsJsonObject();
        PlayerSnapshot fromLegacy = PlayerSnapshot.CODEC.decode(legacy);
        assertEquals(5.5, fromLegacy.location().position().x());
        // The legacy layout has no air supply, so it decodes to 300.
        assertEquals(300, fromLegacy.vitals().airSupply());

        // Re-encoding gives the current layout; copying the legacy keys in makes an object that
        // fits both layouts, and the score of 7 shows that the current layout is chosen.
        JsonObject both = PlayerSnapshot.CODEC.encode(fromLegacy).getAsJsonObject();
        legacy.entrySet().forEach(entry -> both.add(entry.getKey(), entry.getValue()));
        both.addProperty("score", 7);
        assertEquals(7, PlayerSnapshot.CODEC.decode(both).score());
        // Without "vitals" the current layout no longer fits, so decoding falls back to the legacy
        // layout, which carries no score and yields 0.
        both.remove("vitals");
        assertEquals(0, PlayerSnapshot.CODEC.decode(both).score());
        // Without "health" neither layout fits the object, so decoding throws.
        legacy.remove("health");
        assertThrows(IllegalArgumentException.class, () -> PlayerSnapshot.CODEC.decode(legacy));
    }

    @Test
    void savedDataMigratesLegacyLayoutOnlyWithoutTimelineFormat() {
        // The closing brace is left off so each case can add its own ending; %1$s reuses the
        // player's UUID as the checkpoint owner.
        String legacy = """
                {"players": {"%s": {"granted": true, "enabled": true, "checkpoint_snapshot": %s}},
                 "world_snapshot": {"game_time": 100}, "timeline": [{"id": 9, "owners": ["%1$s"]}]"""
                .formatted(id("CodecLegacy"), PersistenceTest.LEGACY_SNAPSHOT);
        // Without timeline_format, the stored entry with id 9 is replaced by one checkpoint, id 1,
        // built from the player snapshots.
        RollbackSavedData migrated = load(legacy + "}");
        assertEquals(List.of(1L), migrated.getTimeline().stream().map(TimelineCheckpoint::id).toList());
        assertEquals(1, migrated.getCheckpointPlayerCount());

        RollbackSavedData current = load(legacy + ", \"timeline_format\": 2}");
        assertEquals(List.of(9L), current.getTimeline().stream().map(TimelineCheckpoint::id).toList());

        // A format-2 entry with no id still loads, leaving one timeline event.
        RollbackSavedData broken = load(legacy.replace("\"id\": 9, ", "") + ", \"timeline_format\": 2}");
        assertEquals(1, broken.getTimelineEventCount());
    }

    @Test
    void loadTrimsTimelineTo24EventsAnd4PerPlayerKeepingActiveLatest() {
        List<String> checkpoints = new ArrayList<>();
        checkpoints.add(checkpoint(1, "A"));
        checkpoints.add(checkpoint(2, "C"));
        // The timeline: 1 belongs to active A, 2 to C (granted but disabled), 3–26 to players
        // missing from the map, 27 to active D and B, and 28–32 to B.
        for (int cp = 3; cp <= 26; cp++) {
            checkpoints.add(checkpoint(cp, "Other" + cp));
        }
        checkpoints.add(checkpoint(27, "D", "B"));
        for (int cp = 28; cp <= 32; cp++) {
            checkpoints.add(checkpoint(cp, "B"));
        }
        RollbackSavedData data = load("""
                {"timeline_format": 2, "timeline": %s,
                 "players": {"%s": %s, "%s": %s, "%s": %s, "%s": {"granted": true, "enabled": false}}}"""
                .formatted(checkpoints, id("A"), ACTIVE, id("B"), ACTIVE, id("D"), ACTIVE, id("C")));

        // Kept: 1, 8–27 and 30–32, which is 24. Checkpoint 27 is D's latest, so it stays and
        // counts as one of B's four, which leaves room for B's newest three (30–32) and drops
        // 28–29. Checkpoint 1 stays as A's latest, and the oldest others, 2–7, go, which leaves C
        // with nothing.
        List<Long> kept = new ArrayList<>(List.of(1L));
        LongStream.rangeClosed(8, 27).forEach(kept::add);
        kept.addAll(List.of(30L, 31L, 32L));
        assertEquals(kept, data.getTimeline().stream().map(TimelineCheckpoint::id).toList());
        assertEquals(4, data.getOwnerCheckpointCount(id("B")));
        assertEquals(Optional.of(1L), data.getLatestCheckpointId(id("A")));
        assertEquals(Optional.empty(), data.getLatestCheckpointId(id("C")));
    }

    /**
     * Each UUID is wrapped in quotes so that List.toString gives a valid JSON array; the list of
     * checkpoints is turned into the timeline array the same way.
     */
    static String checkpoint(long id, String... owners) {
        List<String> uuids = new ArrayList<>();
        for (String owner : owners) {
            uuids.add("\"" + id(owner) + "\"");
        }
        return "{\"id\": " + id + ", \"owners\": " + uuids + "}";
    }
}
