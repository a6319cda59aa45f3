// Stand-in for Minecraft's Fluid: a fluid kind, identified through its registry.
package net.minecraft.world.level.material;

public class Fluid {
}
