// Stand-in for Minecraft's TagKey: a named tag of registry entries.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

/**
 * There is no registry key here, unlike Minecraft's TagKey.
 */
public record TagKey<T>(Identifier location) {
}
