// Stand-in for Minecraft's Item: an item kind, identified through its registry.
package net.minecraft.world.item;

public class Item {
}
