// Stand-in for Minecraft's WorldClock: a clock kind, identified through its registry.
package net.minecraft.world.clock;

public class WorldClock {
}
