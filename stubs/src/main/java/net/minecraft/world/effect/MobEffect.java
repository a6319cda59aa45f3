// Stand-in for Minecraft's MobEffect: an effect kind, identified through its registry.
package net.minecraft.world.effect;

public class MobEffect {
}
