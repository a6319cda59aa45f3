// Stand-in for Minecraft's ChestMenu: the menu of an open chest.
package net.minecraft.world.inventory;

public class ChestMenu extends AbstractContainerMenu {
}
