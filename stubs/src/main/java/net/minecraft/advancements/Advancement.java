// Stand-in for Minecraft's Advancement: its display (absent for hidden recipe-style ones) and the criteria it needs.
package net.minecraft.advancements;

import java.util.Optional;
import java.util.Set;

public record Advancement(Optional<DisplayInfo> display, Set<String> criteria) {
}
