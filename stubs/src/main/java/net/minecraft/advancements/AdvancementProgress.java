// Stand-in for Minecraft's AdvancementProgress: the completed criteria of one advancement.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Set<String> required;
    private final Set<String> completed = new LinkedHashSet<>();

    public AdvancementProgress(Set<String> required) {
        this.required = Set.copyOf(required);
    }

    /**
     * Every criterion counts as required here, with no groups of alternatives as in Minecraft's
     * advancement requirements.
     */
    public boolean isDone() {
        return !required.isEmpty() && completed.containsAll(required);
    }

    public boolean grantProgress(String criterion) {
        return required.contains(criterion) && completed.add(criterion);
    }

    public boolean revokeProgress(String criterion) {
        return completed.remove(criterion);
    }

    public Iterable<String> getCompletedCriteria() {
        return Set.copyOf(completed);
    }
}
